/*
 * Shows the users found for a search name as a list whose rows each hold up to three users. The
 * name arrives through the constructor or changeRootView, and fetchData asks DataHolder.account to
 * load the first page (FRESH_NEW) or the next one (FRESH_MORE), passing fetchHandler and
 * timeBatch. generateAdapter rebuilds the rows from the users stored in the local database for
 * that name. A click on the loading footer requests the next page.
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
import com.veldevan.MicroBlog.Database.UserTable;
import com.veldevan.MicroBlog.ListViewAdapter.UserListAdapter;
import com.veldevan.MicroBlog.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchUserListDisplay extends ListDisplay{
	public final static String WRONG_NAME = "wrong_name";
	/**
	 * Stays "" when no name is given; fetchData returns false while it is empty, so no request is
	 * made.
	 */
	String searchName = "";
	
	public SearchUserListDisplay(Context Ctx, LinearLayout root, Handler optHandler, String searchName) {
		super(Ctx, root, optHandler, 1,0);
		
		setLayoutResource(R.layout.searchfriendtab);
		
		if (searchName!=null && searchName.length()>0){
			this.searchName = searchName;
		}
	}
	
	public void onDestroy(){
		super.onDestroy();
	}

	protected void initUI() {
		listView = (ListView)findViewById(R.id.FriendGrid);    
		listView.setSelector(R.color.VoidColor);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setDrawSelectorOnTop(false);
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		
		LinearLayout loadingLine = new LinearLayout(mCtx.getApplicationContext());
	    View.inflate(mCtx.getApplicationContext(), R.layout.loadingline, loadingLine);
	    listView.addFooterView(loadingLine, null, true);
	    loadingLine.findViewById(R.id.LoadingFrame).setOnClickListener(this);
 	}
	
	/**
	 * Returns true whenever super.fetchData does, without sending a request of its own.
	 */
	public boolean fetchData(int mode){
		if (searchName==null || searchName.length()==0){
			return false;
		}
		if (super.fetchData(mode)){
			return true;
		}
		// FRESH_NEW reloads the results from the start and FRESH_MORE appends more; only tab 0 issues a
		// request, and other values of either still return true.
		if (mode == FRESH_NEW){
			if (curTab == 0){
				DataHolder.account.freshSearchNameUser(mCtx.getApplicationContext(), fetchHandler, timeBatch, searchName);
			}
		}else if (mode ==  FRESH_MORE){
			if (curTab == 0){
				DataHolder.account.freshMoreSearchNameUser(mCtx.getApplicationContext(), fetchHandler, timeBatch, searchName);
			}
		}
		return true;
	}

	public void changeRootView(Context Ctx, ViewGroup root,Handler optHandler, String searchName) {
		super.changeRootView(Ctx, root, optHandler);
		if (searchName!=null && searchName.length()>0){
			// A new name marks the tab for a first load with more pages expected, while the same
			// name only rewinds offset to 0 and clears idOfFirstBlogInView to -1.
			if (!this.searchName.equals(searchName)){
				isFirstLoad[curTab] = true;
				hasMore[curTab] = true;
			}else{
				offset[curTab] = 0;
				idOfFirstBlogInView[curTab] = -1l;
			}
			this.searchName = searchName;
		}else{
			this.searchName = "";
		}
	}
	
	protected void refreshPage() {
		super.refreshPage();
		listView.setAdapter(adapter);
	}

	protected void generateAdapter(boolean refresh) {
		super.generateAdapter(refresh);
		if (listData != null){
			listData.clear();
		}
		listData = new ArrayList<HashMap<String, ?>>();
		
		DbConnector dbReader = DbConnector.getConnector(mCtx);
		// The value is appended after "_id in", so it has to be a valid SQL IN list for the query
		// to run.
		String domain = dbReader.getSearchUserSelection(searchName);
		
		Cursor cursor = dbReader.queryUser("_id in "+domain, null, null, null, "fances DESC");
		
		HashMap<String, Object>[] line = null;
		HashMap<String, Object> sinUser; 
		int k = 0;
		while (cursor.moveToNext()){
			sinUser = new HashMap<String, Object>();
			UserTable.setHashMapFromCursor(cursor, sinUser);
			
			// users are grouped three per row
			switch(k%3){
			case 0:
				line = (HashMap<String, Object>[])new HashMap[3];
				line[0] = sinUser;
				break;
			case 1:
				line[1] = sinUser;
				break;
			case 2:
				line[2] = sinUser;
				break;
			}
			k++;
			// When the count is a multiple of three, both conditions hold on the last user, but
			// only one row is added, since this block runs once per user.
			if ( (cursor.isLast() && line!=null && line[0]!=null) || k%3 == 0){
				HashMap<String, Object> data = new HashMap<String, Object>();
				// Row ids are 1-based positions in listData.
				long id_in_hash = listData.size()+1;
				data.put("id", id_in_hash);
				data.put("user_line", line);
				listData.add(data);
				line = null;
			}
		}

		cursor.close();
		dbReader.close();
		adapter = new UserListAdapter(mCtx, listData,R.layout.friends_line, null, null, null, curTab, 0, null);    	
	}

	public void onItemClick(AdapterView<?> arg0, View currentView, int pos,
			long arg3) {
		
	}

	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
			long arg3) {
		return false;
	}

	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}


	public void onClick(View v) {
		switch(v.getId()){
		// The footer appends the next page of results.
		case R.id.LoadingFrame:
			fetchData(FRESH_MORE);
			break;
		}
	}
}
