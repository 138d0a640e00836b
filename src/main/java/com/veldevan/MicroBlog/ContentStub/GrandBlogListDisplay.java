/*
 * Shows a list of hot statuses read from the local database. fetchData, after the parent declines,
 * asks the logged-in account, or a temporary account when none exists, to refresh public statuses
 * through fetchHandler. generateAdapter rebuilds listData from status rows chosen by
 * dbReader.getGrandSelection and picks a logged-in or logged-out adapter by connection state, and
 * refreshPage attaches that adapter and enables item clicks only in the connected case. A tap
 * opens the status detail; a long press builds a per-row option menu from the cached row and runs
 * the chosen favourite, retweet, image or delete action.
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
import com.veldevan.MicroBlog.ImageLoader.ListImageLoader;
import com.veldevan.MicroBlog.ListViewAdapter.BlogListAdapter;
import com.veldevan.MicroBlog.ListViewAdapter.UnloginBlogListAdapter;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.OriginalPic;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.service.TwitterAccount;
import com.veldevan.MicroBlog.twitter.User;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * hot blogs
 *
 */

public class GrandBlogListDisplay extends ListDisplay 
{
	/**
	 * Created only when fetching without a logged-in account, and kept so that account outlives
	 * the fetch until onDestroy clears it.
	 */
	TwitterAccount tmpAcc=null;
    private User user;
	
	/**
	 * 
	 * @param ctx,mContext of the caller
	 * @param root,root view to draw into
	 * @param handler,handler passed to the parent display
	 */
	public GrandBlogListDisplay(Context ctx,LinearLayout root,Handler handler)
	{
		super(ctx,root,handler,1,0);
		setLayoutResource(R.layout.grandblogtab);
	}
	
	/**
	 * The hot list belongs to no single user, so this is 0 while user is unset, as it is after
	 * onDestroy.
	 */
	public int getUserid()
	{
		return user == null ? 0 : user.getId();
	}
	
	public void onDestroy()
	{
		super.onDestroy();
        user = null;
        tmpAcc = null;
	}
    
    /**
     * Only configures the list: no selector colour, no choice mode and a transparent cache hint;
     * the adapter is attached later in refreshPage.
     */
    protected void initUI()
    {
    	listView = (ListView)findViewById(R.id.BlogBody);
    	listView.setSelector(R.color.VoidColor);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setDrawSelectorOnTop(false);
        listView.setCacheColorHint(Color.argb(0, 0, 0,0 ));
    }
    
    public void changeRootView(Context ctx,ViewGroup root,Handler handler)
    {
    	super.changeRootView(ctx, root, handler);
    }
    
	public boolean fetchData(int mode)
	{
		// Only fetches here when the parent did not; FRESH_NEW on tab 0 gets public statuses. Always
		// returns true, whatever happened.
		boolean isFetch=super.fetchData(mode);
		// When the parent already fetched, nothing here runs; other modes or tabs fetch nothing
		// here.
		if(!isFetch)
		{
			if(mode==FRESH_NEW && curTab==0)
			{
				//fetch public statuses, with a temporary account when not logged in
				if(DataHolder.account!=null)
				{
					DataHolder.account.freshFreeLookStatus(mCtx.getApplicationContext(),fetchHandler,timeBatch);
				}
				else
				{
					// The temporary account is logged in with tmpLogin before it is asked for
					// statuses.
					tmpAcc = new TwitterAccount("tmpUser","aaa",null);
					tmpAcc.tmpLogin();
					tmpAcc.freshFreeLookStatus(mCtx.getApplicationContext(),fetchHandler,timeBatch);
				}
			}
		}
		return true;
	}

	
	 @Override
	    protected void refreshPage()
	    {
	    	super.refreshPage();
	    	listView.setAdapter(adapter);
	    	// Click listeners are attached only when the account is connected, which matches the
	    	// BlogListAdapter chosen in generateAdapter; the long-click handler casts the adapter
	    	// to BlogListAdapter and uses DataHolder.account, so both need this case.
	    	if(DataHolder.account!=null && DataHolder.account.isConnected())
	    	{
	    		listView.setOnItemClickListener(this);
	    		listView.setOnItemLongClickListener(this);
	    	}
	    	else
	    	{
	    		listView.setOnItemClickListener(null);
		        listView.setOnItemLongClickListener(null);
	    	}

	    }
	 
