/*
 * Abstract base for a tabbed list screen. It keeps one slot per tab in parallel arrays (scroll
 * offset, id of the top row, more-data flag, first-load flag, cursor), and curTab indexes them. On
 * a tab switch or a load of more rows, it saves the current position with keepListPosition, calls
 * the generateAdapter hook, and lets refreshPage attach the view, update the loading row and maybe
 * start a first fetch. It then restores the position by searching listData for the saved id.
 * fetchData and handleFetchError start and stop the bottom loading animation.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.veldevan.MicroBlog.BouncyListView;
import com.veldevan.MicroBlog.Communication.ListFetchDataHandler;
import com.veldevan.MicroBlog.ListViewAdapter.DataListAdapter;
import com.veldevan.MicroBlog.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Being abstract, it leaves the item-click, long-click and touch callbacks it declares to
 * subclasses.
 */
abstract public class ListDisplay extends ContentDisplay implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener{

	/**
	 * These are the only modes fetchData and handleFetchError act on; any other value does
	 * nothing, and fetchData returns false.
	 */
	public static final int FRESH_NEW = 1;
	public static final int FRESH_MORE = 2;

	/**
	 * Every row map must hold a Long under this key, because the position lookups cast and unbox
	 * it.
	 */
	public static final String ID_IN_HASHMAP = "id";
	/**
	 * handleFetchError compares the exception message with this value to mark the current tab as
	 * having nothing more to load.
	 */
	public static final String NO_NEW_DATA = "no_new_data";

	// Adapter of the data array
	DataListAdapter<?> adapter;
	// listData data array (the actual data)
	ArrayList<HashMap<String, ?>> listData;
	// listView, is the view of the list
	ListView listView;
	// These variables save the state of current view's position (top item and its offset)
	// so that we can reset the list view back
	int[] offset = null;
	/**
	 * A value of -1 means no saved top row, so restoring starts at row 0.
	 */
	long[] idOfFirstBlogInView = null;
	/**
	 * Starts true for each tab and drives whether the bottom loading row is shown.
	 */
	boolean[] hasMore = null;
	/**
	 * Lets refreshPage trigger the automatic first fetch at most once per tab until clearCursor
	 * resets it.
	 */
	boolean[] isFirstLoad = null;
	long[] lastId = null;
	int curTab = 0;
	/**
	 * Always at least 1, since the constructor replaces zero or negative counts.
	 */
	final int tabCount;
	// animation for "Loading..." at the bottom
	protected AnimationDrawable freshIcon;
	// Time stamp of fresh task
	protected int timeBatch = 0;
	// Handler to handle fetching data info
	ListFetchDataHandler fetchHandler;

	public int getCurTab() {
		return curTab;
	}

	public int getTimeBatch() {
		return timeBatch;
	}

	/**
	 * For example, tabCount 0 with startTab 2 gives one tab, and curTab stays 0 because 2 is out
	 * of range.
	 */
	public ListDisplay(Context activity, ViewGroup rootView, Handler handler, int tabCount, int startTab) {
		super(activity, rootView, handler);
		RelativeLayout tab = new RelativeLayout(activity.getApplicationContext());
		View.inflate(activity.getApplicationContext(),R.layout.bouncy_toast, tab);
		fetchHandler = new ListFetchDataHandler(this);
		if (tabCount > 0){
			this.tabCount = tabCount;
		}else{
			this.tabCount = 1;
		}

		offset = new int[this.tabCount];
		idOfFirstBlogInView = new long[this.tabCount];
		hasMore = new boolean[this.tabCount];
		isFirstLoad = new boolean [this.tabCount];
		lastId = new long [this.tabCount];
		for (int i=0; i<this.tabCount; i++){
			offset[i] = 0;
			idOfFirstBlogInView[i] = -1;
			hasMore[i] = true;
			isFirstLoad[i] = true;
			lastId[i] = 0;
		}
		if (startTab >= 0 && startTab < this.tabCount){
			curTab = startTab; 
		}
	}

	public void changeRootView(Context activity, ViewGroup rootView, Handler handler){
		super.changeRootView(activity, rootView, handler);
		fetchHandler = new ListFetchDataHandler(this);
	}

	/**
	 * Stops the animation and detaches its callback before the data and handler are released.
	 */
	public void onDestroy(){

		if (freshIcon != null){
			freshIcon.stop();
			freshIcon.setCallback(null);
		}

		destroyData();

		fetchHandler.clear();
		fetchHandler = null;

		super.onDestroy();
	}

