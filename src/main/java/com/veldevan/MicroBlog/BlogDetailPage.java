/*
 * Shows one stored status in detail. onCreate and onNewIntent take the status id from the intent,
 * refreshPage reads that row from the local database and fills the author, time, text, retweet,
 * picture, location and avatar views, and freshCountBtn turns the reply and forward counts into
 * button labels and a comment drawer. Fresh counts come back asynchronously as COUNT_UPDATED on
 * freshingHandler, which also receives picture bitmaps, loading-spinner state and cache warnings.
 * initUI must run before refreshPage, because refreshPage writes into the view fields that initUI
 * binds. The drawer builds its PageDisplay lazily and fetches the first page only on its first
 * opening, and the exchange banner is shown only while the status has no comments.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.veldevan.MicroBlog.ContentStub.PageDisplay;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.ImageLoader.LayerImageLoader;
import com.veldevan.MicroBlog.ImageLoader.ListImageLoader;
import com.veldevan.MicroBlog.service.TwitterService;
import com.solsalio.Controller.ExchangeDataRequestListener;
import com.solsalio.Controller.ExchangeDataService;
import com.solsalio.View.ExchangeViewManager;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * onClick serves the avatar, GPS, forward, reply and favourite views. refreshPage registers this
 * activity as the click listener on each of them.
 */
public class BlogDetailPage extends Activity implements View.OnClickListener {
	/**
	 * True while the comment drawer is open. The drawer listeners set it, and refreshPage reads it
	 * to choose the SwitchReply label.
	 */
	boolean replyVisible = false;
	/**
	 * Becomes true once the first comment page has been requested after the drawer's first
	 * opening. It is reset when a different status arrives, so the new status loads its own
	 * comments.
	 */
	boolean replyLoaded = false;

	TextView SwitchReply;
	/**
	 * Exists only while the status has at least one reply. freshCountBtn creates it, and it is
	 * destroyed when the count drops to zero, when a new status arrives, or in onStop when the
	 * activity is finishing.
	 */
	PageDisplay CommentsDisplay;
	/**
	 * Created once and kept across initUI calls. Each rebuilt layout gets the same container
	 * reattached to its new commentsFrame.
	 */
	RelativeLayout CommentsList;
	SlidingDrawer Handle;
	protected AnimationDrawable freshIcon;
	protected ImageView LoadingIcon;
	TextView Composer, PubTime;
	EmotionTextView Content;
    
    public static final String ACTION_VIEW_BLOG = "com.veldevan.microblog.action.viewblog";
    public static final String EXTRA_STATUS_ID = "com.veldevan.microblog.extra_status_data";
    static public final String MSG_BUNDLE_STATUS_ID = "msg.bundle.status.id";
    
	/**
	 * A value of 0 means no status. refreshPage returns at once, the options menu stays empty, and
	 * the forward and reply buttons do nothing.
	 */
	long statusToShow = 0;
	/**
	 * Id of the retweeted status, read from column 1. A value above 0 marks this status as a
	 * retweet, so its picture goes to RetweetMedia instead of Media.
	 */
	long retweetStatus = 0;
	
	ImageView Media, RetweetMedia, Photo;
    EmotionTextView RetweetContent;
    /**
     * Message codes handled by freshingHandler. PageDisplay and the loaders are given the same
     * handler and post these codes back to it.
     */
    public static final int COUNT_UPDATED = 3;
	protected static final int REFRESH_DATA = 0;
    protected static final int REFRESH_IMAGE = 1;
	Button Fwd, Reply,Collect;
	private LinearLayout commentsFrame;
	/**
	 * A value of 0 means the comments frame background has not been drawn yet. initUI resets it
	 * after a layout rebuild, so the new frame gets a background sized to its own height.
	 */
	int replyFrameHeight = 0;
    ImageButton GpsView;
	LayerImageLoader imgLoader = null;
	/**
	 * Stops refreshPage from starting a second picture download for the same status when the page
	 * is redrawn. onNewIntent clears it when the status changes.
	 */
	boolean threadStarted = false;
    
    
	//exchange area
	boolean exchangeInitialed=false;
	/**
	 * exchangeRendered records whether the banner view has been added. canShowExchange is true
	 * only while freshCountBtn last saw no replies, and it is checked when the exchange data
	 * arrives.
	 */
	boolean exchangeRendered=false;
	boolean canShowExchange=false;
	private ExchangeViewManager exchangeViewManager;
	
	/**
	 * Options menu item ids. MENU_REFRESH_DATA has the same value as FRESHING_SIGN, but the two
	 * are only compared in different switches: the menu switch and the handler switch.
	 */
	private static final int MENU_REFRESH_IMG = 0;
    protected static final int MENU_SAVE_IMAGE = 1;
    public static final int FRESHING_SIGN=2;
    protected static final int MENU_REFRESH_DATA = 2;
	@Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	// freshingHandler is created here. It must exist before refreshPage and freshStatusCount
    	// hand it to loaders and to the account.
    	initData();
    	initUI();
    	
    	// Defaults to 0 when the extra is missing, which leaves the page empty.
    	statusToShow=getIntent().getLongExtra(EXTRA_STATUS_ID, 0);
    	
    	replyLoaded=false;
    	threadStarted=false;
    	// Shows the cached row at once. The count refresh below may later redraw the buttons and
    	// the drawer.
    	refreshPage();
    	