	 protected void generateAdapter(boolean isFullGen)
	 {
		super.generateAdapter(isFullGen);
		
		if(listData!=null)
		{
	    	// The old list is emptied before being replaced, so any adapter still holding it sees
	    	// no rows.
	    	listData.clear();
	    }
		
		listData=new ArrayList<HashMap<String, ?>>();						//Dispose initial listData

		DbConnector dbReader = DbConnector.getConnector(mCtx);
		// The returned string is spliced directly after "_id in " as the selection, so it must be
		// a complete parenthesised id list; rows come back newest id first.
		String domain = dbReader.getGrandSelection(20);
		Cursor cursor = dbReader.queryStatus("_id in "+domain,null, null, null, "_id DESC");
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop adds
		// nothing and listData stays empty.
		cursor.moveToFirst();	
		
		while (!cursor.isAfterLast()) 
		{
			HashMap<String, Object> line = new HashMap<String, Object>();
			StatusTable.setHashMapFromCursor(cursor, line);	
			listData.add(line);
			
			cursor.moveToNext();
		}
		cursor.close();
		dbReader.close();
	
		if(DataHolder.account != null && DataHolder.account.isConnected())
		{
			adapter = new BlogListAdapter(mCtx, listData, R.id.BlogLine,null,null,null,BlogListAdapter.MODE_USERS);
		}
		else
		{
			adapter = new UnloginBlogListAdapter(mCtx, listData, R.id.BlogLine,null,null,null,BlogListAdapter.MODE_USERS);
		}
	 }
	

    public void onClick(View v)
    {
    }
    
