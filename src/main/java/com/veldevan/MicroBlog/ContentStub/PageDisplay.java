/*
 * Shows one page of replies to a status, whose id is held in replyToId, and lets the user move
 * between pages with previous and next buttons or a gallery of page numbers. Each page change
 * calls fetchData(FRESH_NEW, page), which starts a network load through the account with
 * fetchHandler and the current timeBatch. curPage changes only when that load actually started.
 * timeBatch is a generation counter that generateAdapter, destroyData and handleFetchError each
 * increase. lastFetchTimeBatch blocks a second fetch within the same generation. generateAdapter
 * reads a page of ten comments from the database, and refreshPage signals the owning handler and
 * attaches the new adapter.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.Communication.PageFetchDataHandler;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.CommentsTable;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.ListViewAdapter.ReplyPageListAdapter;
import com.veldevan.MicroBlog.PageBtnAdapter;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.ReplyPage;

import java.util.ArrayList;
import java.util.HashMap;

public class PageDisplay extends ContentDisplay implements AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * The current generation, passed along with every fetch request.
	 */
	protected int timeBatch = 0;
	public static final String WRONG_PAGE = "wrong cur page number";
	public static final String WRONG_STATUS_ID = "wrong status id in reply returned";
	public static final int FRESH_NEW = 1;
	public static final String ID_IN_HASHMAP = "id";
	public static final String NO_NEW_DATA = "no_new_data";

	/**
	 * Page numbers are 1-based, while gallery positions are 0-based, so the gallery index is
	 * curPage - 1.
	 */
	int curPage = 1;
	int pageCount = 1;

	ListView listView;
	ReplyPageListAdapter adapter;
	ArrayList<HashMap<String, ? > > listData;
	ImageButton preP;
	ImageButton nextP;
	Gallery PageBtnGal;
	private PageBtnAdapter pageBtnAdapter;

	private String replyToText = "";
	private boolean replyToIsRetweet = true;
	private String replyToAuthName = "";
	/**
	 * Starting at -1 lets the first FRESH_NEW fetch through no matter what timeBatch is.
	 */
	private int lastFetchTimeBatch = -1;
	private long replyToId = 0;
	
	PageFetchDataHandler fetchHandler;

	public PageDisplay(Context ctx, ViewGroup root, Handler handler, long replyToId) {
		super(ctx, root, handler);
		
		this.replyToId = replyToId;
		if( adapter != null )
			adapter.setReplyTo(replyToId);
		
		this.setLayoutResource(R.layout.reply_list);
		fetchHandler = new PageFetchDataHandler(this);
	}

	public int getCurPage(){
		return curPage;
	}

	/**
	 * Changing both values, for example from page 1 of 5 to setPages(3, 7), sets curPage to 3 but
	 * skips relabelling, because the count differs. The adapter is then rebuilt for 7 pages with
	 * gallery index 2 selected. setPages(3, 5) instead only relabels the visible buttons.
	 */
	public void setPages(int curPage, int pageCount){
		boolean curPageAble = false;
		
		if( curPage > 0 && curPage != this.curPage ){
			this.curPage = curPage;
			if( pageCount == this.pageCount || pageCount <= 0 ) curPageAble = true;
		}
		
		if( curPageAble ){
			pageBtnAdapter.setCurPage(this.curPage);
			if( PageBtnGal != null ){
				for( int i = 0; i < PageBtnGal.getChildCount(); i++ ){
					TextView txt = (TextView)
						PageBtnGal.getChildAt(i).findViewById(R.id.PageBtn);
					// Visible children are offset by the first visible position to get their
					// adapter position. The label for the current page is underlined.
					int position = PageBtnGal.getFirstVisiblePosition() + i ;
					txt.setTextColor(Color.WHITE);
					if( position + 1 == curPage )
						txt.setText(Html.fromHtml("<u>"+(position+1)+"</u>"));
					else
						txt.setText(""+(position+1));
				}
			}
		}
		
		if( pageCount > 0 && this.pageCount != pageCount ){
			this.pageCount = pageCount;
			pageBtnAdapter = new PageBtnAdapter(mCtx, pageCount);
			pageBtnAdapter.setCurPage(this.curPage);
			if( PageBtnGal != null ){
				PageBtnGal.setAdapter(pageBtnAdapter);
				PageBtnGal.setSelection(this.curPage - 1, true);
			}
		}
	}
	
	public int getTimeBatch(){
		return timeBatch;
	}
	
	public long getStatus_id(){
		return replyToId;
	}

	@Override
	public void initUI() {

		listView = (ListView) this.findViewById(R.id.Comments);
		listView.setSelector(R.color.VoidColor);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setDrawSelectorOnTop(false);
		listView.setCacheColorHint(Color.argb(0,0,0,0));

		preP = (ImageButton) findViewById(R.id.FirstPage);
		nextP = (ImageButton) findViewById(R.id.LastPage);
		PageBtnGal = (Gallery) findViewById(R.id.PageBtnGallary);
		// An existing adapter is kept, so page state survives a repeated initUI.
		if(pageBtnAdapter == null) {
			pageBtnAdapter = new PageBtnAdapter(mCtx, pageCount);
			pageBtnAdapter.setCurPage(curPage);
		}
		PageBtnGal.setAdapter(pageBtnAdapter);
		PageBtnGal.setSelection(curPage - 1, true);
		preP.setOnClickListener(this);
		nextP.setOnClickListener(this);
		PageBtnGal.setOnItemClickListener(this);
		PageBtnGal.setOnItemSelectedListener(this);

	}
	
	public void changeRootView(Context ctx, ViewGroup root, Handler handler, long replyTo)
	{
		super.changeRootView(ctx, root, handler);
		replyToId = replyTo;
		if( adapter != null )
			adapter.setReplyTo(replyTo);
		
		// The new handler is bound to this instance for fetches started after the view moves to a
		// new root.
		fetchHandler = new PageFetchDataHandler(this);
	}
	
	@Override
	public void onDestroy()
	{
		// destroyData runs while fetchHandler still exists, and the handler is cleared only
		// afterwards.
		destroyData();
		fetchHandler.clear();
		fetchHandler = null;
		super.onDestroy();
	}
	
	public void destroyData()
	{
		// Moving to a new generation makes timeBatch differ from lastFetchTimeBatch, which reopens
		// the fetch gate.
		timeBatch++;

		if( adapter != null )
		{
			adapter.clear();
			adapter = null;
		}

		replyToId = 0;
		if( listView != null )
		{
			listView.setOnItemClickListener(null);
			listView.setOnItemLongClickListener(null);
		}
		listView = null;
		if( listData != null )
		{
			// Each row map is emptied before the list itself is cleared.
			for( int i=0; i<listData.size(); i++ )
			{
				HashMap<String, ?> map = listData.get(i);
				if( map != null )
				{
					map.clear();
				}
			}
			listData.clear();
		}
		listData = null;
	}
	
	public void moveTop()
	{
		if( listView != null )
			listView.setSelectionFromTop(0, 0);
	}

	protected void refreshPage() {
		if (mHandler != null) {
			Message msg = new Message();
			// arg1 is 0 here and also after a failed fetch, and it is 1 when a fetch starts.
			msg.what = 2;
			msg.arg1 = 0;
			mHandler.sendMessage(msg);
		}

		if (listView != null) {
			listView.setTag("listview");
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}
	
	public void setReplyToPara( String text, String authName,
			long retweetId ){
		
		this.replyToText = text;
		this.replyToAuthName = authName;
		// Any positive retweetId marks the reply target as a retweet.
		if( retweetId > 0 )
			this.replyToIsRetweet = true;
		else 
			this.replyToIsRetweet = false;
	}

	public boolean fetchData(int request, int pageToFresh){
		boolean started = false;

		// For example, with timeBatch 4 and lastFetchTimeBatch 4 the request is refused with a
		// toast and false is returned. Once generateAdapter raises timeBatch to 5, a request is
		// allowed again. lastFetchTimeBatch is only updated when mHandler is present.
		if (request == FRESH_NEW && (timeBatch != lastFetchTimeBatch || lastFetchTimeBatch < 0)) {

			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = 1;
				mHandler.sendMessage(msg);
				lastFetchTimeBatch = timeBatch;
			}

			DataHolder.account.freshCommentsToStatus(
					mCtx.getApplicationContext(),
					fetchHandler,
					timeBatch,
					this.getStatus_id(),
					pageToFresh);

			started = true;
		} else {
			Toast.makeText(mCtx.getApplicationContext(),
					R.string.is_loading_data, Toast.LENGTH_SHORT).show();
		}

		return started;
	}
	
	public void handleFetchError( int request, Exception e ){
		
		// Only failed FRESH_NEW requests change state here, and other request types are ignored.
		if( request == FRESH_NEW )
		{
			// Moving to a new batch after a failed FRESH_NEW request unblocks the next fetch and marks the
			// failed batch as old.
			timeBatch++;
			
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}
		}
	}

	protected void generateAdapter() {
		// Rebuilding the adapter starts a new generation, which allows the next fetch.
		timeBatch++;

		if (listData != null) {
			listData.clear();
		}
		listData = new ArrayList<HashMap<String, ?>>();
		DbConnector dbReader = DbConnector.getConnector(mCtx);
		// Selects ten replies for the current page of this status.
		String domain = dbReader.getRepliesSelection(this.getStatus_id(), curPage, 10);
		Cursor cursor = dbReader.queryComment("_id in "+domain, null,
				null, null, "_id DESC");
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			HashMap<String, Object> line = new HashMap<String, Object>();
			CommentsTable.setHashMapFromCursor(cursor, line);
			listData.add(line);
			cursor.moveToNext();
		}
		cursor.close();
		dbReader.close();
		
		// The adapter receives the reply-target text, author and retweet flag, together with the
		// status id.
		adapter = new ReplyPageListAdapter(mCtx, listData,
				R.layout.cmtslot, null, null, null);
		adapter.setReplyToPara(replyToText, replyToAuthName, replyToIsRetweet);
		adapter.setReplyTo(replyToId);
	}

	/**
	 * The old adapter is cleared first, then the list is rebuilt from the database and attached
	 * again.
	 */
	public void getFreshPage(){
		if( adapter != null ){
			adapter.clear();
			adapter = null;
		}

		generateAdapter();
		refreshPage();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.FirstPage:
			// The page moves only if the fetch started, so a blocked request leaves curPage and
			// the gallery unchanged.
			if( curPage > 1 && fetchData(FRESH_NEW, curPage - 1) ){
				curPage--;
				pageBtnAdapter = new PageBtnAdapter(mCtx, pageCount);
				pageBtnAdapter.setCurPage(curPage);
				PageBtnGal.setAdapter(pageBtnAdapter);
				PageBtnGal.setSelection(curPage - 1, true);
			}
			break;
			
		case R.id.LastPage:
			if( curPage < pageCount && fetchData(FRESH_NEW, curPage + 1) ){
				curPage++;
				pageBtnAdapter = new PageBtnAdapter(mCtx, pageCount);
				pageBtnAdapter.setCurPage(curPage);
				PageBtnGal.setAdapter(pageBtnAdapter);
				PageBtnGal.setSelection(curPage - 1, true);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch( parent.getId() ){
		case R.id.PageBtnGallary:
			if( fetchData(FRESH_NEW, position + 1) ){
				curPage = position + 1;
				// dif is chosen so that curPage - 1 - dif equals the previously selected position.
				// For example, with curPage 4 and selected position 5, dif is -2 and the selection
				// returns to 5.
				int dif = curPage - parent.getSelectedItemPosition() - 1;
				pageBtnAdapter = new PageBtnAdapter(mCtx, pageCount);
				pageBtnAdapter.setCurPage(curPage);
				PageBtnGal.setAdapter(pageBtnAdapter);
				PageBtnGal.setSelection(curPage - 1 - dif, true);
			}
			break;
			
		case R.id.Comments:
			// Replying needs a status id, and destroyData resets it to 0, which disables replying.
			if(replyToId != 0){
				HashMap<String, ?> cmt = adapter.getDataMap(position);
				ReplyPage.InitialBeforeReply(mCtx,
						replyToId,
						(Long) cmt.get("id"),
						replyToText,
						(String) cmt.get("cmt_text"),
						replyToAuthName,
						(String) cmt.get("cmt_composer_name"),
						replyToIsRetweet);
			}
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
		int position, long id) {
		// Long presses are not consumed.
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// Every visible page button is reset to size 18, then the selected one is enlarged to 24.
		for( int i = 0; i < parent.getChildCount(); i++ ){
			((TextView)
				parent.getChildAt(i).findViewById(R.id.PageBtn)).setTextSize(18);
		}
		((TextView) view.findViewById(R.id.PageBtn)).setTextSize(24);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
