package com.veldevan.MicroBlog.ContentStub;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 主要显示内容的抽象类, 接受mCtx所在的Activity提供的rootView, 来对这个内容进行填充
 *
 */
public abstract class ContentDisplay implements View.OnClickListener {
	protected Handler mHandler;
	
	//Note: 这个抽象类里面不应该包含与ListView相关的内容
	//放置内容的容器
	ViewGroup rootView = null;
	
	protected Context mCtx;
	
	/**
	 * True for any density above 1, so medium-density screens are the only ones counted as not
	 * hdpi.
	 */
	protected boolean isHdpi = false;
	
	/**
	 * 
	 * @param ctx
	 * @param root 放置内容的容器view
	 * @param handler
	 */
	public ContentDisplay(Context ctx, ViewGroup root, Handler handler) {
		mHandler = handler;
		mCtx = ctx;
		DisplayMetrics metrics = mCtx.getResources().getDisplayMetrics();
		if(metrics.density <= 1) {
			isHdpi = false;
		}
		else {
			isHdpi = true;
		}
		rootView = root;
	}
	
	public Context getCtx() {
		return mCtx;
	}
	
	/**
	 * Zero until setLayoutResource is called; display() inflates whatever is set here, so it must
	 * be set first.
	 */
	private int layoutResource;
	
	//Call this method before display to set the layout you wanna use
	public void setLayoutResource(int r) {
		layoutResource = r;
	}
	
	/**
	 * 跟这个对象有关的进程结束时或者其他重要时刻销毁对象, 如果要保持对象需要写在这个函数上
	 * 今后请写在这个函数上！
	 */
	public void onDestroy() {
		// Clearing children drops the display's views from the container; mHandler is also dropped
		// so no further fetch results are posted.
		if (rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		mHandler = null;
	}
	
	/**
	 * 转变rootView与handler到想要转变到的节点
	 * 注：如果当前rootView没有被释放的话，会先调用onDestroy来释放
	 * @param ctx
	 * @param root
	 * @param handler
	 */
	public void changeRootView(Context ctx, ViewGroup root, Handler handler) {
		//注意先销毁再转向
		if (rootView != null) {
			// Destroying first empties the old container before this object starts filling the new
			// one.
			this.onDestroy();
		}
		mHandler = handler;
		mCtx = ctx;
		rootView = root;
	}
	
	/**
	 * 具体的内容显示时, 需要进行的构建在这里实现
	 * 在display中填充布局之后调用
	 */
	protected abstract void initUI();
	
	/**
	 * 显示内容本身
	 * 注：先删除rootView的内容，再填充layoutResource指定的布局，然后调用initUI。
	 * 如果rootView为空，则新建一个LinearLayout作为rootView。
	 * 一般要在退出页面时，进行onDestroy的操作。这样能够清除掉所有可清除的资源。
	 * 如果是其他页面跳转回来的，则不用调用onDestroy但要调用display之前先调用changeRootView
	 */
	public void display() {
		if(rootView == null) {
			// Built from the application context, so it is never attached to an Activity window.
			rootView = new LinearLayout(mCtx.getApplicationContext());
		}
		else {
			rootView.removeAllViews();
		}
		// Inflating into rootView attaches the layout directly; initUI relies on these views being
		// present.
		View.inflate(mCtx.getApplicationContext(), layoutResource, rootView);
		initUI();	
	}
	
	/**
	 * 返回rootView这个容器里id号是rid的View
	 * @param rid
	 * @return 如果成功找到View，则返回该view，否则返回null.
	 */
	public View findViewById(int rid) {
		// Null before display() or after onDestroy().
		return ((rootView == null) ? (null) : (rootView.findViewById(rid)));
	}
	
	/**
	 * 通过mCtx的资源查找资源ID，简化调用过程
	 * @param idStr 要找的id的字符串形式
	 * @param classification 要找的id属于哪个类型，如string, drawable之类的。参见resource.R文件
	 * @return 找到的ID，如果没找到或mCtx为空，返回0
	 */
	public int getIdentifier(String idStr, String classification) {
		// 0 is also what the platform returns for an unknown name, so callers cannot tell the two
		// apart.
		if(mCtx == null) {
			return 0;
		}
		else {
			return mCtx.getApplicationContext().getResources().getIdentifier(idStr,
					classification, mCtx.getApplicationContext().getPackageName());
		}
	}
}