    @Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The row map stores the status id under "id" as a Long; the cast assumes the connected
		// adapter, which is the only case where this listener is set.
		long statusId = (Long)((BlogListAdapter) adapter).getDataMap(position).get("id");
		DataHolder.viewBlogDetail(mCtx,statusId);
		//so that it won't show READ_SIGN any more
		view.findViewById(R.id.ReadSign).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, final View p, int pos,
			long arg3) {
		// Row data is re-read from the status table by id because the map lacks the image URLs:
		// column 1 is the retweeted status id (above 0 means retweet), 3 the author id, and 8 to
		// 10 the thumbnail, middle and original image URLs.
		HashMap<String, ?> data = ((BlogListAdapter)adapter).getDataMap(pos);
		if(data!=null) {
			final ListImageLoader imgLoader = ((BlogListAdapter)adapter).getImgLoader();
			String thumbnailTmp = "";
			String bMiddleTmp = "";
			String orignalTmp = "";
			final long blog_id = (Long)data.get("id");
			long ret_status_id = 0;
			boolean isRetweet = false;
			int userId=0;
			DbConnector dbReader = DbConnector.getConnector(mCtx);
			Cursor cursor = dbReader.queryStatus("_id = ?",new String[] { blog_id+"" },null, null, null);
			if (cursor.moveToFirst()) {
				if (cursor.getLong(1) > 0) {
					isRetweet = true;
				}
				thumbnailTmp = cursor
						.getString(8);
				bMiddleTmp = cursor
						.getString(9);
				orignalTmp = cursor
						.getString(10);
				userId = cursor.getInt(3);
				ret_status_id = cursor.getLong(1);
			}
			
			cursor.close();
			dbReader.close();
			
			ImageView media;
			// Retweets show their image in the RetweetMedia view, others in Media; this view is
			// the one the refresh option updates.
			if ((Long)data.get("retweet_id") > 0) {
				media = (ImageView) p.findViewById(R.id.RetweetMedia);
			} else {
				media = (ImageView) p.findViewById(R.id.Media);
			}

			final long retweetId = ret_status_id;
			final String thumbnail = thumbnailTmp;
			final String bMiddle = bMiddleTmp;
			final String orignal = orignalTmp;
			final ImageView view = media;
			
			// optionList holds indexes into the blog_long_click_text array, and the dialog
			// position maps back through it; e.g. a non-retweet with a thumbnail on tab 0 gives
			// ADD_FAVOUR, VIEW_IMG, REFRESH_IMG, so tapping position 1 runs VIEW_IMG.
			final ArrayList<Integer> optionList = new ArrayList<Integer>();
			if (curTab == 3) {
				optionList.add(BlogListAdapter.LONG_CLICK_REMOVE_FAVOUR); // delete from favor
			} else {
				optionList.add(BlogListAdapter.LONG_CLICK_ADD_FAVOUR); // save to favor
			}
			if (isRetweet) {
				optionList.add(BlogListAdapter.LONG_CLICK_VIEW_RETWEET); // view retweeted status
			}
			if (thumbnail != null && thumbnail.length() > 0) {
				optionList.add(BlogListAdapter.LONG_CLICK_VIEW_IMG); // view original pic
				optionList.add(BlogListAdapter.LONG_CLICK_REFRESH_IMG); // load thumbnail in place
			}
			// Delete is offered only outside tab 3 and only when the row's author id equals the
			// logged-in profile id.
			if(curTab!=3 && DataHolder.account!=null && DataHolder.account.getMyProfile()!=null && userId==DataHolder.account.getMyProfile().getId())
			{
				optionList.add(BlogListAdapter.LONG_CLICK_DEL_STATUS);	//delete from server
			}
			
			String[] optionString = new String[optionList.size()];
			String[] optionAll = mCtx.getResources().getStringArray(R.array.blog_long_click_text);
			for (int i = 0; i < optionList.size(); i++) {
				optionString[i] = optionAll[optionList.get(i)];
			}
			
			DialogInterface.OnClickListener optionClickListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface,
						int which) {
					switch (optionList.get(which).intValue()) {
					case BlogListAdapter.LONG_CLICK_ADD_FAVOUR: // save to favor
						// The shared OperationHandler is created on first use and then reused by
						// every later operation that reports through it.
						if (DataHolder.handleOper == null) {
							DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
						}
						
						DataHolder.account.addToFavourite(mCtx.getApplicationContext(),blog_id, DataHolder.handleOper, OperationHandler.ADD_FAVOURITE);
						break;
					case BlogListAdapter.LONG_CLICK_REMOVE_FAVOUR: // delete from favor
						if (DataHolder.handleOper == null) {
							DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
						}

						DataHolder.account.deleteFavourite(mCtx.getApplicationContext(),blog_id, DataHolder.handleOper, OperationHandler.DEL_FAVOURITE);
						break;
					case BlogListAdapter.LONG_CLICK_VIEW_RETWEET: // view retweeted status
						DataHolder.viewBlogDetail(mCtx, retweetId);
						break;
					case BlogListAdapter.LONG_CLICK_VIEW_IMG: // view original pic
						String[] url_list;

						// The original-size URL is passed to the viewer only when the preference
						// allows; otherwise the list holds just thumbnail and middle.
						if (MyPreference.getDisplayOrigInView(mCtx.getApplicationContext())) {
							url_list = new String[] { thumbnail, bMiddle,
									orignal };
						} else {
							url_list = new String[] { thumbnail, bMiddle };
						}
						Intent in = new Intent(mCtx.getApplicationContext(),
								OriginalPic.class);
						in.putExtra("extra_orignal_pic_url_list",
								url_list);
						mCtx.startActivity(in);
						break;
					case BlogListAdapter.LONG_CLICK_REFRESH_IMG: // load the thumbnail into the list item
					{
						int defaultR = R.drawable.default_pic;
						// FORCEDOWNLOAD asks the loader to fetch again; a non-null return is an
						// image available at once, and a null return means the callback will
						// deliver it later.
						Drawable d = imgLoader.loadDrawable(mCtx,
								thumbnail, new ListImageLoader.ImageCallback() {
									public void imageLoaded(
											Drawable imageDrawable,
											String imageUrl) {
										View parent = view.getRootView()
												.findViewWithTag(
														"listview");
										if (parent == null) {
											parent = view.getRootView();
										}
										if (imageDrawable != null) {
											// Every ImageView tagged with the URL gets the
											// drawable and its tag is reset to "", so
											// findViewWithTag stops matching it and the loop ends
											// once no tagged view remains.
											while (true) {
												ImageView img = (ImageView) parent
														.findViewWithTag(imageUrl);
												if (img == null) {
													break;
												} else {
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
									}
								}, ListImageLoader.FORCEDOWNLOAD);

						if (d == null) {
							// The default picture is shown and the view is tagged with the
							// thumbnail URL so the callback can find it when the download
							// finishes.
							view.setImageResource(defaultR);
							view.setTag(thumbnail);
						} else {
							view.setImageDrawable(d);
							view.setTag("");
						}
					}
					break;
					
					case BlogListAdapter.LONG_CLICK_DEL_STATUS:		//delete status from server
					{
		            // A second confirmation dialog comes before the delete; only the positive
		            // button has a listener that sends the delete request.
		            final AlertDialog delDialog = new AlertDialog.Builder(mCtx)
		            .setNegativeButton(R.string.cancel_lbl, null)
		            .setTitle(R.string.if_del_twitter)
		            .setPositiveButton(R.string.yes_lbl,new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int whichButton){
		                	switch(whichButton)
		                	{
		                		case DialogInterface.BUTTON_NEGATIVE: 
		                			break;
		                		case DialogInterface.BUTTON_POSITIVE: 
		    						//send command to delete status from server
        							if(DataHolder.handleOper == null)
        								DataHolder.handleOper = new OperationHandler(mCtx.getApplicationContext());
        							
        							DataHolder.account.deleteStatus(mCtx.getApplicationContext(),blog_id,DataHolder.handleOper,OperationHandler.DEL_STATUS);
		                			break;
		                	}
		                }
		            }).create();
		            delDialog.show();
					}
					break;		
					}
				}
			};
			AlertDialog dialog = new AlertDialog.Builder(mCtx)
					.setItems(optionString, optionClickListener).create();
			
			dialog.show();		
		}
		// Always returns true, so the long press is consumed and no normal click follows.
		return true;
	}
	 
}
