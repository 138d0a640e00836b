/*
 * Lists the statuses written by a single author, whose id is held in userId, by reading them from
 * the local status database with the largest _id first. fetchData asks the account to download
 * newer or older statuses for that author, and the footer row under the list requests older ones.
 * A tap expands truncated text and then opens the status detail. A long press builds an option
 * menu from the row's database record: favourites, the retweeted status, images, and deleting the
 * user's own status.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.StatusTable;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.EmotionTextView;
import com.veldevan.MicroBlog.ImageLoader.ListImageLoader;
import com.veldevan.MicroBlog.ListViewAdapter.BlogListAdapter;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.OriginalPic;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.service.SingleAccount;

import java.util.ArrayList;
import java.util.HashMap;

public class UserBlogListDisplay extends ListDisplay {

	/**
	 * Author id used both for the database filter and for the network requests. onDestroy resets
	 * it to 0, and changeRootView replaces it.
	 */
	private int userId;
	
	public UserBlogListDisplay(Context ctx, LinearLayout root,
			Handler handler, int userToShow){
		super(ctx, root, handler, 1, 0);
		userId = userToShow;
		setLayoutResource(R.layout.userblogtab);
	}
	
	public int getUserid(){ return userId; }
	
	public void onDestroy(){
		super.onDestroy();
		userId = 0;
	}
	
	protected void initUI(){
		listView = (ListView) findViewById(R.id.BlogBody);
		listView.setSelector(R.color.VoidColor);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setDrawSelectorOnTop(false);
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		// The footer is inflated into a new LinearLayout, and its LoadingFrame gets this class as
		// click listener, which leads to onClick below.
		LinearLayout loadingLine = new LinearLayout(mCtx.getApplicationContext());
		View.inflate(mCtx.getApplicationContext(), R.layout.loadingline, loadingLine);
		// The loading row is an unselectable footer, and tapping it requests the next page
		// (fetchData(FRESH_MORE)).
		listView.addFooterView(loadingLine,null,false);
		loadingLine.findViewById(R.id.LoadingFrame).setOnClickListener(this);
	}
	
	/**
	 * Lets the same display be reused under a new root view for a different author.
	 */
	public void changeRootView(Context ctx, ViewGroup root, Handler handler, int userToShow){
		super.changeRootView(ctx, root, handler);
		userId = userToShow;
	}
	
	/**
	 * Returns false only when there is no account. If super.fetchData reports the request handled,
	 * no network call is made. Otherwise only tab 0 asks for newer (FRESH_NEW) or older
	 * (FRESH_MORE) statuses from userId, with results sent to fetchHandler. The method returns
	 * true either way.
	 */
	public boolean fetchData(int request){
		boolean result = false;
		if(DataHolder.account == null)return result;
		if(super.fetchData(request))return true;
		if(request == FRESH_NEW){
			if(curTab == 0){
				DataHolder.account.freshStatusesFromFriend(mCtx.getApplicationContext(), 
						getUserid(),fetchHandler, timeBatch);
			}
		}else if(request == FRESH_MORE){
			if(curTab == 0){
				DataHolder.account.freshMoreStatusesFromFriend(mCtx.getApplicationContext(), 
						getUserid(),fetchHandler, timeBatch);
			}
		}
		return true;
	}
	
	protected void refreshPage(){
		super.refreshPage();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}
	
	protected void generateAdapter(boolean getMore){
		super.generateAdapter(getMore);
		if(listData != null) listData.clear();
		listData = new ArrayList<>();
		DbConnector dbReader = DbConnector.getConnector(mCtx);
		
		SingleAccount sinAcc = new SingleAccount(DataHolder.account.getMyProfile(), "", "", "", "");
		UserDbConnector userDbReader = UserDbConnector.getUserConnector(mCtx, sinAcc);
		// Selects every stored status whose author_id equals userId, newest _id first.
		Cursor cursor = dbReader.queryStatus("author_id= ?", 
				new String[]{String.valueOf(userId)}, null, null, "_id DESC");
		// On an empty cursor isAfterLast is already true, so the loop adds no rows.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			HashMap<String,Object> line = new HashMap<String,Object>();
			StatusTable.setHashMapFromCursor(cursor, line);
			listData.add(line);
			cursor.moveToNext();
		}
		cursor.close();
		userDbReader.close();
		dbReader.close();
		adapter = new BlogListAdapter(mCtx, listData, R.id.BlogLine, null, 
				null, null, BlogListAdapter.MODE_USERS);
		// Stores the id of the last row, which has the smallest _id in this ordering. With no rows
		// it stores 0.
		if(listData.size() > 0){
			lastId[curTab] = (Long)listData.get(listData.size()-1).get("id");
		}else lastId[curTab] = 0L;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// No touch handling here, and returning false leaves the events to the default listeners.
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos,
			long id) {
		EmotionTextView content = (EmotionTextView)view.findViewById(R.id.Content);
		EmotionTextView reContent = (EmotionTextView)view.findViewById(R.id.RetweetContent);
		boolean changed = false;
		// When the main text or the visible retweet text is ellipsized, the first tap expands it
		// with maxLine -1. Only a tap that expands nothing opens the status detail for the row's
		// id.
		if(content.isEllipsed()){
			content.setMaxLine(-1);
			changed = true;
		}
		if(view.findViewById(R.id.RetweetFrame).getVisibility() == View.VISIBLE){
			if(reContent.isEllipsed()){
				reContent.setMaxLine(-1);
				changed = true;
			}
		}
		if(!changed){
			long statusId = (Long) ((BlogListAdapter)adapter).getDataMap(pos).get("id");
			DataHolder.viewBlogDetail(mCtx, statusId);
		}else{
			((BlogListAdapter)adapter).setLastClickedPos(pos);
		}
		
		// The read marker is hidden in both cases.
		view.findViewById(R.id.ReadSign).setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View parent,
			int pos, long id) {
		final HashMap<String,?> data = ((BlogListAdapter)adapter).getDataMap(pos);
		if(data != null){
			final ListImageLoader imgLoader = ((BlogListAdapter)adapter).getImgLoader();
			String thumbnailTmp = "", bMiddleTmp = "", orignalTmp = "";
			// Looks up the full record by _id. Columns are read by position: column 1 is the
			// retweet id (above 0 means it is a retweet), columns 8 to 10 are the image URLs, and
			// column 3 is the author id. When no row is found, the URLs stay "", userId stays 0
			// and retweetId is 0.
			final long blog_id = (Long) data.get("id");
			long retId;
			
			DbConnector dbReader = DbConnector.getConnector(mCtx);
			Cursor cursor = dbReader.queryStatus("_id = ?", 
					new String[]{String.valueOf(blog_id)}, null, null, null);
			boolean isRetweet = false;
			int userId = 0;
			if(cursor.moveToFirst()){
				if(cursor.getLong(1)>0)isRetweet = true;
				thumbnailTmp = cursor.getString(8);
				bMiddleTmp = cursor.getString(9);
				orignalTmp = cursor.getString(10);
				userId = cursor.getInt(3);
				retId = cursor.getLong(1);
			}else{
				retId = 0;
			}
			cursor.close();
			dbReader.close();
			
			ImageView media;
			// The image view is picked from the row map's retweet_id, so a retweet's image is
			// taken from RetweetMedia.
			if((Long)data.get("retweet_id")>0){
				media = (ImageView)parent.findViewById(R.id.RetweetMedia);
			}else{
				media = (ImageView)parent.findViewById(R.id.Media);
			}
			
			final String thumbnail = thumbnailTmp;
			final String bMiddle = bMiddleTmp;
			final String orignal = orignalTmp;
			final long retweetId = retId;
			final ImageView view = media;
			// entries are indices into R.array.blog_long_click_text
			final ArrayList<Integer> optionList = new ArrayList<Integer>();
			// Tab 3 offers removal from favourites, and every other tab offers adding to
			// favourites.
			if(curTab == 3){
				optionList.add(BlogListAdapter.LONG_CLICK_REMOVE_FAVOUR);
			}else{
				optionList.add(BlogListAdapter.LONG_CLICK_ADD_FAVOUR);
			}

			if(isRetweet)optionList.add(BlogListAdapter.LONG_CLICK_VIEW_RETWEET);
			// The image options appear only when a thumbnail URL exists. The delete option appears
			// only when the status's author id equals the logged-in profile's id.
			if(thumbnail!=null && thumbnail.length()>0){
				optionList.add(BlogListAdapter.LONG_CLICK_VIEW_IMG);
				optionList.add(BlogListAdapter.LONG_CLICK_REFRESH_IMG);
			}
			if(curTab !=3 && DataHolder.account!=null 
				&& DataHolder.account.getMyProfile()!=null 
				&& userId == DataHolder.account.getMyProfile().getId()){
				optionList.add(BlogListAdapter.LONG_CLICK_DEL_STATUS);
			}
			
			String[] optionString = new String[optionList.size()];
			String[] optionAll = mCtx.getResources().getStringArray(R.array.blog_long_click_text);
			// optionList holds indices into the string array. For example, [ADD_FAVOUR, VIEW_IMG]
			// shows those two labels, and which = 1 maps back to VIEW_IMG through
			// optionList.get(1).
			for(int i=0;i<optionList.size();i++)optionString[i]=optionAll[optionList.get(i)];
			DialogInterface.OnClickListener optionClickListener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialogInterface, int which) {
					switch(optionList.get(which)){
						case BlogListAdapter.LONG_CLICK_ADD_FAVOUR:
							// The shared OperationHandler is created on first use and then reused
							// by later favourite and delete operations.
							if(DataHolder.handleOper == null){
								DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
							}
							DataHolder.account.addToFavourite(mCtx.getApplicationContext(), blog_id, 
									DataHolder.handleOper ,
									OperationHandler.ADD_FAVOURITE);
							break;
						case BlogListAdapter.LONG_CLICK_REMOVE_FAVOUR:
							if(DataHolder.handleOper == null){
								DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
							}
							DataHolder.account.deleteFavourite(mCtx.getApplicationContext(), blog_id, 
									DataHolder.handleOper ,
									OperationHandler.DEL_FAVOURITE);
							break;
						case BlogListAdapter.LONG_CLICK_VIEW_RETWEET:
							DataHolder.viewBlogDetail(mCtx, retweetId);
							break;
						case BlogListAdapter.LONG_CLICK_VIEW_IMG:
							String[] url_list;
							// The original-size URL is passed only when the display-original
							// preference is set. Otherwise only the thumbnail and medium URLs are
							// passed.
							if(MyPreference.getDisplayOrigInView(mCtx.getApplicationContext())){
								url_list = 
									new String[]{thumbnail,bMiddle,orignal};
							}else{
								url_list = 
									new String[]{thumbnail,bMiddle};
							}
							Intent in = new Intent (mCtx.getApplicationContext(),OriginalPic.class);
							in.putExtra("extra_orignal_pic_url_list",url_list);
							mCtx.startActivity(in);
							break;
						case BlogListAdapter.LONG_CLICK_REFRESH_IMG:
							int defaultR=R.drawable.default_pic;
							// FORCEDOWNLOAD requests the image anew. If no drawable comes back at
							// once, the placeholder is shown and the view is tagged with the
							// thumbnail URL so the callback can find it. If a drawable comes back,
							// the tag is cleared.
							Drawable d = imgLoader.loadDrawable(mCtx, thumbnail, 
								new ListImageLoader.ImageCallback(){
									public void imageLoaded(Drawable imageDrawable, String imageUrl) {
									  View parent = view.getRootView().findViewWithTag("listview");
									  if(parent == null) parent = view.getRootView();
									  if (imageDrawable != null) {
										// Each matching view gets the image, and its tag is then
										// cleared so the next findViewWithTag moves on to another
										// view. The loop ends when no view carries the URL any
										// more.
										while(true){
										  ImageView img = (ImageView)parent.
														  findViewWithTag(imageUrl);
										  if(img == null)return;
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
							if(d == null){
								view.setImageResource(defaultR);
								view.setTag(thumbnail);
							}else{
								view.setImageDrawable(d);
								view.setTag("");
							}
							break;
						case BlogListAdapter.LONG_CLICK_DEL_STATUS:
							AlertDialog delDialog = new AlertDialog.Builder(mCtx)
							.setNegativeButton(R.string.cancel_lbl,null)
							.setTitle(R.string.if_del_twitter)
							.setPositiveButton(R.string.yes_lbl,
									new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog,
												int whichButton) 
										{
											// The status is deleted only after a second
											// confirmation, and only through the positive button.
											if(whichButton == DialogInterface.BUTTON_POSITIVE){
												if(DataHolder.handleOper == null){
													DataHolder.handleOper = 
														new OperationHandler(mCtx.getApplicationContext());
												}
												DataHolder.account.deleteStatus(mCtx.getApplicationContext(), 
													blog_id, DataHolder.handleOper ,
													OperationHandler.DEL_STATUS);
											}
										}
									})
							.create();
							delDialog.show();
							break;
						default:break;
					}
				}
			};
			AlertDialog dialog = new AlertDialog.Builder(mCtx)
				.setItems(optionString, optionClickListener)
				.create();
			dialog.show();
		}
		// The long press is always consumed, even when the adapter has no data for the position.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// A tap on the footer's loading frame asks for the next, older page.
		case R.id.LoadingFrame:
			fetchData(FRESH_MORE);
			break;
		default:
			break;
		}
	}

}
