/*
 * Shows the user's message threads as an expandable list, with a footer that loads older threads,
 * a button that scrolls back to the top and a button that opens the compose page. generateAdapter
 * reads message rows from the local database, newest first, turns each one into a map in listData,
 * and wraps them in a MessageListAdapter. The id of the last row read is kept in lastThreadMsgId,
 * which the next read for older rows and hasMoreInDb both use. fetchData asks the shared account
 * to load new or older messages from the network, with fetchHandler receiving the results. A long
 * press on a thread asks for confirmation and then deletes every message exchanged between its two
 * users.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.MessageTable;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.ListViewAdapter.MessageListAdapter;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.SendMsgPage;
import com.veldevan.MicroBlog.service.SingleAccount;

import java.util.ArrayList;
import java.util.HashMap;

public class MyMessageListDisplay extends ListDisplay {

	/**
	 * Id of the last row in the current list, which is the smallest id shown because rows are
	 * sorted by _id DESC. It is set to 0 when the list is empty or clearCursor runs.
	 */
	long lastThreadMsgId = 0;
	int lastMsgId = 0;
	/**
	 * Holds one expand flag per row and is shared with the adapter. It is reallocated only when
	 * the row count changes, so rows keep their expanded state when the list is rebuilt with the
	 * same size.
	 */
	boolean[] isExpandList;
	int myUid;

	public MyMessageListDisplay(Context ctx, LinearLayout root, Handler handler, int startTab){
		super(ctx, root, handler, 1, 0);
		this.setLayoutResource(R.layout.messagetab);
	}

	@Override
	protected void initUI() {
		listView = (ListView) this.findViewById(R.id.MessageList);
		listView.setSelector(R.color.VoidColor);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setDrawSelectorOnTop(false);
		listView.setCacheColorHint(Color.argb(0,0,0,0));

		// The footer row shows loading progress, and tapping its LoadingFrame goes through onClick
		// to fetchData(FRESH_MORE).
		LinearLayout loadingLine =
			new LinearLayout(mCtx.getApplicationContext());
		View.inflate(mCtx.getApplicationContext(), R.layout.loadingline, loadingLine);
		listView.addFooterView(loadingLine, null, true);
		loadingLine.findViewById(R.id.LoadingFrame).setOnClickListener(this);

		Button msgHistory = (Button) findViewById(R.id.MessageTabBtn0);
		msgHistory.setOnClickListener(this);
		msgHistory.setTextColor(Color.YELLOW);
		msgHistory.setOnTouchListener(this);

		Button writeMsg = (Button) findViewById(R.id.WriteMessage);
		writeMsg.setOnClickListener(this);
		writeMsg.setOnTouchListener(this);
	}

	@Override
	public boolean fetchData(int request){
		// The base class is tried first; only when it does not take the request are new (FRESH_NEW) or
		// older (FRESH_MORE) messages fetched here. This always returns true, even when nothing is started.
		if( !super.fetchData(request) ){
			if( request == FRESH_NEW ){
				if(curTab == 0)
					DataHolder.account.freshMessages(
							mCtx.getApplicationContext(),
							fetchHandler,
							timeBatch);
			}else if( request == FRESH_MORE ){
				if(curTab == 0)
					DataHolder.account.freshMoreMessages(
							mCtx.getApplicationContext(),
							fetchHandler,
							timeBatch);
			}
		}
		return true;
	}

	@Override
	protected void refreshPage() {
		if(curTab == 0)
			DataHolder.account.readData(2);
		
		super.refreshPage();

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}
	
	/**
	 * getMore is passed on to the selection builder together with lastThreadMsgId, so the ids it
	 * selects depend on where the previous read stopped.
	 */
	protected void generateAdapter(boolean getMore) {
		super.generateAdapter(getMore);
		
		myUid = DataHolder.account.getMyProfile().getId();
		
		DbConnector dbReader = DbConnector.getConnector(mCtx);

		// The SingleAccount is built from the current profile with empty strings only to obtain
		// the per-user database connector.
		SingleAccount sinAcc = new SingleAccount(DataHolder.account.getMyProfile(),
				"", "", "", "");
		UserDbConnector userDbReader = UserDbConnector.getUserConnector(mCtx, sinAcc);
		String domain = userDbReader.getMessageSelection(getMore, lastThreadMsgId);
		// domain is inserted directly after "_id in", so it must be a complete SQL list
		// expression.
		Cursor cursor = dbReader.queryMessage("_id in "+domain, null,
				null, null, "_id DESC");
		// On an empty cursor isAfterLast is already true, so the loop adds no rows and listData
		// stays empty.
		cursor.moveToFirst();
		
		if( listData != null )
			listData.clear();
		listData = new ArrayList<HashMap<String,?>>();
		while( !cursor.isAfterLast() ){
			HashMap<String, Object> line = new HashMap<String, Object>();
			MessageTable.setHashMapFromCursor(cursor, line, userDbReader);
			listData.add(line);
			cursor.moveToNext();
		}
		cursor.close();
		userDbReader.close();
		dbReader.close();
		
		// For example, rebuilding 20 rows as 20 rows keeps the old flags, while going from 20 rows
		// to 30 creates a new array that is all false.
		if( isExpandList == null || isExpandList.length != listData.size() ){
			isExpandList = new boolean[listData.size()];
			for(int i=0;i<listData.size();i++)
				isExpandList[i] = false;
		}
		
		adapter = new MessageListAdapter(mCtx, listData,
				R.layout.msg_slot, null, null, null, isExpandList, myUid);

		// The "id" entry must hold a Long, or this cast throws.
		if( listData.size() > 0 )
			lastThreadMsgId = (Long) listData.get( listData.size() - 1 ).get("id");
		else
			lastThreadMsgId = 0;

	}

	@Override
	public boolean hasMoreInDb() {
		SingleAccount sinAcc = new SingleAccount(DataHolder.account.getMyProfile(),
				"", "", "", "");
		UserDbConnector userDbReader = UserDbConnector.getUserConnector(mCtx, sinAcc);
		
		// The check is relative to the oldest thread currently shown.
		boolean ret = userDbReader.hasMoreMessageInDb(lastThreadMsgId);

		userDbReader.close();
		return ret;
	}

	@Override
	public void clearCursor() {
		super.clearCursor();
		// With the cursor reset, the next read starts again from the newest messages.
		lastThreadMsgId = 0;
	}

	/**
	 * A tap toggles the tapped row between its expanded and collapsed view.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		((MessageListAdapter) adapter).setExpand(position, view);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Whichever entry of this menu is picked, the listener ignores itemPosition and opens the
		// delete confirmation.
		final String[] longClickStrList = MessageListAdapter.longClickSlot;
		final int pos = position;
		boolean ret = false;

		// The footer sits at position listData.size(), so it fails this check and its long press
		// is not consumed.
		if( position >= 0 &&
				position < listData.size() ){

			DialogInterface.OnClickListener longClickListener =
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int itemPosition) {

						Log.d("record", "delete all msg");
						final HashMap<String, ?> mDataMap = listData.get(pos);
						new AlertDialog.Builder(mCtx)
						.setNegativeButton(R.string.cancel_lbl,null)
						.setTitle(R.string.if_del_msg_slot)
						.setPositiveButton(R.string.yes_lbl,
								new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int whichButton){
								switch(whichButton){
								case AlertDialog.BUTTON_POSITIVE:
									if(DataHolder.handleOper == null)
										DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());

									DbConnector DbReader = DbConnector.getConnector(mCtx);

									// These two user ids, taken from the thread row, are used to
									// match both directions of the conversation.
									int id_user = (Integer) mDataMap.get("blog_link_user");
									int my_id = (Integer) mDataMap.get("blog_another_user");

									// Every message exchanged between the two users, in either direction
									Cursor msgThread = DbReader.queryMessage(
											"(recver_id = "+id_user+" and "+
											"sender_id = " + my_id+")"+
											" or(recver_id = "+my_id+" and "+
											"sender_id = " + id_user+")",
											null,
											null, null, "_id DESC");

									// Column 0 is read as each message's id. Each message is
									// deleted separately through the account, and DEL_MESSAGE
									// results go to the shared operation handler.
									while(msgThread.moveToNext())
										DataHolder.account.deleteMessage(mCtx, msgThread.getLong(0),
												DataHolder.handleOper, OperationHandler.DEL_MESSAGE);
									msgThread.close();
									DbReader.close();

									break;
								case AlertDialog.BUTTON_NEGATIVE:
									break;
								}
							}
						}).show();

					}
				};

			new AlertDialog.Builder(mCtx)
			.setItems(longClickStrList, longClickListener)
			.show();
			// Returning true consumes the long press, so no item click follows it.
			ret = true;
		}

		return ret;
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.MessageTabBtn0:
			listView.setSelectionFromTop(0, 0);
			break;

		case R.id.WriteMessage:
			SendMsgPage.initialBeforeSendMsg(mCtx, "");
			break;
		
		case R.id.LoadingFrame:
			fetchData( FRESH_MORE );
			break;
		}
	}

	/**
	 * The pressed look is drawn on the button's parent. Returning false lets the click listener
	 * still fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View parent = (View) v.getParent();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			parent.setBackgroundResource(R.drawable.bottom_tab2_bg_pressed);
			break;

		case MotionEvent.ACTION_UP:
			parent.setBackgroundResource(R.drawable.bottom_tab2_bg);
			break;

		case MotionEvent.ACTION_CANCEL:
			parent.setBackgroundResource(R.drawable.bottom_tab2_bg);
			break;
		}
		return false;
	}

}
