/*
 * Shows a two-tab grid of another user's followings (tab 0) and followers (tab 1), three users per
 * row, with a footer that loads more. fetchData asks the shared account to download the current
 * tab's list. generateAdapter reads that tab's friend ids from the per-user database, loads their
 * user rows and packs them into rows for UserListAdapter. The lastCursor array keeps one paging
 * position per tab. generateAdapter advances it, hasMoreInDb reads it, and the constructor and
 * changeRootView reset it to 0.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.Database.UserTable;
import com.veldevan.MicroBlog.ListViewAdapter.UserListAdapter;
import com.veldevan.MicroBlog.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UserFriendsListDisplay extends ListDisplay {
	/**
	 * Id of the user whose friends are listed. It is passed to every per-user database connector
	 * and download request, and set to 0 in onDestroy.
	 */
	private int userId=0;
	/**
	 * The _id of the last user placed in the grid for each tab. It is the resume point for
	 * getFriendSelection and hasMoreFriendsInDb, and 0 means start from the top.
	 */
	int[] lastCursor;
	
	public UserFriendsListDisplay(Context ctx, LinearLayout root,
			Handler handler,int startTab,int user) {
		super(ctx, root, handler,2,startTab);
		userId=user;
		setLayoutResource(R.layout.userfriendtab);
		// Sized by tabCount so that switching tabs keeps each tab's paging position separate.
		lastCursor=new int[tabCount];
		for(int i=0;i<tabCount;i++){
			lastCursor[i]=0;
		}
	}

	public int getUserid() {
		return userId;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		userId=0;
	}

	@Override
	protected void initUI() {
		listView=(ListView)findViewById(R.id.FriendGrid);
		listView.setSelector(R.color.VoidColor);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setDrawSelectorOnTop(false);
		// A transparent cache colour hint stops the list from painting a solid background behind
		// rows while it scrolls.
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		//设置底部加载提示
		LinearLayout loadingLine=new LinearLayout(mCtx.getApplicationContext());
		View.inflate(mCtx.getApplicationContext(), R.layout.loadingline, loadingLine);
		listView.addFooterView(loadingLine,null,true);
		loadingLine.findViewById(R.id.LoadingFrame).setOnClickListener(this);
	}

	public boolean fetchData(int request) {
		// A download is requested only when the superclass did not handle the request. Tabs other
		// than 0 and 1 send nothing, and the method returns true in every case.
		if(!super.fetchData(request)){
			// 1: fetch fresh data, 2: fetch more data
			if(request==FRESH_NEW){
				if(curTab==0)
					DataHolder.account.freshUserFollowings(mCtx.getApplicationContext(), getUserid(),fetchHandler,timeBatch);
				else if(curTab==1)
					DataHolder.account.freshUserFollowers(mCtx.getApplicationContext(), getUserid(),fetchHandler,timeBatch);
			}
			else if(request==FRESH_MORE){
				if(curTab==0)
					DataHolder.account.freshMoreUserFollowings(mCtx.getApplicationContext(), getUserid(),fetchHandler,timeBatch);
				else if(curTab==1)
					DataHolder.account.freshMoreUserFollowers(mCtx.getApplicationContext(), getUserid(),fetchHandler,timeBatch);
			}
		}
		return true;
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
	}

	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		return false;
	}

	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	public void changeRootView(Context ctx, ViewGroup root,
			Handler handler,int user) {
		super.changeRootView(ctx, root,handler);
		// Reusing the display for another user restarts paging from 0 on every tab.
		userId=user;
		for(int i=0;i<tabCount;i++){
			lastCursor[i]=0;
		}
	}

	@Override
	protected void refreshPage() {
		super.refreshPage();
		// The adapter is rebound because generateAdapter builds a new instance on each call.
		listView.setAdapter(adapter);
	}

	@Override
	protected void generateAdapter(boolean getMore) {
		super.generateAdapter(getMore);
		if(listData!=null)
			listData.clear();
		listData=new ArrayList<HashMap<String,?>>();
		DbConnector dbReader=DbConnector.getConnector(mCtx);
		UserDbConnector userDbReader=UserDbConnector.getUserConnector(mCtx, userId);
		// Gets the friend ids for the current tab in display order. When getMore is set, the list
		// starts after lastCursor for that tab.
		ArrayList<Integer> domainList=userDbReader.getFriendSelection(curTab, getMore, lastCursor[curTab]);
		String domain="";
		// Builds an SQL id list, for example ids [5, 9] give ", 5, 9", then " 5, 9", then "( 5,
		// 9)".
		for(int i=0;i<domainList.size();i++){
			domain+=", "+domainList.get(i);
		}
		if(domain.length()>0&&domain.startsWith(","))
			domain=domain.substring(1);
		domain="("+domain+")";
		Cursor cursor=dbReader.queryUser("_id in "+domain, null, null, null, null);
		cursor.moveToFirst();
		// Rows are keyed by _id (column 0) so that users can be placed in domainList order rather
		// than cursor order.
		HashMap<Integer,HashMap<String,?>> userMapping=new HashMap<Integer,HashMap<String,?>>();
		while(!cursor.isAfterLast()){
			HashMap<String,Object> line=new HashMap<String,Object>();
			UserTable.setHashMapFromCursor(cursor, line);
			userMapping.put(cursor.getInt(0),line);
			cursor.moveToNext();
		}
		cursor.close();
		userDbReader.close();
		dbReader.close();
		
		// group users into rows of three
		HashMap[] line=null;
		int cellCount=0;
		for(int i=0;i<domainList.size();i++){
			HashMap user=userMapping.get(domainList.get(i));
			// An id with no user row takes no slot. If it is the last id, the partly filled row is
			// still added.
			if(user==null){
				if(i==domainList.size()-1&&line!=null&&line[0]!=null){
					HashMap<String,Object> data=new HashMap<String,Object>();
					// Row ids are 1-based positions in listData.
					long id_in_hash=listData.size()+1;
					data.put("id", id_in_hash);
					data.put("user_line", line);
					listData.add(data);
					line=null;
				}
				continue;
			}
			int col=cellCount%3;
			if(col==0)line=new HashMap[3];
			line[col]=user;
			// Moves the tab's cursor forward so the next more-load and hasMoreInDb resume after
			// this user.
			lastCursor[curTab]=(Integer) user.get("_id");
			cellCount++;
			if(i==domainList.size()-1||col==2){
				HashMap<String,Object> data=new HashMap<String,Object>();
				long id_in_hash=listData.size()+1;
				data.put("id", id_in_hash);
				data.put("user_line", line);
				listData.add(data);
				line=null;
			}
		}
		adapter=new UserListAdapter(mCtx, listData, R.layout.friends_line, null, null, null, curTab, 0L, null);
	}

	@Override
	public boolean hasMoreInDb() {
		UserDbConnector userDbReader=UserDbConnector.getUserConnector(mCtx, userId);
		// The connector is closed before the result is returned.
		boolean ret=userDbReader.hasMoreFriendsInDb(curTab, lastCursor[curTab]);
		userDbReader.close();
		return ret;
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.LoadingFrame:
			fetchData(FRESH_MORE);
			break;
		}
	}
	
}
