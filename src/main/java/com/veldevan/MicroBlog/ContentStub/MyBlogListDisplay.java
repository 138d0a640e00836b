/*
 * Runs a four-tab microblog timeline screen (friends timeline or a user group, own posts,
 * mentions, favourites) on top of ListDisplay, sharing its curTab, listData, adapter, lastId,
 * hasMore and isFirstLoad state. fetchData asks the account to download a batch through
 * fetchHandler, while generateAdapter rebuilds the list from the local databases: the user
 * database supplies an id selection, and the status table supplies the rows. refreshPage then sets
 * button visibility and the loading footer, may trigger a first fetch, and binds the adapter, so
 * generateAdapter must have run before it. Group choice lives in chosenGroupId and is changed
 * through dialogs; other work is handed to the host through mHandler messages.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.veldevan.MicroBlog.BouncyListView;
import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.StatusTable;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.Database.UserGroup;
import com.veldevan.MicroBlog.EmotionTextView;
import com.veldevan.MicroBlog.ImageLoader.ListImageLoader;
import com.veldevan.MicroBlog.ListViewAdapter.BlogListAdapter;
import com.veldevan.MicroBlog.ListViewAdapter.FastScrollBlogListAdapter;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.OriginalPic;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.service.SingleAccount;

import java.util.ArrayList;
import java.util.HashMap;

public class MyBlogListDisplay extends ListDisplay {
	/**
	 * Static, so the value is shared by every instance. generateAdapter reloads it from
	 * preferences, and refreshPage reads it to toggle fast scrolling, so the toggle reflects the
	 * preference read by the last generateAdapter call.
	 */
	public static boolean showSlider = false;
	/**
	 * Zero means tab 0 shows the full friends timeline, and a positive value restricts tab 0 to
	 * that user group. generateAdapter resets it to 0 when the group can no longer be found.
	 */
	private long chosenGroupId = 0;
	
	
	public MyBlogListDisplay(Context ctx, LinearLayout root, Handler handler,
			int startTab) {
		super(ctx, root, handler, 4, startTab);
		setLayoutResource(R.layout.blogtab);
	}
	
	protected void initUI() {
		listView = (ListView) findViewById(R.id.BlogBody);
		listView.setSelector(R.color.VoidColor);
		listView.setDrawSelectorOnTop(false);
		// A transparent cache colour hint stops Android from painting a solid background behind
		// the rows while the list scrolls.
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		
		// The footer's LoadingFrame child is the "load more" row. It is added as not selectable,
		// and its clicks reach onClick, which requests FRESH_MORE.
		LinearLayout loadingLine = new LinearLayout(mCtx.getApplicationContext());
		loadingLine.setTag("Loading");
		View.inflate(mCtx.getApplicationContext(), R.layout.loadingline, loadingLine);
		listView.addFooterView(loadingLine, null, false);
		loadingLine.findViewById(R.id.LoadingFrame).setOnClickListener(this);
		
		Button blogTabBtn[] = new Button[4];
		for (int i = 0; i < 4; i++) {
			// Tab buttons are looked up by resource name BlogTabBtn1 to BlogTabBtn4. The touch
			// listener only swaps the parent's background, and the click listener does the tab
			// switch.
			blogTabBtn[i] = (Button) findViewById(
					getIdentifier("BlogTabBtn" + (i+1), "id"));
			blogTabBtn[i].setOnClickListener(this);
			blogTabBtn[i].setOnTouchListener(this);
		}
		
		Button chooseGroup = (Button) findViewById(R.id.ChooseGroup);
		Button manageGroup = (Button) findViewById(R.id.ManageGroup);
		Button showAll = (Button) findViewById(R.id.ShowAll);
		chooseGroup.setTextColor(MyPreference.getNameColor(mCtx.getApplicationContext()));
		manageGroup.setTextColor(MyPreference.getNameColor(mCtx.getApplicationContext()));
		showAll.setTextColor(MyPreference.getNameColor(mCtx.getApplicationContext()));
		chooseGroup.setOnClickListener(this);
		manageGroup.setOnClickListener(this);
		showAll.setOnClickListener(this);
	}
	
	/**
	 * FRESH_NEW loads the newest batch and FRESH_MORE loads the next older batch. This runs only
	 * when the superclass has not handled the request, and it always returns true.
	 */
	public boolean fetchData(int request) {
		// The superclass gets the first chance at the request. The tab-specific server calls below
		// run only when it returns false.
		if (!super.fetchData(request)) {
			if (request == FRESH_NEW) { //fetch data
				if (curTab == 0) { //Blog timeline
					// A group timeline has no server endpoint, so it is refreshed through
					// getFreshNew. FRESH_MORE for tab 0 has no group check and always pages the
					// full friends timeline.
					if (getChosenGroupId() == 0)
						DataHolder.account.freshFriendsStatuses(getCtx(), fetchHandler, timeBatch);
					else
						getFreshNew();
				}
				else if (curTab == 1) { //My blog
					DataHolder.account.freshMyStatuses(mCtx.getApplicationContext(), fetchHandler, timeBatch);
				}
				else if (curTab == 2) { //Mention me
					DataHolder.account.freshMentions(mCtx.getApplicationContext(), fetchHandler, timeBatch);
				}
				else if (curTab == 3) { //Favourite weibo
					DataHolder.account.freshFavourites(mCtx.getApplicationContext(), fetchHandler, timeBatch);
				}
			}
			else if (request == FRESH_MORE) { //fetch next batch
				if (curTab == 0) { //Blog timeline
					DataHolder.account.freshMoreFriendsStatuses(getCtx(), fetchHandler, timeBatch);
				}
				else if (curTab == 1) { //My blog
					DataHolder.account.freshMoreMyStatuses(mCtx.getApplicationContext(), fetchHandler, timeBatch);
				}
				else if (curTab == 2) { //Mention me
					DataHolder.account.freshMoreMentions(mCtx.getApplicationContext(), fetchHandler, timeBatch);
				}
				else if (curTab == 3) { //Favourite weibo
					DataHolder.account.freshMoreFavourites(mCtx.getApplicationContext(), fetchHandler, timeBatch);
				}
			}
		}
		// Returns true even when nothing was requested, for example an unknown request code or a
		// curTab outside 0..3.
		return true;
	}
	
	protected void refreshPage() {	
		if (curTab == 0 && getChosenGroupId() == 0)
			DataHolder.account.readData(3);
		else if (curTab == 2) //@Me
			DataHolder.account.readData(0);
		
		Button chooseGroup = (Button) findViewById(R.id.ChooseGroup);
		Button manageGroup = (Button) findViewById(R.id.ManageGroup);
		Button showAll = (Button) findViewById(R.id.ShowAll);
		// The group buttons belong only to tab 0. ShowAll appears only while a group is chosen,
		// since with no group it would have nothing to undo.
		if (curTab == 0)
		{
			chooseGroup.setVisibility(View.VISIBLE);
			manageGroup.setVisibility(View.VISIBLE);
			if(chosenGroupId == 0)
				showAll.setVisibility(View.GONE);
			else
				showAll.setVisibility(View.VISIBLE);
		}
		else
		{
			chooseGroup.setVisibility(View.GONE);
			manageGroup.setVisibility(View.GONE);
			showAll.setVisibility(View.GONE);
		}
		// Builds the views lazily on first refresh. The footer is then added before setAdapter
		// runs further down, which older ListView versions require.
		if (listView == null)
			initUI();			
		
		// Exact class match, so a subclass of BouncyListView would not get the pull-to-refresh
		// hook. A bounce requests the newest batch.
		if (listView!= null && listView.getClass() == BouncyListView.class) {
			BouncyListView bouncy = (BouncyListView) listView;
			bouncy.setOnBounceListener(new BouncyListView.OnBounceListener() {
				public void onBounce (AdapterView<?> parent, int position) {
					fetchData(FRESH_NEW);
				}
			});
		}
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = 3;
			msg.arg1 = 0;
			mHandler.sendMessage(msg);
		}
		
		
		// Stops the refresh animation and re-enables the refresh control, clearing any in-progress
		// look left by a previous fetch.
		if (freshIcon != null) {
			freshIcon.stop();
		}

		if (listView != null) {
			ImageView freshSign = (ImageView) listView.findViewById(R.id.FreshingSign);
			if (freshSign != null) {
				freshSign.setImageResource(R.drawable.void_color);
				((ViewGroup)freshSign.getParent()).setEnabled(true);
			}
		}

		
		// Auto-fetch happens only the first time a tab is shown with an empty list. isFirstLoad is
		// cleared afterwards, so a later empty result does not fetch again. A group view never
		// auto-fetches, because FRESH_NEW for a group only rebuilds from local data.
		boolean needFresh = false;
		
	        if (listData != null && listData.size() == 0 && 
	        		listView != null && isFirstLoad[curTab])
	        	needFresh = true;
	        
	        if (curTab == 0 && chosenGroupId > 0)
	        	needFresh = false;
		
		if (listView != null) {
			View LoadingLine = listView.findViewById(R.id.LoadingFrame);
			if (LoadingLine != null) {
				// In a group view the footer is hidden because FRESH_MORE on tab 0 pages the full
				// friends timeline, not the group. Otherwise it shows only when more data exists
				// and no first fetch is about to run.
				if (curTab == 0 && chosenGroupId > 0)
					LoadingLine.setVisibility(View.GONE);
				else if (hasMore[curTab]  && !needFresh) {
					LoadingLine.setVisibility(View.VISIBLE);
				} else
					LoadingLine.setVisibility(View.GONE);
			}	
			// The "listview" tag is how the image callback in onItemLongClick finds this list from
			// the root view.
			listView.setTag("listview");
		}
		if (curTab == 0 && chosenGroupId > 0)
        	needFresh = false;
		if (needFresh) {
			fetchData(FRESH_NEW);
			isFirstLoad[curTab] = false;
		}
		
		
		Button[] blogTabBtn = new Button[4];
		// Marks the current tab in yellow and the others in white.
		for (int i = 0; i < 4; i++) {
			blogTabBtn[i] = (Button) findViewById(
					getIdentifier("BlogTabBtn" + (i+1), "id"));
			if (i == curTab){
				blogTabBtn[i].setTextColor(Color.YELLOW);
			}
			else{
				blogTabBtn[i].setTextColor(Color.WHITE);
			}
		}
		
		// listView is used without a null check from here on, so initUI must have found
		// R.id.BlogBody.
		if (showSlider)
			listView.setFastScrollEnabled(true);
		else
			listView.setFastScrollEnabled(false);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
	}
	
	@SuppressWarnings({ "unchecked"})
	protected void generateAdapter(boolean getMore) {
		// listData is rebuilt from scratch on every call. getMore only widens the id selection,
		// and the old list is emptied before being replaced.
		super.generateAdapter(getMore);
		//generate adapter here
		showSlider = MyPreference.getDisplaySlider(mCtx);
		
		if(listData!=null)
			listData.clear();
		listData = new ArrayList< HashMap<String, ?> >();
		DbConnector dbReader = DbConnector.getConnector(mCtx);
		// The SingleAccount is built with empty strings only to read the profile's id and
		// screenName. The id picks the per-user database.
		SingleAccount sinAcc = new SingleAccount(DataHolder.account.getMyProfile(), 
				"", "", "", "");
		UserDbConnector userDbReader = UserDbConnector.getUserConnector(mCtx, sinAcc.id);
		String title = sinAcc.screenName;
		if (curTab == 0) {
			// A chosen group is kept only if the database returns a group with the same id.
			// Otherwise chosenGroupId falls back to 0, so tab 0 shows the full timeline with the
			// screen-name title.
			if (chosenGroupId != 0) {
				UserGroup ug = userDbReader.getUserGroup(chosenGroupId);
				if(ug != null && ug.getGid() == chosenGroupId)
					title = "分组：" + ug.getGname();
				else
					chosenGroupId = 0;
			}
		}
		
		// Sends the title to the host as message 21. mHandler is not null-checked here, unlike in
		// refreshPage.
		Message msg = new Message();
		msg.what = 21;
		msg.obj = title;
		mHandler.sendMessage(msg);
		
		// The domain string is placed straight after "_id in ", so it must be a parenthesised id
		// list.
		String domain; 
		if (curTab == 0 && chosenGroupId > 0)
			domain = userDbReader.getGroupStatusSelection(chosenGroupId);
		else
			domain = userDbReader.getStatusSelection(curTab, getMore,
				lastId[curTab]);
		
		// Takes the last id in the list. For "(105, 104, 103)", lastIdPos points at the final
		// comma and the substring " 103" trims to 103. For "(7)" there is no comma, so
		// substring(1, 2) gives 7. A domain of two characters or fewer, or text that does not
		// parse, leaves lastIdNum at 0.
		int lastIdPos = domain.lastIndexOf(',');
		if (lastIdPos < 0)
			lastIdPos = 0;
		long lastIdNum = 0;
		if ( domain.length() > 2 ) {
			try {
				String numText = domain.substring(lastIdPos+1, domain.length()-1).trim();
				lastIdNum = Long.parseLong(numText);
			} catch (NumberFormatException e) {}
		}
	
		// Highest _id comes first, so the last row in listData holds the smallest id loaded.
		Cursor cursor = dbReader.queryStatus("_id in " + domain, null, null, null, "_id DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
	    	HashMap<String, Object> line = new HashMap<String, Object>();
	    	StatusTable.setHashMapFromCursor(cursor, line);
	    	listData.add(line);
	    	cursor.moveToNext();
	    }
		cursor.close();
		userDbReader.close();
		dbReader.close();
		// Both adapter types get the same data and row layout. Only the fast-scroll variant
		// differs, matching the showSlider flag read above.
		if (showSlider)
			adapter = new FastScrollBlogListAdapter(mCtx, listData,	R.id.BlogLine, null, null, null, curTab);
		else
			adapter = new BlogListAdapter(mCtx, listData,	R.id.BlogLine, null, null, null, curTab);
		
		// Paging state is not tracked for group views. Otherwise lastId becomes the smallest
		// loaded id, capped at the selection's last id when that is positive and smaller. For
		// example, a last row id of 120 with lastIdNum 103 stores 103, and an empty list stores 0.
		if (!(curTab == 0 && chosenGroupId > 0)) {
			if (listData.size() > 0) {
				lastId[curTab] = (Long) listData.get(listData.size()-1).get("id"); 
				if (lastId[curTab] > lastIdNum && lastIdNum > 0)
					lastId[curTab] = lastIdNum;
			}
			else
				lastId[curTab] = 0;
		}
		
	}
	
	/**
	 * Asks the user database whether statuses older than lastId[curTab] exist for the current tab.
	 * A connector is opened and closed on each call.
	 */
	public boolean hasMoreInDb(){
		SingleAccount sinAcc = new SingleAccount(DataHolder.account.getMyProfile(), 
				"", "", "", "");
		UserDbConnector userDbReader = UserDbConnector.getUserConnector(mCtx, sinAcc.id);
		boolean ret = userDbReader.hasMoreStatusInDb(curTab, lastId[curTab]);
		userDbReader.close();
		return ret;
	}
	
	/**
	 * On tabs other than 1, the first tap on a truncated post only expands its text or its retweet
	 * text. The detail view opens only when nothing was expanded, so a truncated post needs two
	 * taps to open.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long arg3) {
		boolean changed = false;
		EmotionTextView content = (EmotionTextView) view.findViewById(R.id.Content); 
		EmotionTextView reContent = (EmotionTextView) view.findViewById(R.id.RetweetContent);
		if (curTab != 1) {
			if (content.isEllipsed()) {
				content.setMaxLine(-1);
				changed = true;
			}
			if (view.findViewById(R.id.RetweetFrame).getVisibility() == View.VISIBLE &&
					reContent.isEllipsed()) {
				reContent.setMaxLine(-1);
				changed = true;
			}
		}
		
		if (changed == false) {
			long statusId = (Long)((BlogListAdapter)adapter).getDataMap(pos).get("id");
			DataHolder.viewBlogDetail(mCtx, statusId);
		} else {
			((BlogListAdapter) adapter).setLastClickedPos(pos);
		}
		// The read marker is hidden whether the tap expanded text or opened the detail.
		ImageView imgRead = (ImageView) view.findViewById(R.id.ReadSign);
		imgRead.setVisibility(View.INVISIBLE);
	}

	/**
	 * On Long Click
	 */
	public boolean onItemLongClick(AdapterView<?> adapterView, View parent, int pos, long arg3) {
		HashMap<String, ?> data = ((BlogListAdapter) adapter).getDataMap(pos);
		
		// Returning true with no dialog consumes the long press when the position has no data.
		if (data == null)
			return true;
		
		ListImageLoader imgLoader = ((BlogListAdapter)adapter).getImgLoader();
		String thumbnail = "";
		String bMiddle = "";
		String orignal = "";
		
		long blog_id = (Long) data.get("id");
		
		
		boolean isRetweet = false;
		DbConnector dbReader = DbConnector.getConnector(mCtx);
		// Columns are read by position: 1 as the retweet id, 3 as the author id, and 8 to 10 as
		// the three image URLs. If no row matches, all stay empty or zero and only the favourite
		// option is offered.
		Cursor cursor = dbReader.queryStatus("_id = ?", new String[]{""+blog_id}, null, null, null);
		int userId = 0;
		long retId = 0;
		if (cursor.moveToFirst()) {
			if (cursor.getLong(1) > 0)
				isRetweet = true;
			thumbnail = cursor.getString(8);
			bMiddle = cursor.getString(9);
			orignal = cursor.getString(10);
			userId = cursor.getInt(3);
			retId = cursor.getLong(1);
		}
		cursor.close();
		dbReader.close();
		
		final ImageView mediaView = (ImageView) parent.findViewById(R.id.Media);
		final ImageView picView;
		// For a retweet, the forced image reload targets the retweet's media view, and otherwise
		// the post's own media view.
		long retwitter_id = (Long)data.get("retweet_id");
		if(retwitter_id > 0)
			picView = (ImageView) parent.findViewById(R.id.RetweetMedia);
		else
			picView = mediaView;
		
		// optionList maps dialog rows to option codes, and each code indexes
		// R.array.blog_long_click_text. For example, someone else's retweet with a picture on tab
		// 0 yields [ADD_FAVOUR, VIEW_RETWEET, VIEW_IMG, REFRESH_IMG], so tapping row 2 runs
		// VIEW_IMG.
		ArrayList<Integer> optionList = new ArrayList<Integer>();
		
		final long Retw_id =retId;

		
		// option indices into R.array.blog_long_click_text
		if (curTab == 3)
			optionList.add(BlogListAdapter.LONG_CLICK_REMOVE_FAVOUR); //remove favourite
		else 
			optionList.add(BlogListAdapter.LONG_CLICK_ADD_FAVOUR); //add favourite
		
		if (isRetweet)
			optionList.add(BlogListAdapter.LONG_CLICK_VIEW_RETWEET); //check retweeted detail
		
		if (thumbnail != null && thumbnail.length() > 0){
			optionList.add(BlogListAdapter.LONG_CLICK_VIEW_IMG); //view original image
			optionList.add(BlogListAdapter.LONG_CLICK_REFRESH_IMG); //load image directly
		}
		// Delete is offered only for the user's own posts and never on the favourites tab.
		if (curTab != 3 && DataHolder.account != null && 
				DataHolder.account.getMyProfile()!=null && 
				userId == DataHolder.account.getMyProfile().getId())
			optionList.add(BlogListAdapter.LONG_CLICK_DEL_STATUS); //delete blog
		
		String[] optionString = new String[optionList.size()];
		String[] optionAll = mCtx.getResources().getStringArray(R.array.blog_long_click_text);
		
		for (int i = 0; i < optionList.size(); i++) {
			optionString[i] = optionAll[optionList.get(i)];
		}
		
		final String thumbnailUrl = thumbnail;
		final String bMiddleUrl = bMiddle;
		final String orignalUrl = orignal;
		DialogInterface.OnClickListener optionClickListener = 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int which) {
				switch (optionList.get(which)) {
				case BlogListAdapter.LONG_CLICK_ADD_FAVOUR: //add favourite
					// The shared OperationHandler in DataHolder is created on first use and then
					// reused by every favourite and delete action here.
					if(DataHolder.handleOper==null )
						DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
					DataHolder.account.addToFavourite(mCtx.getApplicationContext(), blog_id,
							DataHolder.handleOper, OperationHandler.ADD_FAVOURITE);
					break;
				case BlogListAdapter.LONG_CLICK_REMOVE_FAVOUR: //remove favourite
					if(DataHolder.handleOper==null )
						DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
					DataHolder.account.deleteFavourite(mCtx.getApplicationContext(), blog_id,
							DataHolder.handleOper, OperationHandler.DEL_FAVOURITE);
					break;
				case BlogListAdapter.LONG_CLICK_VIEW_RETWEET: //check retweeted detail
					DataHolder.viewBlogDetail(mCtx, Retw_id);
					break;
				case BlogListAdapter.LONG_CLICK_VIEW_IMG: //view original image
					String[] url_list;
					// A preference decides whether the original-size URL is passed to the picture
					// viewer along with the thumbnail and middle URLs.
					if (MyPreference.getDisplayOrigInView(mCtx.getApplicationContext()))
						url_list = new String[] { thumbnailUrl, bMiddleUrl, orignalUrl };
					else
						url_list = new String[] { thumbnailUrl, bMiddleUrl };
					Intent in = new Intent(mCtx.getApplicationContext(), OriginalPic.class);
					in.putExtra("extra_orignal_pic_url_list", url_list);
					mCtx.startActivity(in);
					break;
				case BlogListAdapter.LONG_CLICK_REFRESH_IMG:{ //load image directly
					int defaultR = R.drawable.default_pic;
					// A forced download of the thumbnail. When it finishes, the callback searches
					// from the list, or the root view if the list is not found, for views tagged
					// with the URL. It sets the image on each one and clears its tag, and the loop
					// ends once no view carries that tag.
					Drawable d = imgLoader.loadDrawable(mCtx, thumbnailUrl, new ListImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {

							View parent = picView.getRootView().findViewWithTag("listview");
							if (parent == null)
								parent = picView.getRootView();
							if (imageDrawable != null){
								while (true) {
									ImageView img = ((ImageView) parent
											.findViewWithTag(imageUrl));
									if (img == null)
										break;
									img.setImageDrawable(imageDrawable);
									img.setTag("");
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							
						}
					}, ListImageLoader.FORCEDOWNLOAD);
					// A drawable returned at once is shown directly. Otherwise the default picture
					// is shown and the view is tagged with the URL, so the callback above can find
					// it later.
					if (d == null) {
						picView.setImageResource(defaultR);
						picView.setTag(thumbnailUrl);
					}
					else {
						picView.setImageDrawable(d);
						picView.setTag("");
					}
					break;
					}
				case BlogListAdapter.LONG_CLICK_DEL_STATUS: //delete blog
					// Deletion needs a second confirmation. Only the positive button sends the
					// delete request.
					AlertDialog delDialog = new AlertDialog.Builder(mCtx).
						setNegativeButton(R.string.cancel_lbl,null).
						setTitle(R.string.if_del_twitter).
						setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton){
								if (whichButton == DialogInterface.BUTTON_POSITIVE) {
									if(DataHolder.handleOper==null )
										DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
									DataHolder.account.deleteStatus(mCtx.getApplicationContext(),
											blog_id, DataHolder.handleOper, OperationHandler.DEL_STATUS);
								}
							}
							   
						}).create();
					delDialog.show();
					break;
				}
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(mCtx)
			.setItems(optionString, optionClickListener)
			.create();
		dialog.show();
		
		return true;
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ShowAll:
			// Clearing the group and switching to tab 0 rebuilds the full friends timeline.
			chosenGroupId = 0;
			onSwitch(0);
			break;
		case R.id.ChooseGroup:{
			if (DataHolder.account != null) 
			{
				UserDbConnector userDbHelper = UserDbConnector.getUserConnector(mCtx.getApplicationContext(), DataHolder.account.getMyId());
				// Group names are the map keys. The list shows them in the map's iteration order,
				// and the tapped index maps back through the same groups array to the group id.
				final HashMap<String, Long> groupMap = userDbHelper.getAllGroups();
				userDbHelper.close();
				final String[] groups = new String[groupMap.size()];
				groupMap.keySet().toArray(groups);
					
			    new AlertDialog.Builder(mCtx)
			    .setTitle(R.string.choose_group)
			    .setPositiveButton(R.string.create_new_group, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		final EditText gname = new EditText(mCtx.getApplicationContext());
			    		AlertDialog.Builder builder =
			    			new AlertDialog.Builder(mCtx)
			    		.setTitle(R.string.enter_group_name)
			    		.setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				String  GroupName = gname.getText().toString();
			    				if(GroupName.length()>0  && DataHolder.account != null)
			    				{
			    					UserDbConnector userDbHelper = UserDbConnector.getUserConnector(mCtx.getApplicationContext(), DataHolder.account.getMyId());
			    					// A gid greater than 0 is treated as a successful insert. The
			    					// new group becomes the chosen group, and message 31 hands its
			    					// id to the host. An empty name or a failed insert shows the
			    					// invalid-name toast instead.
			    					long gid = userDbHelper.insertGroup(GroupName);
			    					userDbHelper.close();
			    					if(gid > 0)
			    					{
			    						chosenGroupId = gid;
			    						dialog.dismiss();
			    						// go to edit group
			    						Message msg = new Message();
			    						msg.what = 31;
										msg.obj = gid;
										mHandler.sendMessage(msg);
			    					}
			    					else
			    						Toast.makeText(mCtx.getApplicationContext(), R.string.invalid_group_name, Toast.LENGTH_SHORT).show();
			    				}
			    				else
			    					Toast.makeText(mCtx.getApplicationContext(), R.string.invalid_group_name, Toast.LENGTH_SHORT).show();
			    			}
			    		})
			    		.setNegativeButton(R.string.cancel_lbl, null);
			    		builder.setView(gname);
			    		Dialog crdialog = builder.create();
						crdialog.show();
			    	}
			    })
			    .setNeutralButton(R.string.all_following, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						chosenGroupId = 0;
						onSwitch(0);
					}
				})
			    .setNegativeButton(R.string.cancel_lbl, null)
			    .setItems(groups, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		if (groupMap.containsKey(groups[which])) {
			    			chosenGroupId = groupMap.get(groups[which]).longValue();
			    			onSwitch(0);
			    		}
			    	}
			    })
			    .show();
			}
			break;
		}
		case R.id.ManageGroup:
			// Sends message 31 with the current group id, which is 0 when no group is chosen.
			Message msg = new Message();
			msg.what = 31;
			msg.obj = chosenGroupId;
			mHandler.sendMessage(msg);
			break;
		case R.id.BlogTabBtn1:
			// Tapping the active tab scrolls its list to the top instead of switching. The same
			// pattern applies to the other three tabs.
			if (curTab != 0)
				onSwitch(0);
			else
				listView.setSelectionFromTop(0, 0);
			break;
		case R.id.BlogTabBtn2:
			if (1 != curTab)
				onSwitch(1);
			else
				listView.setSelectionFromTop(0, 0);
			break;
		case R.id.BlogTabBtn3:
			if (2 != curTab)
				onSwitch(2);
			else
				listView.setSelectionFromTop(0, 0);
			break;
		case R.id.BlogTabBtn4:
			if (3 != curTab)
				onSwitch(3);
			else
				listView.setSelectionFromTop(0, 0);
			break;
		case R.id.LoadingFrame:
			fetchData(FRESH_MORE);
			break;
		}
	}
	
	
	/**
	 * Returns false so the button's click listener still fires after the pressed background is
	 * shown and reset.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		View parent = (View) v.getParent();
		switch(event.getAction()) {
		case  MotionEvent.ACTION_DOWN:
			parent.setBackgroundResource(R.drawable.bottom_tab2_bg_pressed);
			break;
		case  MotionEvent.ACTION_UP:
		case  MotionEvent.ACTION_CANCEL:
			parent.setBackgroundResource(R.drawable.bottom_tab2_bg);
			break;
		}
		return false;
	}
	
	/**
	 * No validation happens here. generateAdapter resets an id whose group cannot be found.
	 */
	public void setChosenGroupId(long gid) 
	{
		chosenGroupId = gid;
	}
	
	public long getChosenGroupId()
	{
		return chosenGroupId;
	}
}
