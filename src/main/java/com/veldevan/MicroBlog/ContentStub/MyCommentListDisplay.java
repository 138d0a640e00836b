/*
 * Shows the account's comments as a list with two tabs: tab 0 is filled through the "to me"
 * account calls and tab 1 through the "by me" calls. initUI wires the list, a loading footer and
 * the two tab buttons. refreshPage then colours the active tab and attaches the adapter that
 * generateAdapter builds from comment ids in the user database and comment rows in the shared
 * database. A tap opens a reply page for the commented status, and a long press offers delete,
 * copy and the comment's links. The per-tab lastId entry marks where the loaded batch ends, for
 * paging and hasMoreInDb.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.CommentsTable;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.EmotionTextView;
import com.veldevan.MicroBlog.ListViewAdapter.CommentListAdapter;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.ReplyPage;
import com.veldevan.MicroBlog.service.SingleAccount;

import java.util.ArrayList;
import java.util.HashMap;

public class MyCommentListDisplay extends ListDisplay
{

	public MyCommentListDisplay(Context ctx, LinearLayout root,
			Handler handler, int startTab) {
		super(ctx, root, handler, 2, startTab);
		setLayoutResource(R.layout.commenttab);
	}
	
	@Override	
	protected void initUI() {
		listView = (ListView) findViewById(R.id.CommentList);
		listView.setSelector(R.color.VoidColor);
		listView.setDrawSelectorOnTop(false);
		listView.setFastScrollEnabled(true);
		// A fully transparent cache colour hint keeps the list background visible while scrolling.
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		
		LinearLayout loadingLine = new LinearLayout(mCtx.getApplicationContext());
		View.inflate(mCtx.getApplicationContext(), R.layout.loadingline, loadingLine);
		// The footer is added as not selectable, so item clicks skip it. A tap on its LoadingFrame
		// reaches onClick, which asks for FRESH_MORE.
		listView.addFooterView(loadingLine, null, false);
		loadingLine.findViewById(R.id.LoadingFrame).setOnClickListener(this);			
		
		Button[] cmtTabBtn = new Button[2];
		for(int i = 0; i < 2; i++) {
			// Resolves CommentTabBtn0 and CommentTabBtn1 by name. Both get the click listener, and
			// both get the touch listener that swaps the background of the button's parent.
			cmtTabBtn[i] = (Button) findViewById(getIdentifier("CommentTabBtn"+i, "id"));
			cmtTabBtn[i].setOnClickListener(this);
			cmtTabBtn[i].setOnTouchListener(this);
		}		
		
	}

	@Override
	public boolean fetchData(int request) {
		// A true result from the base class means it has handled the request itself. FRESH_NEW
		// refreshes the current tab and FRESH_MORE loads older entries. Other requests or tabs
		// fetch nothing, and the method always reports true.
		if(!super.fetchData(request)) {
			if(request == FRESH_NEW) {
				if (curTab == 0)
					DataHolder.account.freshCommentsToMe(mCtx.getApplicationContext(), fetchHandler, timeBatch);				
				else if(curTab == 1)
					DataHolder.account.freshCommentsByMe(mCtx.getApplicationContext(), fetchHandler, timeBatch);
			}
			else if(request == FRESH_MORE) {
				if (curTab == 0)
					DataHolder.account.freshMoreCommentsToMe(mCtx.getApplicationContext(), fetchHandler, timeBatch);
				else if(curTab == 1)
					DataHolder.account.freshMoreCommentsByMe(mCtx.getApplicationContext(), fetchHandler, timeBatch);				
			}
		}
		return true;		
	}

	@Override
	protected void refreshPage(){
		if(curTab == 0)
			DataHolder.account.readData(1);
		
		super.refreshPage();
		
		Button[] cmtTabBtn = new Button[4];
		for(int i = 0; i < 2; i++) {
			// The active tab's button text turns yellow and the other turns white. Only indexes 0
			// and 1 are filled.
			cmtTabBtn[i] = (Button) findViewById(getIdentifier("CommentTabBtn"+i, "id"));
			if(i == curTab)
				cmtTabBtn[i].setTextColor(Color.YELLOW);
			else
				cmtTabBtn[i].setTextColor(Color.WHITE);
		}

		// The adapter is rebuilt on every refresh by generateAdapter, so it is attached again here
		// with the listeners.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);			
	}
	
	@Override
	protected void generateAdapter(boolean getMore) {
		super.generateAdapter(getMore);
		// Clearing the old list also empties it for the previous adapter, which still holds it
		// until the new adapter replaces it.
		if(listData != null)
			listData.clear();
		listData = new ArrayList<HashMap<String, ?>>();
		
		DbConnector dbReader = DbConnector.getConnector(mCtx);
		// The profile with empty remaining fields is used only to open this account's user
		// database.
		SingleAccount sinAcc = new SingleAccount(DataHolder.account.getMyProfile(), "", "", "", "");
		UserDbConnector userDbReader = UserDbConnector.getUserConnector(mCtx, sinAcc);		

		// The result is pasted after "_id in ", so it is expected to be a parenthesised id list
		// such as "(5,9,12)".
		String  domain = userDbReader.getCommentSelection(curTab, getMore, lastId[curTab]);
		
		// the selection ends with the last id of the batch, read it back
		int lastIdPos = domain.lastIndexOf(',');
		// In "(5,9,12)" the last comma is at index 4, so the substring from 5 to 7 gives 12. For
		// "(7)" there is no comma, the position becomes 0, and the substring from 1 to 2 gives 7.
		// A two-character "()" skips parsing and leaves 0.
		if(lastIdPos < 0)
			lastIdPos = 0;
		long lastIdNum = 0;
		if(domain.length()> 2) {
			try {
				String numText = domain.substring(lastIdPos + 1, domain.length() - 1).trim();
				lastIdNum = Long.parseLong(numText);
			} catch(NumberFormatException e) {
				lastIdNum = 0;
			}	
		}
		
		// Rows come newest id first, so the last row in listData holds the smallest id.
		Cursor cursor = dbReader.queryComment("_id in " + domain, null, null, null, "_id DESC");
		cursor.moveToFirst();

		while(!cursor.isAfterLast()) {
			HashMap<String, Object> line = new HashMap<String, Object>();
			CommentsTable.setHashMapFromCursor(cursor, line);	
			listData.add(line);
			cursor.moveToNext();			
		}
		cursor.close();	
		userDbReader.close();
		dbReader.close();
		
		// curTab is passed so the adapter can lay out rows differently for each tab.
		adapter = new CommentListAdapter(mCtx, listData,
				R.layout.cmtslot,
				null, null, null, curTab);
		
		if(listData.size() > 0) {
			// The oldest loaded id becomes the paging mark, but it is capped by the id parsed from
			// the selection. For example, if rows end at id 40 and the selection ended at 35, the
			// mark is 35. If no rows come back, the mark resets to 0.
			lastId[curTab] = (Long) listData.get(listData.size() - 1).get("id");
			if(lastIdNum > 0 && lastId[curTab] > lastIdNum)
				lastId[curTab] = lastIdNum;
			
		}
		else {
			lastId[curTab] = 0;
		}	
	}


	@Override
	public boolean hasMoreInDb(){
		SingleAccount sinAcc = new SingleAccount(DataHolder.account.getMyProfile(), "", "", "", "");
		UserDbConnector userDbReader = UserDbConnector.getUserConnector(mCtx, sinAcc);		
		// Checks whether the user database holds more comments for this tab past the current mark.
		// The connector is opened and closed on each call.
		boolean ret = userDbReader.hasMoreCommentInDb(curTab, lastId[curTab]);
		userDbReader.close();
		return ret;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {		
		final HashMap<String, ?> cmt = 
			((CommentListAdapter)adapter).getDataMap(position);
		final long statusId = (Long) cmt.get("status_id");
		DbConnector dbReader = DbConnector.getConnector(mCtx);
		
		// Looks up the commented status in the local status table by the comment's status_id.
		Cursor cursor = dbReader.queryStatus("_id = ?", 
				new String[] {statusId+""}, null, null, null);
		// If the status is not stored, the reply page gets an empty author and text and no retweet
		// flag.
		String statusAuthName = "";
		String blogText = "";
		boolean isRetweet = false;
		if(cursor.moveToFirst()) {
			// columns: 12 = author name, 2 = text, 1 = retweeted status id
			statusAuthName = cursor.getString(12);
			blogText = cursor.getString(2);
			if(cursor.getLong(1) > 0)
				isRetweet = true;
		}
		cursor.close();
		dbReader.close();
		
		ReplyPage.InitialBeforeReply(mCtx, statusId, (Long) cmt.get("id"),
				blogText,
				(String)cmt.get("cmt_text"),
				statusAuthName,
				(String)cmt.get("cmt_composer_name"),
				isRetweet);		

	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final HashMap<String, ?> data = ((CommentListAdapter)adapter).getDataMap(position);
		EmotionTextView cnt = (EmotionTextView) view.findViewById(R.id.Content);
		// Rows without a Content view get no menu. Returning false leaves the long press
		// unconsumed.
		if(cnt != null) {
			final ArrayList<String> UrlList = cnt.getText().getSpecificTokenList(EmotionTextView.TYPE_URL);
			final ArrayList<String> list = new ArrayList<String>();
			
			// keep each URL only once
			for(int i = 0; i < UrlList.size(); i++) {
				int j = 0;
				for(; j < i; j++) {
					if(UrlList.get(i).equals(UrlList.get(j)))
						break;
				}
				if(j == i)
					list.add(UrlList.get(i));
			}		
			// The menu lists the fixed entries first, then the unique URLs. Choice 0 deletes,
			// choice 1 copies, and a later choice opens the URL at (which − std.length). For
			// example, choice std.length + 1 opens the second URL.
			final String[] std = mCtx.getResources().getStringArray(R.array.cmt_long_click_text);
			
			DialogInterface.OnClickListener cmtLongClick = new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0) {
						new AlertDialog.Builder(mCtx)
			            	.setNegativeButton(R.string.cancel_lbl, null)
			            	.setTitle(R.string.if_del_comment)
			            	.setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener(){
				                @Override
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	// The comment is deleted only after confirmation. A shared
				                	// OperationHandler is created on first use, and DEL_COMMENT
				                	// tags the operation for it.
				                	if(whichButton == DialogInterface.BUTTON_POSITIVE) {
				                		if(DataHolder.handleOper == null)
				                			DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
				                		DataHolder.account.deleteComment(mCtx.getApplicationContext(), (Long) data.get("id"), DataHolder.handleOper, OperationHandler.DEL_COMMENT);
				                	}
				                }}).show();						
					}
					else if(which == 1) {
						if(data != null) {
							ClipboardManager cm = (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);	
							cm.setText((String)data.get("cmt_text"));
						}						
					}						
					else {
						Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(list.get(which-std.length)));
						mCtx.startActivity(in);							
					}
				}};
				String[] items = new String[std.length + list.size()];
				for(int i = 0; i < std.length; i++) {
					items[i] = std[i];
				}
				for(int i = 0; i < list.size(); i++) {
					items[std.length + i] = list.get(i);
				}
				
				new AlertDialog.Builder(mCtx).setItems(items, cmtLongClick).show();
				// Returning true consumes the long press, so onItemClick does not also run.
				return true;					
		}
		else {
			return false;
		}
	}	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.CommentTabBtn0: 
			// Tapping the tab that is already active scrolls the list to the top instead of
			// switching.
			if(curTab != 0)
				onSwitch(0);
			else {
				listView.setSelectionFromTop(0, 0);
			}
			break;
		case R.id.CommentTabBtn1: 
			if(1 != curTab)
				onSwitch(1);
			else {
				listView.setSelectionFromTop(0, 0);
			}
			break;
		
		case R.id.LoadingFrame:
			// The footer tap loads older comments for the current tab.
			fetchData(FRESH_MORE);				
			break;
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The pressed look is drawn on the button's parent. UP and CANCEL both restore the normal
		// background, so a drag away does not leave the tab highlighted.
		final View parent = (View) v.getParent();
		switch(event.getAction()){
		case MotionEvent.ACTION_UP:
			parent.setBackgroundResource(R.drawable.bottom_tab2_bg);
			break;
		case MotionEvent.ACTION_DOWN:
			parent.setBackgroundResource(R.drawable.bottom_tab2_bg_pressed);
			break;
		case MotionEvent.ACTION_CANCEL:
			parent.setBackgroundResource(R.drawable.bottom_tab2_bg);
			break;
		}
		// Returning false lets the click listener still receive the tap.
		return false;
	}
	


}