	public void destroyData(){
		// The position is saved before adapter, listView and listData are nulled, because
		// keepListPosition reads them.
		timeBatch ++;
		keepListPosition();

		if (adapter != null){
			adapter.clear();
			adapter = null;
		}

		if (listView != null){
			listView.setOnItemClickListener(null);
			listView.setOnItemLongClickListener(null);
		}
		listView = null;
		if (listData != null){
			HashMap<String, ?> cur;
			for (int i=0;i<listData.size();i++){
				cur = listData.get(i);
				if (cur != null){
					cur.clear();
				}
			}
			listData.clear();	
		}

		listData = null;
	}

	protected void keepListPosition(){
		if ( listView != null ){
			// An empty view stores top-of-list, offset 0.
			if (listView.getChildCount() == 0){
				offset[curTab] = 0;
				idOfFirstBlogInView[curTab] = -1;
			}else{
				int topIdx = listView.getFirstVisiblePosition();
				if (listData != null && listData.size() > topIdx){
					// Row 0 is saved as -1 so a restore starts at the top, but its pixel offset is
					// still kept.
					if (topIdx == 0){
						idOfFirstBlogInView[curTab] = -1;
					}else{
						idOfFirstBlogInView[curTab] = (Long)(listData.get(topIdx).get(ID_IN_HASHMAP) ); 
					}
					// The first child's top is the pixel offset of the first visible row, usually
					// zero or negative when it is partly scrolled off.
					offset[curTab] = listView.getChildAt(0).getTop(); 
				}else{
					offset[curTab] = 0;
					idOfFirstBlogInView[curTab] = -1;
				}
			}
		}
	}

	/**
	 * A negative id, or an id not found in listData, selects row 0 with offset 0. It needs
	 * listData and listView to be set.
	 */
	public void setTopId(long id) {
		int topIdx = 0;
		if (id >= 0){
			long lId;
			for (int i=0;i<listData.size();i++){
				lId = (Long)(listData.get(i).get(ID_IN_HASHMAP));
				if (lId == id){
					topIdx = i;
					break;
				}
			}
		}
		listView.setSelectionFromTop(topIdx, 0);
	}

	public void onSwitch(int index){
		if(index>=0 && index <tabCount){
			// The position is saved only when leaving a different tab; re-selecting the same tab
			// keeps its stored position.
			if (curTab != index){
				keepListPosition();
				curTab = index;
			}

			generateAdapter(false);
			refreshPage();

			int topIdx = 0;
			// For example, if saved id 42 sits at index 5, the list opens at row 5 with its saved
			// offset. If no row matches, the offset is reset to 0 and row 0 is shown.
			if (idOfFirstBlogInView[curTab] >= 0){
				long lId;
				for (int i=0;i<listData.size();i++){
					lId = (Long)(listData.get(i).get(ID_IN_HASHMAP));
					if (lId == idOfFirstBlogInView[curTab]){
						topIdx = i;
						break;
					}else if (i == listData.size() - 1){
						// saved top entry not found, drop the offset
						offset[curTab] = 0;
					}
				}
			}
			listView.setSelectionFromTop(topIdx,offset[curTab]);
		}
	}

	public void getFreshMore(){
		// Saves the position first, because generateAdapter(true) rebuilds the data and the top
		// row is then found again by id.
		keepListPosition();

		generateAdapter(true);
		refreshPage();

		int topIdx = 0;
		long lId;
		for (int i=0;i<listData.size();i++){
			lId = (Long)(listData.get(i).get(ID_IN_HASHMAP));
			if (lId == idOfFirstBlogInView[curTab]){
				topIdx = i;
				break;
			}else if (i == listData.size() - 1){
				// saved top entry not found, drop the offset
				offset[curTab] = 0;
			}
		}

		listView.setSelectionFromTop(topIdx, offset[curTab]);
	}

	public void getFreshNew(){
		// A new-data refresh always jumps to the very top, with no saved position.
		generateAdapter(false);
		refreshPage();
		listView.setSelectionFromTop(0, 0);
	}

	public void moveTop(){
		if (listView!=null) 
			listView.setSelectionFromTop(0, 0);
	}

	public void moveUp(){
		if (listView!=null){
			int idx=listView.getFirstVisiblePosition();
			if (idx - 1 >=0){
				listView.setSelectionFromTop(idx-1, 0);
			}
		}
	}

	public void moveDown(){ 	
		if (listView!=null){
			int idx=listView.getFirstVisiblePosition();
			// The last index is never selected: with 10 rows, a first visible row of 7 moves to 8,
			// but 8 does not move.
			if (idx + 1 <listView.getCount()-1){
				listView.setSelectionFromTop(idx+1, 0);
			}
		}
	}