    	// The account posts COUNT_UPDATED to freshingHandler when the counts are fetched. Without
    	// an account, the page shows only the stored counts.
    	if(DataHolder.account != null)
    		DataHolder.account.freshStatusCount(getApplicationContext(), statusToShow,freshingHandler, COUNT_UPDATED);
    	//this is for external notice data
    	ExchangeDataService.requestDataAsyn(this, new ExchangeDataRequestListener(){

			@Override
			public void dataReceived(int result) {
				// A result of 0 leaves everything unchanged. Otherwise the banner is added
				// immediately only if the current status has no replies. If the replies later drop
				// to zero, freshCountBtn adds the banner itself, because exchangeInitialed is now
				// true.
				if (result == 0) {
                    Log.i("exchange","failed to get request data");
                 } else {
                   exchangeInitialed=true;
                   
                   exchangeViewManager = new ExchangeViewManager();
                   if(canShowExchange)
                   {
                	   exchangeViewManager.addView(BlogDetailPage.this,(ViewGroup) findViewById(R.id.BlogDetailFrame),4);
                	   exchangeRendered=true;
                   }
                 }
			}
    	});
    }
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		Log.d("record","on new intent");
		long newId=intent.getLongExtra(BlogDetailPage.EXTRA_STATUS_ID, 0);
		// Per-status state is reset only for a new non-zero id. Re-delivering the same id just
		// redraws the page, keeping loaded comments and any running download. An id of 0 still
		// replaces statusToShow, so refreshPage returns without drawing and the menus stay empty.
		if((newId!=0)&&(statusToShow!=newId)){
			retweetStatus = 0;
			replyLoaded = false;
			replyVisible=false;
			// Asks the previous status's picture loader to cancel, so that it does not keep
			// working for a status that is no longer shown.
			if (imgLoader != null) {
				imgLoader.cancel();				
			}
			imgLoader = null;
			threadStarted = false;
			// Destroyed so that freshCountBtn builds a new PageDisplay bound to the new status id.
			if (CommentsDisplay != null) {
				CommentsDisplay.onDestroy();
				CommentsDisplay = null;
			}
		}
		statusToShow=newId;
		refreshPage();
		if(DataHolder.account != null)
			DataHolder.account.freshStatusCount(getApplicationContext(), statusToShow,freshingHandler, COUNT_UPDATED);
	}
    /**
     * The layout is rebuilt with setContentView in initUI and then refilled. threadStarted keeps
     * its value, so no new download starts, and refreshPage shows the middle picture only if it is
     * already cached on the SD card.
     */
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	getWindow().setBackgroundDrawable(
    			MyPreference.getThemeBackgroundDrawable(
						getApplicationContext()));
    	initUI();
    	refreshPage();
    }
	@Override
    public void onResume(){
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
    /**
     * Reapplies the theme background every time the page becomes visible, so a theme changed
     * elsewhere shows on return.
     */
    public void onStart(){
    	super.onStart();
    	getWindow().setBackgroundDrawable(
    			MyPreference.getThemeBackgroundDrawable(
						getApplicationContext()));
    }
    public void onPause(){
    	super.onPause();
    	MobclickAgent.onPause(this);
    	
    }
    
	@Override
    public void onStop(){
    	super.onStop();
    	// The cleanup runs only when the activity is finishing. A page that is merely stopped
    	// keeps its listeners and comment display for when it returns.
    	if(isFinishing()){
			//here, the listeners held by the views are cleared
			if (CommentsDisplay != null) {
				CommentsDisplay.onDestroy();
				CommentsDisplay = null;
			}
			
			// Stops the spinner and detaches its callback so the drawable no longer refers back to
			// LoadingIcon.
			if(freshIcon!=null){
    			freshIcon.stop();
    			freshIcon.setCallback(null);
    		}
    		if(findViewById(R.id.BlogFrame)!=null){
    			findViewById(R.id.BlogFrame).setOnLongClickListener(null);
    		}
    		View v=findViewById(R.id.RetweetFrame);
    		if(v!=null){
    			v.setOnLongClickListener(null);
    			v.setOnClickListener(null);
    		}
    		if(Media!=null){
    			Media.setOnClickListener(null);
    			Media.setOnLongClickListener(null);
    		}
    		if(RetweetMedia!=null){
    			RetweetMedia.setOnClickListener(null);
    			RetweetMedia.setOnLongClickListener(null);
    		}
    		if(Fwd!=null)
    			Fwd.setOnClickListener(null);
    		if(Reply!=null)
    			Reply.setOnClickListener(null);
        	if(Collect!=null)
        		Collect.setOnClickListener(null);
        	if(Photo!=null)
        		Photo.setOnClickListener(null);
        	if(findViewById(R.id.BlogFrame)!=null){
        		findViewById(R.id.BlogFrame).setOnClickListener(null);
        		findViewById(R.id.BlogFrame).setOnTouchListener(null);
        	}
        	if(Handle!=null){
        		Handle.setOnDrawerCloseListener(null);
        		Handle.setOnDrawerOpenListener(null);
        	}
				
    		// Tells the account that the detail view is being left.
    		if(DataHolder.account != null)
    			DataHolder.account.onQuitDetailStatus();
    	}
    }
    
	/**
	 * Created in initData on the main thread. The account, the picture loaders, the manual refresh
	 * threads and PageDisplay all post to it, so their results reach the views on that thread.
	 */
	private Handler freshingHandler;
	private void initData() {
		freshingHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// CLEAR_CACHE offers to clear cached pictures, at most once per hour (1000 * 3600 ms
				// since the last warning). It has no break, so it also runs the FRESHING_SIGN
				// branch with the same message.
				case ListImageLoader.CLEAR_CACHE:
					final long last_warning_cache = MyPreference.getLastWarning(getApplicationContext());
					final long now = new Date().getTime();
					if (now - last_warning_cache > (1000 * 3600)) {
			            new AlertDialog.Builder(BlogDetailPage.this)
			            .setTitle(R.string.if_clear_cache)
			            .setMessage(R.string.clear_cache_message)
			            .setPositiveButton(R.string.clear_lbl, new DialogInterface.OnClickListener() {  
			                @Override  
			                public void onClick(DialogInterface dialog, int which) {  
			                	// The clearing is done through TwitterService when the user
			                	// confirms.
			                	TwitterService.deleteOldPic(BlogDetailPage.this, 7);
			                	dialog.dismiss();
			                }  
			            }).setNegativeButton(R.string.cancel_lbl, new DialogInterface.OnClickListener() {  
			                @Override  
			                public void onClick(DialogInterface dialog, int which) {  
			                	dialog.dismiss();
			                }  
			            }).show();		 
			            // The time is saved when the dialog is shown, not when a button is
			            // pressed, so cancelling also suppresses the warning for the next hour.
			            MyPreference.setLastWarning(getApplicationContext(), now);
			        }
				case FRESHING_SIGN:
					// An arg1 above 0 means loading: the spinner animation starts and SwitchReply
					// text becomes fully transparent (colour 0). Zero or below stops the spinner,
					// blanks the icon and restores the name colour.
					int freshing_sign = msg.arg1;
					if (freshing_sign > 0) {
						LoadingIcon.setImageResource(R.anim.loading_anim);
						// The previous animation is stopped before the field points at the new
						// drawable; otherwise it would keep running unreferenced.
						if (freshIcon != null)
							freshIcon.stop();
						freshIcon = (AnimationDrawable) LoadingIcon.getDrawable();
						freshIcon.start();
						if (SwitchReply!=null)
							SwitchReply.setTextColor(Color.alpha(0));
					} else {
						if (freshIcon != null)
							freshIcon.stop();
						LoadingIcon.setImageResource(R.color.VoidColor);
						if (SwitchReply!=null)
							SwitchReply.setTextColor(MyPreference.getNameColor(getApplicationContext()));
					}
					break;
				case REFRESH_IMAGE:
					// A null object means the load failed, so only a toast is shown.
					if (msg.obj == null) {
						Toast.makeText(getApplicationContext(), "网络异常，请稍后重试 ",
								Toast.LENGTH_SHORT).show();
					} else {
						Bitmap bmp;
						// Loaders may send either a decoded Bitmap or a file path. If decodeFile
						// returns null, the picture is left unchanged.
						if (msg.obj instanceof Bitmap) {
							bmp = (Bitmap) msg.obj;
						} else {
							bmp = BitmapFactory
									.decodeFile((String) msg.obj);
						}
						if (bmp != null) {
							// Chooses the target view the same way refreshPage does, so the bitmap
							// lands in RetweetMedia for a retweet and in Media otherwise.
							if (retweetStatus > 0) {
								int frameW = ((View)RetweetMedia.getParent()).getWidth();
							
								// The parent is 0 wide before its first layout. In that case the
								// screen width minus a fixed margin is used.
								if(frameW == 0)
			    	        	{
			    	        		DisplayMetrics dm = new DisplayMetrics();
			    					getWindowManager().getDefaultDisplay().getMetrics(dm);
			    					int screenWidth = dm.widthPixels;
			    	        		frameW = screenWidth -40;
			    	        	}
								// Only shrinks, keeping the aspect ratio with integer maths. For
								// example, frameW 440 and an 880×600 bitmap give 440×(600×440/880)
								// = 440×300. A narrower bitmap is shown at its own size.
								if (frameW < bmp.getWidth()) {
									bmp = Bitmap.createScaledBitmap(bmp,
											frameW, bmp.getHeight()
													* frameW
													/ bmp.getWidth(), false);
								}

								RetweetMedia.setImageBitmap(bmp);
							} else {
								int frameW = ((View)Media.getParent()).getWidth();
								
								if(frameW == 0)
			    	        	{
			    	        		DisplayMetrics dm = new DisplayMetrics();
			    					getWindowManager().getDefaultDisplay().getMetrics(dm);
			    					int screenWidth = dm.widthPixels;
			    	        		frameW = screenWidth -36;
			    	        	}
								if (frameW < bmp.getWidth()) {
									bmp = Bitmap.createScaledBitmap(bmp,
											frameW, bmp.getHeight()
													* frameW
													/ bmp.getWidth(), false);
								}
								Media.setImageBitmap(bmp);
							}
						}
					}

					break;
				case COUNT_UPDATED:
					// Only messages with no object and a bundle are used. The status id comes from
					// MSG_BUNDLE_STATUS_ID, defaulting to -2 when missing, and counts for any
					// other id are ignored, for example a reply for the status shown before
					// onNewIntent.
					if (msg.obj == null) { 
						Bundle data = msg.getData();
						if (data == null) {
							break;
						} 
						long status_id = data.getLong(MSG_BUNDLE_STATUS_ID, -2); 
						if (status_id == statusToShow) { 
    						// Counts are read back from the database row, not from the message.
    						// Columns 4 and 5 hold the reply and forward counts, as in
    						// refreshPage.
    						DbConnector dbReader=DbConnector.getConnector(getApplicationContext());
							Cursor cursor = dbReader.queryStatus("_id = ?", new String[] {
									statusToShow + ""
								}, null, null, null);
														
							// If the row is gone, counts of 0 hide the drawer and the method
							// returns at once.
							if (!cursor.moveToFirst()) {
								cursor.close();
	    						dbReader.close();
								freshCountBtn(0, 0);
								return;
							}
							Log.d("record", "message "+cursor.getLong(4)+" "+cursor.getLong(5)+" "+cursor.getLong(0)); 
							freshCountBtn(cursor.getLong(4), cursor.getLong(5));
							cursor.close();
    						dbReader.close();
						}
					}
				}
				// Reached by every path except the early return for a missing row.
				super.handleMessage(msg);
			}

		};
	}

	/**
	 * Passes the picture urls in the order thumb, middle, then orig, including orig only when the
	 * preference asks for it. The fields come from the last refreshPage.
	 */
	private void gotoOrigPic(){
		String[] url_list;
		if (MyPreference.getDisplayOrigInView(getApplicationContext())) {
			String[] url_list_data = {thumb, middle, orig};
			url_list = url_list_data;
		} else {
			String[] url_list_data = {thumb, middle};
			url_list = url_list_data;
		}		
		Intent in=new Intent(getApplicationContext(),OriginalPic.class);
			in.putExtra("extra_orignal_pic_url_list", url_list);
		startActivity(in);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without a status, the menu is empty. The picture items are added only when the status
		// has a thumbnail url.
		if (statusToShow != 0) {
			menu.add(0, MENU_REFRESH_DATA, 0, R.string.refresh_reply_cmt);
			String[] picOptions = getResources().getStringArray(R.array.detail_pic_options);
	        if (thumb != null && thumb.length() > 0) {
	        	menu.add(0, MENU_REFRESH_IMG, 0, picOptions[0]);
	        	menu.add(0, MENU_SAVE_IMAGE, 0, picOptions[1]);
	        }
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Records the chosen item id with MobclickAgent.
		MobclickAgent.onEvent(this,"BlogDetailPage","Menu"+item.getItemId());
		switch (item.getItemId()) {
			case MENU_REFRESH_DATA:
				if (DataHolder.account != null) {
					DataHolder.account.freshStatusCount(getApplicationContext(), statusToShow,freshingHandler, COUNT_UPDATED);
				}
	       		break;
	       	case MENU_REFRESH_IMG:
	       		if (statusToShow == 0) {
	       			break;
	       		}
	       		// Picks the same target view as refreshPage and the REFRESH_IMAGE handler.
	       		ImageView pictureView;
	       		if (retweetStatus > 0) {
	       			pictureView = RetweetMedia;
	       		} else {
	       			pictureView = Media;
	       		}
	       		if (pictureView != null) {
	       			final ImageView mediaView = pictureView;
	       			// Tagging the view with middle lets the thread post its bitmap only while a
	       			// view still carries that url. refreshPage clears the tags, so a result for a
	       			// status no longer shown is dropped.
	       			mediaView.setTag(middle);
	       			Thread t = new Thread() {
	       				public void run() {
	       					Bitmap d = LayerImageLoader.loadImageFromSD(800, 480, middle);
	       					if (d != null) {if (Media.getTag().equals(middle) || RetweetMedia.getTag().equals(middle)) {
	       						Message msg=new Message();
	       						msg.what = REFRESH_IMAGE;	    					
	       						msg.obj=d;
	       						if (freshingHandler != null) {
	       							freshingHandler.sendMessage(msg);
	       						}	
	       					}
	       				}
	       			}
	       			};
	       			t.start();
	    		
    				// Deletes the cached original picture file, so opening the original picture
    				// later has to fetch it again.
    				String path=TwitterService.getImagePath(orig);
    				File file=new File(path);
				
    				if(file.exists())
    					file.delete();
	       		}
	       		break;
	       	case MENU_SAVE_IMAGE:
	       		if (statusToShow == 0) {
	       			break;
	       		}
	       		// Saving needs all three urls, because the size dialog offers thumb, middle and
	       		// orig.
	       		if (thumb == null || thumb.length() == 0 || middle == null || middle.length() == 0 || orig == null || orig.length() == 0) {
	       			break;
	       		}
	       		// The folder is the fixed root plus the preference value, with a slash appended
	       		// when missing. For example, a preference of "pics" gives "/sdcard/pics/", so the
	       		// file name can be appended directly.
	       		String sdCardRoot = "/sdcard/";
	       		String picFolder = sdCardRoot + MyPreference.getPicDownFolder(getApplicationContext());
	       		if (!picFolder.endsWith("/")) {
	       			picFolder += "/";
	       		}
	       		final String downFolder = picFolder;
	       		File folder = new File(picFolder);
	        	if ( !folder.exists()) {
	        		try{
	        			// mkdir creates only the last folder level. Only a SecurityException leads
	        			// to the toast and ends the save.
	        			folder.mkdir();
					}catch(SecurityException e1){
						Toast.makeText(getApplicationContext(), R.string.dir_not_exist, Toast.LENGTH_SHORT).show();
						break;
					}
	        	}
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setTitle(getString(R.string.save_pic_title));
	        	RelativeLayout dialogView = new RelativeLayout(getApplicationContext());
	        	View.inflate(getApplicationContext(), R.layout.input_file_name, dialogView);
	        	builder.setView(dialogView);
				final Dialog dialogSetName = builder.create();
				
				TextView fFolder = (TextView) dialogView.findViewById(R.id.FolderText);
				fFolder.setText(picFolder);
				final EditText fName = (EditText) dialogView.findViewById(R.id.FileName);
				Date now = new Date();
				// Suggests a name built from the current local time. getYear counts from 1900 and
				// getMonth from 0, hence the +1900 and +1. The fields are not zero-padded.
				fName.setText(now.getYear() + 1900 + "-" + (now.getMonth() + 1) + "-" + now.getDate() + "-" + now.getHours() + "-" + now.getMinutes() + "-" + now.getSeconds() +".png");
				fName.setSelectAllOnFocus(true);
	       		dialogView.findViewById(R.id.BtnCancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogSetName.cancel();
					}
	       		});
	       		dialogView.findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Reads the name back from the dialog. An empty field shows a toast and
						// leaves the dialog open.
						EditText filename = (EditText) dialogSetName.findViewById(R.id.FileName);
						if (filename.getText().length() > 0) {
							final String fileNameStr = filename.getText().toString().trim();
							// The second dialog picks the size: item 0 saves thumb, item 1 middle,
							// item 2 orig. The handler turns saveImageAs progress into toasts.
							DialogInterface.OnClickListener longClickListener =  new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog, int which) {
			    					Handler handler = new Handler() {
			    						public void handleMessage(Message msg) {
			    							switch (msg.what) {
			    							case LayerImageLoader.FAILED:
			    								Toast.makeText(getApplicationContext(), R.string.save_pic_fail, Toast.LENGTH_SHORT).show();
			    								break;
			    							case LayerImageLoader.DOWNLOADING:
			    								Toast.makeText(getApplicationContext(), R.string.start_down_pic, Toast.LENGTH_SHORT).show();
			    								break;
			    							case LayerImageLoader.SUCCEED:
			    								Toast.makeText(getApplicationContext(), R.string.save_pic_success, Toast.LENGTH_SHORT).show();
			    								break;
			    							}				    						
			    						}
			    					};
			    					if (which == 0) {
			    						LayerImageLoader.saveImageAs(getApplicationContext(), thumb, downFolder + fileNameStr, handler);
			    					} else if (which == 1) {
			    						LayerImageLoader.saveImageAs(getApplicationContext(), middle, downFolder + fileNameStr, handler);
			    					} else if (which == 2) {
			    						LayerImageLoader.saveImageAs(getApplicationContext(), orig, downFolder + fileNameStr, handler);
			    					}
			    				}
			    			};	
			    			new AlertDialog.Builder(BlogDetailPage.this).setItems(R.array.pic_size_text, longClickListener).setTitle(R.string.choose_save_pic_size).show();
			    			// The name dialog closes as soon as the size list is shown; the chosen
			    			// name stays in fileNameStr.
			    			dialogSetName.dismiss();
						} else {
							Toast.makeText(BlogDetailPage.this, R.string.enter_filename, Toast.LENGTH_SHORT).show();
						}
					}
	       		});
	       		dialogSetName.show();
	       		break;
	       	default:
	       		return false;
			}
		return true;
	}
	
	/**
	 * For a positive reply count, shows and enables the drawer and makes sure a PageDisplay exists
	 * with the right page count. For zero, it hides the drawer, drops the display and brings up
	 * the exchange banner. It also labels the forward button from the forward count.
	 */
	private void freshCountBtn(long replyC, long forwardC) {
		if (replyC == 0) {
			int k = 0;
			k++;
		}
		if (replyC > 0) {
			canShowExchange=false;
			// Pages hold 10 replies, rounded up. For example, 25 replies give 2 pages plus 1 for
			// the remainder, so 3; 20 replies give exactly 2.
			int pageCount = (int)(replyC / 10);
			if (replyC % 10 != 0) {
				pageCount++;					
			}
			if (replyC == 0) {
				pageCount = 1;
			}
			
			Reply.setText(getString(R.string.ui_comment) + ":" + replyC);
			Handle.setVisibility(View.VISIBLE);
			Handle.setEnabled(true);
			// Hides the banner while there are comments to show.
			if(exchangeRendered&&ExchangeDataService.hasData()&&exchangeViewManager!=null){
				exchangeViewManager.hideBanner();;
			}
			
			// Created only once, filling the frame with weight 1. initUI reattaches it after a
			// layout rebuild.
			if (CommentsList == null) {
				CommentsList = new RelativeLayout(getApplicationContext());
				LinearLayout.LayoutParams commentlp = new LinearLayout.LayoutParams(0, 0);
				commentlp.height = LinearLayout.LayoutParams.FILL_PARENT;
				commentlp.width = LinearLayout.LayoutParams.FILL_PARENT;
				commentlp.weight = 1;
				CommentsList.setLayoutParams(commentlp);
			}
			if (CommentsDisplay == null) {
				// The first creation starts at page 1, shows the display and passes the text,
				// author and retweet id for replies. Later calls pass -1 as the first argument to
				// setPages and only update the page count.
				CommentsDisplay = new PageDisplay(this, CommentsList, freshingHandler, statusToShow);
				CommentsDisplay.setPages(1, pageCount);
				CommentsDisplay.display();
				CommentsDisplay.setReplyToPara(text, authName,retweetStatus);

				// Removed first because addView throws if the view already has a parent.
				commentsFrame.removeView(CommentsList);
				commentsFrame.addView(CommentsList);

			} else {
				CommentsDisplay.setPages(-1, pageCount);
			}
		} else {
			// Zero or a negative count closes down the comments view.
			canShowExchange=true;
			replyVisible = false;
			Reply.setText(R.string.ui_comment);
			Handle.setVisibility(View.INVISIBLE);
			Handle.setEnabled(false);
			if (CommentsDisplay != null) {
				CommentsDisplay.onDestroy();
				CommentsDisplay = null;
			}
				
			// Nothing happens until the exchange data has arrived. The first time, the banner is
			// added; after that, it is only shown again.
			if(exchangeInitialed){
				if(exchangeRendered){
					if(ExchangeDataService.hasData()&&exchangeViewManager!=null)
						exchangeViewManager.showBanner();
				} else {
					exchangeViewManager.addView(this,(ViewGroup) findViewById(R.id.BlogDetailFrame),4);
					exchangeRendered=true;
				}
			}
		}
		// The count is appended only when it is positive; otherwise the plain label is shown.
		if (forwardC > 0) {
			Fwd.setText(getString(R.string.ui_forward) + ":" + forwardC);
		} else {
			Fwd.setText(R.string.ui_forward);
		}
	}
	
	protected void refreshPage() {
		//no status to show, do noting
		if(statusToShow==0)
			return;
		
		//search in database
		DbConnector dbReader=DbConnector.getConnector(getApplicationContext());
		// Columns used below: 1 retweet id, 2 text, 3 author id, 4 reply count, 5 forward count, 6
		// source, 7 time in ms, 8 to 10 thumb, middle and orig urls, 11 retweet text, 12 author
		// name, 13 avatar, 14 verified flag, 15 location flag, 16 and 17 latitude and longitude.
		Cursor cursor = dbReader.queryStatus("_id = ?", new String[] {
				statusToShow + ""
			}, null, null, null);
		
		//if the statuses cannot found in databse, nothing will be displayed
		if(cursor.moveToFirst()==false){
			cursor.close();
			dbReader.close();
			freshCountBtn(0, 0);
			return;
		}
		
		//display the information
		freshCountBtn(cursor.getLong(4), cursor.getLong(5));
		retweetStatus = cursor.getLong(1);
		if (retweetStatus > 0) {
			// For a retweet the picture belongs to RetweetMedia, so the plain Media view is
			// hidden.
			Media.setVisibility(View.GONE);
		}
		thumb = cursor.getString(8);
		middle = cursor.getString(9);
		orig = cursor.getString(10);
		// Clearing the tags makes any manual picture reload still running for earlier urls drop
		// its result.
		if (Media != null) {
			Media.setTag("");
		}
		if (RetweetMedia != null) {
			RetweetMedia.setTag("");
		}
		if(replyVisible)
			SwitchReply.setText(R.string.ui_hide_cmt);
		else
			SwitchReply.setText(R.string.ui_expand_cmt);
		GpsView=(ImageButton)findViewById(R.id.GpsLocation);

		// Kept in fields because the GPS click handler builds its map query from them.
		lati = cursor.getFloat(16);
		longi = cursor.getFloat(17);
		//if no location or GPS infomation is invalid, hide the GPS button
		if (cursor.getInt(15) != 0 && !(lati > 90 || lati < -90 || longi > 180 || longi < -180)) {
			GpsView.setVisibility(View.VISIBLE);
		} else {
			GpsView.setVisibility(View.GONE);
		}
        GpsView.setOnClickListener(this);
        
		authName=cursor.getString(12);
		Composer.setText(authName);
		// The time comes from column 7 as epoch milliseconds, followed by the formatted source.
		PubTime.setText(DataHolder.getDetailTime(new Date(cursor.getLong(7))) + "  " + DataHolder.getSource(cursor.getString(6)));
        text = cursor.getString(2);
        BlogTextSpan blogText = new BlogTextSpan(text);
        Content.setText(blogText);
		// Long-pressing the status offers the copy list. Any item copies the whole shown text,
		// because the selected index is not used.
		findViewById(R.id.BlogFrame).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
	   			AlertDialog.Builder listDlg = new AlertDialog.Builder(BlogDetailPage.this);		    			
			   		DialogInterface.OnClickListener longClickListener =  new DialogInterface.OnClickListener() {
			   			public void onClick(DialogInterface dialog, int which) {
			   				ClipboardManager cm = (ClipboardManager)BlogDetailPage.this.getSystemService(Context.CLIPBOARD_SERVICE);
			    			cm.setText(Content.getText().toString());
			   			}
			   		};		    			
			   		listDlg.setItems(R.array.copy_text_array, longClickListener).show();
			   		return true;
			}
		});
		// Shows the verified icon when column 14 is positive; otherwise the background is made
		// transparent.
		if (cursor.getInt(14) > 0) {
			findViewById(R.id.VerifyIcon).setBackgroundResource(R.drawable.v_icon);
		} else {
			findViewById(R.id.VerifyIcon).setBackgroundColor(Color.argb(0, 0, 0, 0));
		}

        // pictureView is the single view that gets the picture: RetweetMedia for a retweet, Media
        // otherwise.
        reText = cursor.getString(11);
        // hide the retweet column when there is no retweet message
        ImageView pictureView;
        // The retweet frame gets its own copy menu and opens the retweeted status's detail page
        // when tapped.
        if (retweetStatus > 0) {
	        RetweetContent.setText(new BlogTextSpan(reText));
	        View retweetFrame = findViewById(R.id.RetweetFrame);
	        retweetFrame.setLongClickable(true);
	        retweetFrame.setOnLongClickListener(new View.OnLongClickListener() {
	        	public boolean onLongClick(View v) {
		   			AlertDialog.Builder listDlg = new AlertDialog.Builder(BlogDetailPage.this);		    			
				   		DialogInterface.OnClickListener longClickListener =  new DialogInterface.OnClickListener() {
				   			public void onClick(DialogInterface dialog, int which) {
				   				ClipboardManager cm = (ClipboardManager)BlogDetailPage.this.getSystemService(Context.CLIPBOARD_SERVICE);
				    			cm.setText(RetweetContent.getText().toString());
				   			}
				   		};		    			
				   		listDlg.setItems(R.array.copy_text_array, longClickListener).show();
	   			return true;
	        	}
	        });
	        retweetFrame.setVisibility(View.VISIBLE);
	        pictureView = RetweetMedia;
	        retweetFrame.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		// Opens the retweeted status through DataHolder, which may deliver it to this
	        		// same activity as a new intent.
	        		DataHolder.viewBlogDetail(BlogDetailPage.this,retweetStatus);
	        	}
	        });
        } else {
        	findViewById(R.id.RetweetFrame).setVisibility(View.GONE);
        	pictureView = Media;
        }
        
        // Whether a missing middle picture should be downloaded, rather than showing only the
        // thumbnail.
        boolean ifGetMiddle = MyPreference.getDisplayMiddleInDetail(getApplicationContext());
        
		// Cached middle picture: show it scaled and mark it done. Otherwise show a cached
		// thumbnail if there is one. If the preference is on, download thumb then middle. If it is
		// off, download the thumbnail only when it is not cached. With no middle url, the view is
		// hidden.
		if (middle != null && middle.length() > 0) {
			Bitmap d = LayerImageLoader.loadImageFromSD(800, 480, middle);
			if (d != null) {
				// Same width fallback as the REFRESH_IMAGE handler, using a 36-pixel margin.
				int frameW = ((View)pictureView.getParent()).getWidth();
				if(frameW == 0)
	        	{
	        		DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int screenWidth = dm.widthPixels;
	        		frameW = screenWidth -36;
	        	}
				if (frameW < d.getWidth()) {
					d = Bitmap.createScaledBitmap(d,frameW, d.getHeight()* frameW/ d.getWidth(), false);
				}
				pictureView.setImageBitmap(d);
				threadStarted = true;
			} else {
				Bitmap thumbBmp;
				thumbBmp = LayerImageLoader.loadImageFromSD(800, 480, thumb);
				String[] url_list;
				if (thumbBmp != null) {
					pictureView.setImageBitmap(thumbBmp);
				}
				if (ifGetMiddle) {
					String[] url_list_data = {thumb, middle};
					url_list = url_list_data;
					if (!threadStarted) {
						// The placeholder replaces any cached thumbnail shown just above until the
						// loader posts REFRESH_IMAGE.
						pictureView.setImageResource(R.drawable.default_pic);
						// The loader gets the urls in order and posts its results to
						// freshingHandler with REFRESH_IMAGE.
						imgLoader = new LayerImageLoader(this, url_list, 800,
								480, freshingHandler, REFRESH_IMAGE);
						new Thread(imgLoader).start(); // start the image
														// downloading thread

						threadStarted = true;
					}
				} else if (thumbBmp == null) {
					String[] url_list_data = {thumb};
					url_list = url_list_data;
					if (!threadStarted) {
						pictureView.setImageResource(R.drawable.default_pic);
						imgLoader = new LayerImageLoader(this, url_list, 800,
								480, freshingHandler, REFRESH_IMAGE);
						new Thread(imgLoader).start(); // start the image
														// downloading thread

						threadStarted = true;
					}
				}
			}
			pictureView.setVisibility(View.VISIBLE);
		} else {
			pictureView.setVisibility(View.GONE);
		}

		// Picture clicks open OriginalPic, and long clicks open the picture options, but only when
		// an original url exists. Both picture views get the listeners whichever one is shown.
		if (orig != null && orig.length() > 0) {
			Media.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					gotoOrigPic();
		        }
			});
			RetweetMedia.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					gotoOrigPic();
		        }
			});
			Media.setLongClickable(true);
			RetweetMedia.setLongClickable(true);
			final ImageView mediaView = pictureView;
			// Item 0 reloads the middle picture from the SD cache and deletes the cached original,
			// as the menu's refresh does. Any other item opens the same save-as dialog as the
			// menu.
			DialogInterface.OnClickListener longClickListener =  new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
	       			if (which == 0) {
	       				mediaView.setTag(middle);
	       				Thread t = new Thread() {
	       					public void run() {
	       						Bitmap d = LayerImageLoader.loadImageFromSD(800, 480, middle);
	       						if (d != null) {
	       							if (Media.getTag().equals(middle) || RetweetMedia.getTag().equals(middle)) {
	       								Message msg=new Message();
	       								msg.what = REFRESH_IMAGE;	    					
	       								msg.obj=d;
	       								if (freshingHandler != null) {
	       									freshingHandler.sendMessage(msg);
	       								}	
	       							}
	       						}
	       					}
	       				};
	       				t.start();
	    						
	    				String path=TwitterService.getImagePath(orig);
	    				File file=new File(path);
	    						
	    				if(file.exists())
	    					file.delete();
	       			} else {
	       				String sdCardRoot = "/sdcard/";
	       				String picFolder = sdCardRoot + MyPreference.getPicDownFolder(getApplicationContext());
	       				if (!picFolder.endsWith("/")) {
	       					picFolder += "/";
	       				}
	       				final String downFolder = picFolder;
	       				File folder = new File(picFolder);
	       				if ( !folder.exists()) {
	       					try{
	       						folder.mkdir();
	       					}catch(SecurityException e1){
	       						Toast.makeText(getApplicationContext(), "文件夹不存在", Toast.LENGTH_SHORT).show();
	       						// Returning here ends the dialog callback without saving.
	       						return;
	       					}
	       				}
	       				AlertDialog.Builder builder = new AlertDialog.Builder(BlogDetailPage.this);
	       				builder.setTitle(getString(R.string.save_pic_title));
	       				RelativeLayout dialogView = new RelativeLayout(getApplicationContext());
	       				View.inflate(getApplicationContext(), R.layout.input_file_name, dialogView);
	       				builder.setView(dialogView);
	       				final Dialog dialogSetName = builder.create();
					
	       				TextView fFolder = (TextView) dialogView.findViewById(R.id.FolderText);
	       				fFolder.setText(picFolder);
	       				// Prefilled with the same time-based default name as the menu version.
	       				TextView fName = (TextView) dialogView.findViewById(R.id.FileName);
	       				Date now = new Date();
	       				fName.setText(now.getYear() + 1900 + "-" + (now.getMonth() + 1) + "-" + now.getDate() + "-" + now.getHours() + "-" + now.getMinutes() + "-" + now.getSeconds() +".png");
	       				fName.setSelectAllOnFocus(true);
	       				dialogView.findViewById(R.id.BtnCancel).setOnClickListener(new View.OnClickListener() {
	       					@Override
	       					public void onClick(View v) {
	       						dialogSetName.cancel();
	       					}
	       				});
	       				dialogView.findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
	       					@Override
	       					public void onClick(View arg0) {
	       						EditText filename = (EditText) dialogSetName.findViewById(R.id.FileName);
	       						if (filename.getText().length() > 0) {
	       							final String fileNameStr = filename.getText().toString().trim();
	       							DialogInterface.OnClickListener longClickListener =  new DialogInterface.OnClickListener() {
	       								public void onClick(DialogInterface dialog, int which) {
	       									Handler handler = new Handler() {
	       										public void handleMessage(Message msg) {
	       											switch (msg.what) {
	       											case LayerImageLoader.FAILED:
	       												Toast.makeText(getApplicationContext(), R.string.save_pic_fail, Toast.LENGTH_SHORT).show();
	       												break;
	       											case LayerImageLoader.DOWNLOADING:
	       												Toast.makeText(getApplicationContext(), R.string.start_down_pic, Toast.LENGTH_SHORT).show();
	       												break;
	       											case LayerImageLoader.SUCCEED:
	       												Toast.makeText(getApplicationContext(), R.string.save_pic_success, Toast.LENGTH_SHORT).show();
	       												break;
	       											}				    						
	       										}
	       									};
	       									if (which == 0) {
	       										LayerImageLoader.saveImageAs(getApplicationContext(), thumb, downFolder + fileNameStr, handler);
	       									} else if (which == 1) {
	       										LayerImageLoader.saveImageAs(getApplicationContext(), middle, downFolder + fileNameStr, handler);
	       									} else if (which == 2) {
	       										LayerImageLoader.saveImageAs(getApplicationContext(), orig, downFolder + fileNameStr, handler);
	       									}
	       								}
	       							};	
	       							new AlertDialog.Builder(BlogDetailPage.this).setItems(R.array.pic_size_text, longClickListener).setTitle(R.string.choose_save_pic_size).show();
	       							dialogSetName.dismiss();
	       						} else {
	       							Toast.makeText(BlogDetailPage.this, R.string.enter_filename, Toast.LENGTH_SHORT).show();
	       						}
	       					}
	       				});
	       				dialogSetName.show();
	       			}
	       		}
			};
			// Both picture views show the detail_pic_options list, and the shared listener acts on
			// the selection.
			Media.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
		   			AlertDialog.Builder listDlg = new AlertDialog.Builder(BlogDetailPage.this);		    			
				   		listDlg.setItems(R.array.detail_pic_options, longClickListener).show();
				   	return true;
				}
			});

			RetweetMedia.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
		   			AlertDialog.Builder listDlg = new AlertDialog.Builder(BlogDetailPage.this);		    			
				   		listDlg.setItems(R.array.detail_pic_options, longClickListener).show();
				   		return true;
				}
			});
		}

		// Stored for the avatar click, which opens the author's page only when the id is above 0.
		authId=cursor.getInt(3);
		Fwd.setOnClickListener(this);
		Reply.setOnClickListener(this);
		Collect.setOnClickListener(this);
		// The avatar is read from the SD cache; the default photo is used when it is missing.
		Drawable photo=ListImageLoader.loadImageFromSD(cursor.getString(13));
		if(photo==null)
			Photo.setImageResource(R.drawable.default_photo);
		else
			Photo.setImageDrawable(photo);
		Photo.setOnClickListener(this);
		// The cursor and connector are closed here. Every early return above also closes them
		// first.
		cursor.close();
		dbReader.close();

	}

	String thumb = "", middle = "", orig = "";
	private String reText = "";
	private String text ="";
	private String authName = "";
	private int authId=0;
	float lati = 0;
	float longi = 0;
	
	/**
	 * Inflates the layout and rebinds every view field. It is called from onCreate and
	 * onConfigurationChanged, so anything that must survive a rebuild, such as CommentsList and
	 * the reply parameters, is reattached here.
	 */
	private void initUI(){
		setContentView(R.layout.blogdetail);
		
		getWindow().getDecorView().forceLayout();
		// CommentsList is detached from the old frame before commentsFrame is reassigned, so it
		// can be added to the new one.
		if(commentsFrame!=null&&CommentsList!=null)
			commentsFrame.removeView(CommentsList);
		commentsFrame=(LinearLayout)findViewById(R.id.CommentsFrame);
		// Reset so the drawer touch listener and the delayed handler draw a background for the new
		// frame.
		replyFrameHeight = 0;
		LoadingIcon=(ImageView)findViewById(R.id.LoadingIcon);
		Composer = (TextView) findViewById(R.id.Composer);
		PubTime = (TextView) findViewById(R.id.PubTime);
		PubTime.setTextColor(MyPreference.getContentColor(getApplicationContext()));
		Content = (EmotionTextView) findViewById(R.id.Content);
		
		findViewById(R.id.ScrollFrame).setBackgroundResource(MyPreference.getSquareBackgroundResourceNormal(getApplicationContext()));
		// offer the distinct users, topics and links of the text for opening
		findViewById(R.id.BlogFrame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				BlogTextSpan mText = Content.getText();
				ArrayList<String> AtList = mText.getSpecificTokenList(EmotionTextView.TYPE_AT);
				ArrayList<String> TopicList = mText.getSpecificTokenList(EmotionTextView.TYPE_TOPIC);
				ArrayList<String> UrlList = mText.getSpecificTokenList(EmotionTextView.TYPE_URL);
				ArrayList<String> list=new ArrayList<String>();
				int at = 0, topic = 0;
				int i,j;
				// Keeps the first occurrence of each name: j reaches i only when no earlier entry
				// is equal. For example, [a, b, a] adds a and b and leaves at at 2. Users, topics
				// and urls are added in that order, which the index ranges below rely on.
				for (i = 0; i < AtList.size(); i++) {
					for (j = 0;j<i;j++)
					{
						if (AtList.get(i).equals(AtList.get(j)))
							break;
					}
					if (j == i)
					{
						list.add(AtList.get(i));
						at++;
					}
				}
				for (i = 0; i < TopicList.size(); i++) {
					for (j = 0;j<i;j++)
					{
						if (TopicList.get(i).equals(TopicList.get(j)))
							break;
					}
					if (j == i)
					{
						list.add(TopicList.get(i));
						topic++;
					}
				}
				for (i = 0; i < UrlList.size(); i++) {
					for (j = 0;j<i;j++)
					{
						if (UrlList.get(i).equals(UrlList.get(j)))
							break;
					}
					if (j == i)
					{
						list.add(UrlList.get(i));
					}
				}
				// The chooser opens only if the text has at least one user, topic or url token.
				if(AtList.size() + TopicList.size() + UrlList.size()>0) {
					final int atEnd=at;
					final int topicEnd=at+topic;
					new AlertDialog.Builder(BlogDetailPage.this)
					.setAdapter(new ArrayAdapter<String>(getApplicationContext(),android.R.layout.select_dialog_item,list),
							new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				    				if(which<atEnd){
				    					// Indexes below atEnd are users, whose first character is
				    					// dropped. Indexes below topicEnd are topics, whose first
				    					// and last characters are dropped, so a five-character
				    					// token gives its middle three. The rest are urls opened
				    					// with ACTION_VIEW.
				    					String name = list.get(which).substring(1);
				    					Intent intent = new Intent(getApplicationContext(), UserPage.class);
				    					intent.putExtra("com.veldevan.microblog.extra_user_screenname", name);
				    					startActivity(intent);
					    			} else if (which < topicEnd) {
					    				String topic = list.get(which).substring(1,list.get(which).length()-1);
					    				Intent intent = new Intent(getApplicationContext(), TopicPage.class);
					    				intent.putExtra("extra_topic", topic);
					    				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										startActivity(intent);
					    			} else {
					    				Intent in =null;
					    				in=new Intent(Intent.ACTION_VIEW,Uri.parse(list.get(which)));
										startActivity(in);
					    			}
				    			}
				    		}
					).create().show();
				}
			}
		});
		// Shows the pressed background while touched and restores it on up or cancel. Returning
		// false lets the click and long-click listeners still fire.
		findViewById(R.id.BlogFrame).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				View view = findViewById(R.id.ScrollFrame);
				if (view != null) {
					switch (arg1.getAction()) {
					case MotionEvent.ACTION_DOWN:
						view.setBackgroundResource(MyPreference.getSquareBackgroundResourcePressed(getApplicationContext()));
						break;
					case MotionEvent.ACTION_UP:
						view.setBackgroundResource(MyPreference.getSquareBackgroundResourceNormal(getApplicationContext()));
						break;
					case MotionEvent.ACTION_CANCEL:
						view.setBackgroundResource(MyPreference.getSquareBackgroundResourceNormal(getApplicationContext()));
						break;
					}
				}
				return false;
			}
		});
		Fwd = (Button) findViewById(R.id.Fwd);
		Fwd.setTextColor(MyPreference.getNameColor(getApplicationContext()));
		Reply = (Button) findViewById(R.id.Reply);
		Reply.setTextColor(MyPreference.getNameColor(getApplicationContext()));
		Collect = (Button) findViewById(R.id.Collect);
		Collect.setTextColor(MyPreference.getNameColor(getApplicationContext()));
		Photo = (ImageView) findViewById(R.id.Photo);
		
		Media = (ImageView) findViewById(R.id.Media);

		RetweetMedia = (ImageView) findViewById(R.id.RetweetMedia);
		RetweetContent = (EmotionTextView) findViewById(R.id.RetweetContent);
        
        // An existing comment list is given fill-parent weight again and moved into the new frame.
        if(CommentsList!=null){
			LinearLayout.LayoutParams commentlp = (LinearLayout.LayoutParams)CommentsList.getLayoutParams();
			commentlp.height = LinearLayout.LayoutParams.FILL_PARENT;
			commentlp.width = LinearLayout.LayoutParams.FILL_PARENT;
			commentlp.weight = 1;
			CommentsList.setLayoutParams(commentlp);
			commentsFrame.removeView(CommentsList);
			commentsFrame.addView(CommentsList);
        }
        SwitchReply=(TextView)findViewById(R.id.SwitchReply);
        SwitchReply.setTextColor(MyPreference.getNameColor(getApplicationContext()));
        Handle=(SlidingDrawer)findViewById(R.id.SlidingComment);
        // On the first touch, paints the comments frame with the theme background, aligned so the
        // bitmap shows the bottom part of a full-screen image. For example, screen 800 and frame
        // 300 give bounds from -500 to 300. Returning false leaves the drawer's own touch handling
        // intact.
        Handle.setOnTouchListener(new View.OnTouchListener(){
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		
        		if (replyFrameHeight == 0) {
	        		DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int screenHeight = dm.heightPixels;
					int screenWidth = dm.widthPixels;
	        		replyFrameHeight = commentsFrame.getHeight();
		        	Drawable bg = MyPreference.getThemeBackgroundDrawable(getApplicationContext());
		        	bg = bg.mutate();
		        	Bitmap bgBmp = Bitmap.createBitmap(screenWidth, replyFrameHeight, Bitmap.Config.ARGB_4444);
		        	Canvas canvas = new Canvas(bgBmp);
		        	bg.setBounds(0, replyFrameHeight - screenHeight, screenWidth, replyFrameHeight);
		        	bg.draw(canvas);
		        	commentsFrame.setBackgroundDrawable(new BitmapDrawable(bgBmp));
		        }
        		return false;
        	}
        });
        Handle.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){
	   		@Override
			public void onDrawerOpened() {
	   			replyVisible=true;//look for the status of the comment, display the comment if enabled
				
	   			// The first opening requests page 1 as fresh data. Later openings only change the
	   			// label.
	   			if(replyLoaded==false){
	   				if (CommentsDisplay != null) {
	   					CommentsDisplay.fetchData(PageDisplay.FRESH_NEW, 1);
	   				}
	   				replyLoaded=true;
	   			}
                SwitchReply.setText(R.string.ui_hide_cmt);
			}
        });
        Handle.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){
	   		@Override
			public void onDrawerClosed() {
	   			replyVisible=false;
	   			SwitchReply.setText(R.string.ui_expand_cmt);
			}
        });
        
        // A display that survived the rebuild gets the current text, author and retweet id again.
        if (CommentsDisplay != null) {
        	CommentsDisplay.setReplyToPara(text, authName,retweetStatus);
        }
        // Created on the main thread so the background thread below can hand work back to it.
        // After a 500 ms wait, the frame has usually been laid out. If its height is still 0,
        // nothing is drawn, and the drawer touch listener tries again later.
        Handler setReplyFrameBG = new Handler() {
        	public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (commentsFrame != null) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int screenHeight = dm.heightPixels;
					int screenWidth = dm.widthPixels;
					replyFrameHeight = commentsFrame.getHeight();
					if (replyFrameHeight != 0) {
	        			Drawable bg = MyPreference.getThemeBackgroundDrawable(getApplicationContext());
	    	        	Bitmap bgBmp = Bitmap.createBitmap(screenWidth, replyFrameHeight, Bitmap.Config.ARGB_4444);
	    	        	Canvas canvas = new Canvas(bgBmp);
	    	        	bg.setBounds(0, replyFrameHeight - screenHeight, screenWidth, replyFrameHeight);
	    	        	bg.draw(canvas);
	    	        	commentsFrame.setBackgroundDrawable(new BitmapDrawable(bgBmp));
					}
				}
        	}
        };		
        new Thread() {
        	@Override
        	public void run() {
        		try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		setReplyFrameBG.sendEmptyMessage(0);
        	}
        }.start();
	}
	@Override
	public void onClick(android.view.View v) {
		switch(v.getId())
		{
			case R.id.Photo:
				// An author id of 0 means none was read, so nothing opens.
				if(authId>0){
					DataHolder.viewUserDetail(this,authId);
				}
				break;
			case R.id.GpsLocation:
				// Opens a map query for the stored coordinates in whatever app handles the url.
				String url = "http://maps.google.com/maps?q="+lati+","+longi;
				Intent in=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(in);
				break;
			case R.id.Fwd:
				String retweetContent = "";
				if (statusToShow != 0){
					if(retweetStatus>0)
					{
						// Keeps the retweet text after the first colon. For example, "name:hello"
						// becomes "hello". With no colon, indexOf gives -1 and the whole text is
						// kept.
						int atPos = reText.indexOf(':');
						retweetContent = reText.substring(atPos+1);
					}
					ForwardPage.InitialBeforeForward(this, statusToShow, retweetStatus, text, retweetContent,authName);						
				}
				break;
			case R.id.Reply:
				if(statusToShow!=0){
					boolean isRetweet = false;
					if(retweetStatus>0)
						isRetweet=true;
					// The reply page is told whether this status is a retweet, along with its text
					// and author.
					ReplyPage.InitialBeforeReply(this, statusToShow,-1,text,"",authName,"",isRetweet);
				}
				break;
			case R.id.Collect:
				// The shared OperationHandler is created on first use with the application
				// context, then reused for the favourite request.
				if (DataHolder.handleOper == null) {
					DataHolder.handleOper = new OperationHandler(getApplication());
				}
				if (DataHolder.account != null)
					DataHolder.account.addToFavourite(getApplicationContext(), statusToShow,DataHolder.handleOper, OperationHandler.ADD_FAVOURITE);
				break;
		}
		
	}

}
