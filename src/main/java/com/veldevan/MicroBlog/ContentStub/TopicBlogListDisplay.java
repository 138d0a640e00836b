/*
 * Shows the statuses found for a searched topic, with a button that adds the topic to the user's
 * own list. The topic arrives through the constructor or changeRootView, and fetchData asks
 * DataHolder.account to load the first or the next page through fetchHandler. generateAdapter
 * rebuilds the list from the local database, newest _id first. refreshPage then attaches the
 * adapter and decides whether the add button shows. A tap expands truncated text or opens the
 * status, and a long press offers a menu of actions built for that status.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.StatusTable;
import com.veldevan.MicroBlog.EmotionTextView;
import com.veldevan.MicroBlog.ImageLoader.ListImageLoader;
import com.veldevan.MicroBlog.ListViewAdapter.BlogListAdapter;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.OriginalPic;
import com.veldevan.MicroBlog.R;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicBlogListDisplay extends ListDisplay{
	public final static String WRONG_TOPIC = "wrong_topic";
	
	/**
	 * Stays "" when no topic is given; fetchData returns false and the add button is hidden while
	 * it is empty.
	 */
	String searchTopic = "";
	
	public TopicBlogListDisplay(Context Ctx, LinearLayout root,Handler optHandler, String searchStr) {
		super(Ctx, root,optHandler, 1,0);
		if (searchStr!=null && searchStr.length()>0){
			searchTopic = searchStr;
		}
		
		setLayoutResource(R.layout.topicblogtab);
		// The current tab starts with no further pages expected.
		hasMore[curTab] = false;
	}
	
	public void onDestroy(){
		super.onDestroy();
	}

	protected void initUI() {
		listView = (ListView)findViewById(R.id.BlogBody);        
        listView.setSelector(R.color.VoidColor);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);        
        listView.setDrawSelectorOnTop(false);
        listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
        LinearLayout loadingLine = new LinearLayout(mCtx.getApplicationContext());
        View.inflate(mCtx.getApplicationContext(), R.layout.loadingline, loadingLine);
        listView.addFooterView(loadingLine, null, true);
        loadingLine.findViewById(R.id.LoadingFrame).setOnClickListener(this);
        
        
        Button AddToMyList  = (Button)findViewById(R.id.AddToMyList);
		AddToMyList.setOnClickListener(this);
		// The button text takes the name colour from MyPreference.
		AddToMyList.setTextColor(MyPreference.getNameColor(mCtx.getApplicationContext()));
	}
	
	public void changeRootView(Context Ctx, ViewGroup root,Handler optHandler, String searchStr) {
		super.changeRootView(Ctx, root, optHandler);

		if (searchStr!=null && searchStr.length()>0){
			// A new topic forces a first load with no further pages expected yet, while the same
			// topic only rewinds offset and clears idOfFirstBlogInView.
			if (!searchTopic.equals(searchStr)){
				isFirstLoad[curTab] = true;
				hasMore[curTab] = false;
			}else{
				offset[curTab] = 0;
				idOfFirstBlogInView[curTab] = -1l;
			}
			searchTopic = searchStr;
		}else{
			searchTopic = "";
		}
	}
	
	/**
	 * Returns true whenever super.fetchData does, without sending a request of its own.
	 */
	public boolean fetchData(int mode){
		if (searchTopic == null || searchTopic.length()==0){
			return false;
		}
		if (super.fetchData(mode)){
			return true;
		}
		// FRESH_NEW reloads the results from the start and FRESH_MORE appends more; only tab 0 issues a
		// request, and other values of either still return true.
		if (mode == FRESH_NEW){
			if (curTab == 0){
				DataHolder.account.freshSearchTopicStatus(mCtx.getApplicationContext(), fetchHandler, timeBatch, searchTopic);
			}
		}else if (mode ==  FRESH_MORE){
			if (curTab == 0){
				DataHolder.account.freshMoreSearchTopicStatus(mCtx.getApplicationContext(), fetchHandler, timeBatch, searchTopic);
			}
		}
		return true;
	}

	
	protected void refreshPage() {
		super.refreshPage();
		listView.setAdapter(adapter);
		
		Button AddToMyList  = (Button)findViewById(R.id.AddToMyList);
		// The add button shows only for a non-empty topic the account is not already interested
		// in.
		if (searchTopic == null || searchTopic.length()<=0){
			AddToMyList.setVisibility(View.GONE);
		}else{
			if (DataHolder.account.isInterestedIn(searchTopic, mCtx)){
				AddToMyList.setVisibility(View.GONE);
			}else{
				AddToMyList.setVisibility(View.VISIBLE);
			}
		}
		
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	protected void generateAdapter(boolean refresh) {
		super.generateAdapter(refresh);
		
		if (listData != null){
			listData.clear();
		}
		listData = new ArrayList<HashMap<String, ?>>();
		
		DbConnector dbReader = DbConnector.getConnector(mCtx);
		String domain = dbReader.getSearchStatusSelection(searchTopic);
		
		Cursor cursor = dbReader.queryStatus("_id in "+domain, null, null, null, "_id DESC");
		HashMap<String, Object> line; 
		// Each cursor row becomes one status map, in _id DESC order.
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			line = new HashMap<String, Object>();
			StatusTable.setHashMapFromCursor(cursor, line);
			listData.add(line);
		}
		cursor.close();
		dbReader.close();
		
		adapter = new BlogListAdapter(mCtx, listData, R.id.BlogLine, null, null, null,BlogListAdapter.MODE_USERS);    	
	}
	
	public void onItemClick(AdapterView<?> arg0, View v, int pos,
			long arg3) {
		EmotionTextView content = (EmotionTextView)v.findViewById(R.id.Content);
		EmotionTextView reContent = (EmotionTextView)v.findViewById(R.id.RetweetContent);

		boolean changed = false;
		// A truncated main text gets setMaxLine(-1). The retweet text counts only while
		// RetweetFrame is visible.
		if (content.isEllipsed()){
			content.setMaxLine(-1);
			changed = true;
		}
		if (v.findViewById(R.id.RetweetFrame).getVisibility() == View.VISIBLE
			&& reContent.isEllipsed()){
			reContent.setMaxLine(-1);
			changed = true;
		}
		// The detail view opens only when nothing was expanded, so a truncated status needs one
		// tap to expand and a second to open it. The read sign is hidden in both cases.
		if (!changed){
			long statusId = (Long)((BlogListAdapter)adapter).getDataMap(pos).get("id");
			DataHolder.viewBlogDetail(mCtx, statusId);
		}else{
			((BlogListAdapter)adapter).setLastClickedPos(pos);
		}
		ImageView ReadSign = (ImageView)v.findViewById(R.id.ReadSign);
		ReadSign.setVisibility(ImageView.INVISIBLE);
	}

	public boolean onItemLongClick(AdapterView<?> arg0, View parent, int pos,
			long arg3) {
		HashMap<String,?> data = ((BlogListAdapter)adapter).getDataMap(pos);
		
		if (data!=null){		
			
			final ListImageLoader imgLoader = ((BlogListAdapter)adapter).getImgLoader();
			
			String thumbnail, bMiddle, orignal;
			thumbnail = bMiddle = orignal="";
			
			final long blog_id = (Long)data.get("id");
			
			DbConnector dbReader = DbConnector.getConnector(mCtx);
			// Columns are read by position: 1 is the retweet id, 3 the author id, and 8 to 10 the
			// picture URLs. The status table's column order must match these indexes.
			Cursor cursor = dbReader.queryStatus("_id = ?", new String[]{blog_id+""}, null, null, null);
			boolean isRetweet = false;
			int userId = 0;
			long retId = 0;
			if (cursor.moveToFirst()){
				if (cursor.getLong(1)>0){
					isRetweet = true;
				}
				thumbnail = cursor.getString(8);
				bMiddle = cursor.getString(9);
				orignal = cursor.getString(10);
				userId = cursor.getInt(3);
				retId = cursor.getLong(1);
			}
			cursor.close();
			dbReader.close();
			ImageView media;
			// The image view is chosen from the row map's retweet_id, while isRetweet comes from
			// the database row.
			if ((Long)data.get("retweet_id")>0){
				media = (ImageView)parent.findViewById(R.id.RetweetMedia);
			}else {
				media = (ImageView)parent.findViewById(R.id.Media);
			}
			// Copied into final locals so the dialog and image callbacks can read them.
			final String thumbnailF, bMiddleF, orignalF;
			thumbnailF = thumbnail;
			bMiddleF = bMiddle;
			orignalF = orignal;
			
			final long retweetId = retId;
			final ImageView mediaView = media;
			
			// optionList maps each dialog position to an option code, and each code indexes
			// blog_long_click_text. Example: outside tab 3, for a non-retweet with a thumbnail
			// written by someone else, the list is [ADD_FAVOUR, VIEW_IMG, REFRESH_IMG], so
			// position 1 opens the picture.
			final ArrayList<Integer> optionList = new ArrayList<Integer>();
			// Tab 3 offers removing a favourite instead of adding one, and never offers deletion.
			if (curTab == 3){
				optionList.add(BlogListAdapter.LONG_CLICK_REMOVE_FAVOUR);				//UnFav
			}else{
				optionList.add(BlogListAdapter.LONG_CLICK_ADD_FAVOUR);				//Fav
			}
			if (isRetweet){
				optionList.add(BlogListAdapter.LONG_CLICK_VIEW_RETWEET);				//View retwitter
			}
			if (thumbnailF != null && thumbnailF.length()>0){
				optionList.add(BlogListAdapter.LONG_CLICK_VIEW_IMG);				//View original picture
				optionList.add(BlogListAdapter.LONG_CLICK_REFRESH_IMG);				//View thumb
			}
			// Deletion is offered only when the status author's id equals the signed-in profile's
			// id.
			if (curTab != 3
				&& DataHolder.account!=null && DataHolder.account.getMyProfile()!=null
				&& userId == DataHolder.account.getMyProfile().getId()){
				optionList.add(BlogListAdapter.LONG_CLICK_DEL_STATUS);	//Delete included
			}
			
			String[] optionString = new String[optionList.size()];
			String[] optionAll = mCtx.getResources().getStringArray(R.array.blog_long_click_text);
			for (int i=0;i<optionList.size();i++){
				optionString[i] = optionAll[optionList.get(i)];
			}
			
			DialogInterface.OnClickListener optionClickListener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int option) {
					switch(optionList.get(option)){
						case BlogListAdapter.LONG_CLICK_ADD_FAVOUR:	//Fav
							// The shared OperationHandler in DataHolder is created on first use
							// and then reused by every favourite and delete request.
							if (DataHolder.handleOper == null){
								DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
							}
							DataHolder.account.addToFavourite(mCtx.getApplicationContext(),
									blog_id, DataHolder.handleOper,OperationHandler.ADD_FAVOURITE);
							break;
						case BlogListAdapter.LONG_CLICK_REMOVE_FAVOUR://UnFav
							if (DataHolder.handleOper == null){
								DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
							}
							DataHolder.account.deleteFavourite(mCtx.getApplicationContext(),
									blog_id, DataHolder.handleOper, OperationHandler.DEL_FAVOURITE);
							break;
						case BlogListAdapter.LONG_CLICK_VIEW_RETWEET://View retwitter
							DataHolder.viewBlogDetail(mCtx, retweetId);
							break;
						case BlogListAdapter.LONG_CLICK_VIEW_IMG://View original
							final String[] url_list;
							// The full-size URL is passed to OriginalPic only when the preference
							// allows showing originals.
							if (MyPreference.getDisplayOrigInView(mCtx.getApplicationContext())){
								url_list = new String []{thumbnailF,bMiddleF,orignalF};
							}else{
								url_list = new String []{thumbnailF,bMiddleF};
							}
							
							Intent in = new Intent(mCtx.getApplicationContext(),OriginalPic.class);
							in.putExtra("extra_orignal_pic_url_list", url_list);
							mCtx.startActivity(in);
							break;
						case BlogListAdapter.LONG_CLICK_REFRESH_IMG://View thumb
							int defaultR = R.drawable.default_pic;
							
							// The thumbnail is downloaded again with FORCEDOWNLOAD.
							Drawable d = imgLoader.loadDrawable(mCtx, thumbnailF, new ListImageLoader.ImageCallback(){
								public void imageLoaded(Drawable imageDrawable, String imageUrl) {
									// The search for target images starts from the view tagged
									// "listview", or from the root view if none has that tag.
									View parent = mediaView.getRootView().findViewWithTag("listview");
									if (parent == null){
										parent = mediaView.getRootView();
									}
									if (imageDrawable!=null){
										ImageView img;
										// Every image view still tagged with the URL gets the
										// drawable. Its tag is then cleared so the next search
										// moves on and the loop ends.
										while ((img = (ImageView)parent.findViewWithTag(imageUrl)) != null){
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
							},ListImageLoader.FORCEDOWNLOAD);
							// If no drawable comes back at once, the view shows the default
							// picture and is tagged with the URL so the callback can find it. A
							// drawable that returns at once is set directly, and the tag is
							// cleared.
							if (d==null){
								mediaView.setImageResource(defaultR);
								mediaView.setTag(thumbnailF);
							}else{
								mediaView.setImageDrawable(d);
								mediaView.setTag("");
							}	
							break;								
						case BlogListAdapter.LONG_CLICK_DEL_STATUS:{//Delete
							AlertDialog delDialog =  new AlertDialog.Builder(mCtx)
						        .setNegativeButton( R.string.cancel_lbl, null)
						        .setTitle(R.string.if_del_twitter)				       
						        .setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						                // Only the positive button deletes; the negative button
						                // has no listener.
						                switch (whichButton){
						                case DialogInterface.BUTTON_POSITIVE:
											if (DataHolder.handleOper == null){
												DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
											}
											DataHolder.account.deleteStatus(mCtx.getApplicationContext(),
													blog_id, DataHolder.handleOper, OperationHandler.DEL_STATUS);
						                }
						            }
						        }) 
						        .create();
							delDialog.show();
							break;
						}
					}
			}};
			AlertDialog dialog = new AlertDialog.Builder(mCtx).setItems(optionString, optionClickListener).create();
			dialog.show();
			
		}
		// Always returns true, even when no row data exists, so the long press is consumed.
		return true;
	}

	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.LoadingFrame:
			fetchData(FRESH_MORE);
			break;
		case R.id.AddToMyList:
			// The topic is added to the account's list and an analytics event is logged. A toast
			// confirms it, and the button hides.
			if (searchTopic != null && searchTopic.length()>0){
				DataHolder.account.addTopicToMyList(searchTopic, mCtx);
				MobclickAgent.onEvent(mCtx, "Topic", "add");
				Toast.makeText(mCtx.getApplicationContext(), R.string.add_topic_success, Toast.LENGTH_SHORT).show();
				v.setVisibility(View.GONE);
			}
			break;
		}
	}		
}