	protected void refreshPage(){
		// After switching tab, remove possibly existing bounce toast
		if (listView == null){
			// initUI is expected to create listView; every later step still checks for null.
			initUI();
		}
		if (listView != null && listView.getClass() == BouncyListView.class){
			BouncyListView bouncy = (BouncyListView)listView;
			// Pulling the bouncy list triggers a new-data fetch.
			bouncy.setOnBounceListener(new BouncyListView.OnBounceListener() {
				public void onBounce(AdapterView<?> parent, int sourceLocation) {
					fetchData(FRESH_NEW);
				}
			});
		}

		if (mHandler != null){
			// Message 3 with arg1 0 is the same message handleFetchError sends for FRESH_NEW;
			// fetchData sends arg1 1.
			Message msg = new Message();
			msg.what = 3;
			msg.arg1 = 0;
			mHandler.sendMessage(msg);
		}

		if (freshIcon != null){
			freshIcon.stop();
		}
		if (listView != null){
			ImageView freshSign = (ImageView) listView.findViewById(R.id.FreshingSign);
			if (freshSign != null){
				// Clears any running loading image and re-enables the row that fetchData disabled.
				freshSign.setImageResource(R.drawable.void_color);
				((ViewGroup)(freshSign.getParent())).setEnabled(true);
			}
		}


		boolean needFresh = false;
		// An automatic fetch happens only for an empty list on the tab's first load.
		if (listData != null && listData.size() == 0 
				&& listView != null && isFirstLoad[curTab]){
			needFresh = true;
		}

		if (listView != null){
			View LoadingLine = listView.findViewById(R.id.LoadingFrame);
			if (LoadingLine != null){
				// The loading row is hidden while the first fetch is pending or once the tab has
				// no more data.
				if (hasMore[curTab] && ! needFresh){
					LoadingLine.setVisibility(View.VISIBLE);
				}else{
					LoadingLine.setVisibility(View.GONE);
				}
			}
			listView.setTag("listview");
		}

		if (needFresh){
			fetchData(FRESH_NEW);
			// Cleared after the fetch so later empty results do not fetch again.
			isFirstLoad[curTab] = false;
		}
	}

	public boolean hasMoreInDb(){
		// Returning false here sends every FRESH_MORE request to the animation branch of fetchData
		// unless a subclass overrides this.
		return false;
	}

	//For sub class to check if need to fetch data from cloud
	public boolean fetchData(int mode){
		if (mode == FRESH_NEW){
			if (mHandler != null){
				Message msg = new Message();
				msg.what = 3;
				msg.arg1 = 1;
				mHandler.sendMessage(msg);
			}

		}else if (mode == FRESH_MORE){	
			if (hasMoreInDb()){
				getFreshMore();
				return true;
			}else{
				// turn on fetch animation
				if (freshIcon != null){
					freshIcon.stop();
				}

				if (listView != null){
					ImageView freshSign = (ImageView) listView.findViewById(R.id.FreshingSign);
					if (freshSign != null){
						// The parent row stays disabled until refreshPage or handleFetchError
						// re-enables it.
						freshSign.setImageResource(R.anim.loading_anim);
						freshIcon = (AnimationDrawable) freshSign.getDrawable();
						freshIcon.start();
						((ViewGroup)(freshSign.getParent())).setEnabled(false);
					}
				}
				return false;
			}
		}
		return false;
	}

	// This is callback function, when a fetch task has errors
	public void handleFetchError(int flag, Exception errEx){
		// FRESH_NEW errors only send message 3 with arg1 0; FRESH_MORE errors reset the loading
		// row and image.
		if (flag == FRESH_NEW){	
			// hide fresh animation
			if (mHandler != null){
				Message msg = new Message();
				msg.what = 3;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}
		}else if (flag == FRESH_MORE){	
			// hide fresh animation
			if (freshIcon != null){
				freshIcon.stop();
			}

			// The constant is the receiver, so a null exception message simply does not match.
			if (NO_NEW_DATA.equals(errEx.getMessage())){
				hasMore[curTab] = false;
				if (listView != null){
					View LoadingLine = listView.findViewById(R.id.LoadingFrame);
					if (LoadingLine != null){
						LoadingLine.setVisibility(View.GONE);
					}
				}
			}

			if (listView != null){
				ImageView freshSign = (ImageView) listView.findViewById(R.id.FreshingSign);
				if (freshSign != null){
					freshSign.setImageResource(R.drawable.void_color);
					((ViewGroup)(freshSign.getParent())).setEnabled(true);
				}
			}
		}	
	}

	// generate new data array, for sub class only
	protected void generateAdapter(boolean getMore){
		// Subclasses rebuild adapter and listData here, and the base bump of timeBatch happens on
		// each rebuild.
		timeBatch ++;
	}

	public void clearCursor(){
		// Resets the cursor and first-load flag on every tab, so each tab fetches again when next
		// shown.
		if (lastId == null)
			lastId = new long[tabCount];
		for (int i=0;i<lastId.length;i++){
			lastId[i] = 0;
			// for the next account each tab is shown for the first time again
			isFirstLoad[i] = true;
		}
	}


}
