/*
 * Lists the statuses from a TwitterImport source in the userblogtab layout, with a loading footer
 * that asks for more. When ListDisplay.fetchData returns false, getFreshMore runs instead.
 * generateAdapter then appends each status from fetchStatus() to listData as a map, and builds a
 * new ExportedBlogListAdapter over all the rows. refreshPage attaches that adapter to the list.
 * changeRootView swaps the data source along with the view, and onDestroy drops it.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.ListViewAdapter.ExportedBlogListAdapter;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.service.TwitterImport;
import com.veldevan.MicroBlog.twitter.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExportedBlogListDisplay extends ListDisplay {

TwitterImport dataImported;
	
	/**
	 * @param ctx 包含root的Activity页面
	 * @param root 放置内容的view
	 * 这一节内容, 放置的是微博的显示
	 */
	public ExportedBlogListDisplay(Context ctx, LinearLayout root, Handler handler, TwitterImport dataImported) {
		//这里的isBlog参数代表了下面listview中的adapter是selfAdapter,
		//也传递了对应的接口, 来修正对应的数据
		super(ctx, root, handler, 1, 0);
		// 设置布局资源为 userblogtab 
		this.setLayoutResource(R.layout.userblogtab);
		this.dataImported = dataImported;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dataImported = null;
	}

	//销毁更新使用的'时间戳'串, 并销毁位置, 取消所有更新
	@Override
	public void destroyData() {
		// Raising timeBatch makes fetch messages stamped with the old batch fail the handler's
		// arg2 check, so they are ignored.
		timeBatch ++;
		
		// The list position is saved before the adapter and list view are released.
		keepListPosition();
		if(adapter != null) {
			adapter.clear();
			adapter = null;
		}
		listView = null;
	}
	
	/**
	 * 需要调用的自定义函数, 实现需要添加的UI控件控制
	 */
	@Override
	protected void initUI() {
		//获得listview
		listView = (ListView) findViewById(R.id.BlogBody);
		listView.setSelector(R.color.VoidColor);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setDrawSelectorOnTop(false);
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		//初始化时直接添加用来更新的footerview
		LinearLayout loadingLine = new LinearLayout(
				mCtx.getApplicationContext());
		View.inflate(mCtx.getApplicationContext(), R.layout.loadingline, 
				loadingLine);
		// The footer is added as not selectable, so loading more is reached only through
		// LoadingFrame's click listener, which calls fetchData(FRESH_MORE).
		listView.addFooterView(loadingLine, null, false);
		//注册footerview点击监听器
		loadingLine.findViewById(R.id.LoadingFrame).
			setOnClickListener(this);
	}
	
	public void changeRootView(Context ctx, ViewGroup root, Handler handler, TwitterImport dataImported) {
		super.changeRootView(ctx, root, handler);
		this.dataImported = dataImported;
	}
	
	@Override
	public boolean fetchData(int request) {
		// Always reports true. When the base class returns false, getFreshMore is called here
		// instead.
		if (!super.fetchData(request)) {
			getFreshMore();
		}
		return true;
	}
	
	@Override
	protected void refreshPage() {
		super.refreshPage();
		listView.setAdapter(adapter);
	}
	
	/**
	 * generateAdapter的具体实现, 根据微博信息, 生成适配器
	 */
	@Override
	protected void generateAdapter(boolean getMore) {
		super.generateAdapter(getMore);
		if (dataImported != null) {
			List<Status> statuses = dataImported.fetchStatus();
			if ((statuses == null) || (statuses.size() == 0)) {
				// An empty fetch marks that there are no more items. If rows already exist, the
				// adapter is still rebuilt over them unchanged.
				hasMore[0] = false;
				if (listData == null)
					return ;
			}
			if (listData == null) {
				listData = new ArrayList<HashMap<String, ?>>();
			}
			for (int i = 0; i < statuses.size(); i++) {
				HashMap<String, Object> line = 
					new HashMap<String, Object>();
				DataHolder.setHashMapFromStatus(statuses.get(i), line);
				// blog_is_retweet is stored on top of the keys that setHashMapFromStatus fills.
				line.put("blog_is_retweet", statuses.get(i).isRetweet());
				listData.add(line);
			}
			adapter = new ExportedBlogListAdapter(
					mCtx, listData, R.id.BlogLine, 
					null, null, 
					dataImported);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LoadingFrame:
			this.fetchData(FRESH_MORE);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
