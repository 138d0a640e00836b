/*
 * Drives the compose screen of the micro-blog client, where the user drafts a post and sends it
 * through TwitterService. Setup in onCreate picks the posting account, takes any shared image or
 * text, and restores an unsent draft from DataHolder.crTwitterBundle. Then initUI wires the
 * widgets and refreshPage redraws the location line and image preview. Image sources (file
 * browser, gallery, camera), voice input and login all return through onActivityResult. A location
 * lookup runs timer tasks off the main thread that post results to updateGPSHandler. onStop saves
 * the draft back to the shared bundle unless the post was already sent.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.service.SingleAccount;
import com.veldevan.MicroBlog.service.TwitterAccount;
import com.veldevan.MicroBlog.service.TwitterService;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * One instance serves as the listener for clicks, text changes, focus changes and touches on its
 * own widgets, so onClick and onTouch switch on the view id to tell the sources apart.
 */
public class CrTwitterPage extends Activity implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener, View.OnTouchListener{
	
	/**
	 * Shares the value 3 with LOG_IN; within this class only LOG_IN is used as a request code.
	 */
	public static final int PUBLISH_TWITTER = 3;
	/**
	 * Request codes for startActivityForResult are SELECT_IMAGE 0, OPEN_CAMERA 1, VOICE_INPUT 2,
	 * LOG_IN 3 and SELECT_PHOTO 4, so each result in onActivityResult maps to one branch.
	 */
	private static final int LOG_IN = 3;
	protected static final int OPEN_CAMERA = 1;
	private static final int SELECT_IMAGE = 0;
	protected static final int VOICE_INPUT = 2;
	/**
	 * ADD_LOCAL, NO_LOCAL and USE_NETWORK are message codes for updateGPSHandler, not request
	 * codes, so their overlap with SELECT_IMAGE and the others does no harm.
	 */
	protected static final int ADD_LOCAL = 0;
	protected static final int NO_LOCAL = 1;
	protected static final int USE_NETWORK = 2;
	protected static final int SELECT_PHOTO = 4;
	static String blogContent;
	/**
	 * The image to attach. Null means a text-only post, and refreshPage then hides the preview and
	 * its buttons.
	 */
	private Bitmap bmpToSend = null;
	/**
	 * Holds the decode subsample factor from the most recent image load. Each loader resets it to
	 * 1 before its size loop.
	 */
	private int sampleSize=-1;
	/**
	 * Text put into the editor by initUI. It comes from a share intent or a restored draft, and
	 * stays empty otherwise.
	 */
	private String defaultText = "";
	EditText contentEdit;
	Button composer;
	TextView charAvail;
	ImageButton back,publish,emotion,atUser,gps,insertPic,removeImg,rotateImg;
	ImageButton mic;
	ImageView Image;
	/**
	 * Cache for SdkTypeGreaterThan16: 0 means not yet checked, 1 means an older platform, 2 means
	 * a newer one.
	 */
	private static int sdk = 0;
	/**
	 * 360 lies outside both valid ranges and serves as "no location". refreshPage and the GPS
	 * handler treat any value past plus or minus 90 latitude or plus or minus 180 longitude as
	 * unset.
	 */
	private float latitute=360,longitute=360;
	/**
	 * Set only after a publish call, so that onStop does not save the text that was just sent as a
	 * draft.
	 */
	private boolean published = false;
	private String publishLoginName;
	private String publishPassword;
	private String publishScreenName = null;
	/**
	 * Shared between the main thread and the @-user loader thread. A cancelled progress dialog
	 * clears it, and the thread then drops its result.
	 */
	protected boolean initialingUsersData;
	/**
	 * Created in onCreate on the main thread, so timer tasks and location callbacks can post to it
	 * and have toasts and dialogs shown there.
	 */
	private Handler updateGPSHandler = null;
	/**
	 * Time in milliseconds when the location button was last pressed. ADD_LOCAL uses it to reject
	 * fixes taken much earlier.
	 */
	long gpsStartTime = 0;
	
	//判断SDK的类型是否大于1.6
	public static boolean SdkTypeGreaterThan16()
	{
		// Returns the cached answer, so Build is parsed at most once per process.
		if (sdk == 2) {
			return true;
		}
		else if (sdk == 1) {
			return false;
		}
		
	    String sdkVer = "";
	    try {
	    	// Build.VERSION.SDK is a string. Numeric values are parsed directly, and a codename
	    	// string falls into the catch below.
	    	sdkVer = Build.VERSION.SDK.toLowerCase();
	    	Log.d("record","sdkVer: " + sdkVer);
	    	int sdkVerCode = Integer.parseInt(sdkVer);
	    	Log.d("record","sdkVerCode: " + sdkVerCode);
	    	// API levels up to 4 count as old, 5 and above as new. For example "4" caches 1 and
	    	// returns false, while "7" caches 2 and returns true.
	    	if(sdkVerCode > 4) {
	    		sdk = 2;
	    		return true;
	    	}
	    	else {
	    		sdk = 1;
	    		return false;
	    	}
	    } catch(NumberFormatException nfe) {
	    	// A non-numeric version is treated as old only if it names one of these early
	    	// codenames or "base"; any other string counts as new.
	    	if (sdkVer.contains("cupcake") || sdkVer.contains("donut") || sdkVer.contains("base")) {
	    		sdk = 1;
	    		return false;
	    	}
	    	else {
	    		sdk = 2;
	    		return true;
	    	}
	    }
	}
	
	/**
	 * Keys for DataHolder.crTwitterBundle, the draft kept between instances, and for location
	 * message bundles. LAST_CLOSE_LAT, LAST_CLOSE_LONG and DATE_LOCALE_GOT are reused inside
	 * ADD_LOCAL messages.
	 */
	public static final String DATE_LOCALE_GOT = "date_local_got";
	public static final String LAST_CLOSE_TEXT = "last_close_txt";
	public static final String LAST_CLOSE_LONG = "last_close_longi";
	public static final String LAST_CLOSE_LAT = "last_close_lati";
	public static final String LAST_CLOSE_BMP = "last_close_bmp";
	public static final String LAST_ACCOUNT = "last_account";
	public static final String LAST_PASSWORD = "last_password";
	/**
	 * ACCOUNT_USING and PASSWORD_USING are intent extras a caller can set to choose the posting
	 * account. DEFAULT_TEXT carries preset text.
	 */
	public static final String PUBLISH_ID = "publish_id";
	public static final String DEFAULT_TEXT = "default";
	public static final String ACCOUNT_USING = "crtwitter_account_using";
	public static final String PASSWORD_USING = "crtwitter_password_using";
	/**
	 * Custom action for the camera shortcut. onCreate starts the camera at once, and a cancelled
	 * capture finishes the activity.
	 */
	public static final String PHOTO_TO_PUBLISH = "com.veldevan.MicroBlog.CrTwitterPage.action_photo_to_publish";
	
	/**
	 * The camera writes its full-size photo here. The OPEN_CAMERA result reads the file and then
	 * deletes it.
	 */
	public static final String cacheFile = TwitterService.APP_FOLDER+"CameraCache/"+"cache.jpg";

	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d("record", "open crtwitter");
		
        super.onCreate(savedInstanceState);
        //创建快捷方式的情况
		Intent input = getIntent();
        // When a launcher asks for a shortcut, the activity only returns the shortcut intent and
        // closes; no layout or service is set up.
        if (input != null && input.getAction() != null && Intent.ACTION_CREATE_SHORTCUT.equals(input.getAction())) {
        	createShortCut();
        	finish();
        }
        else {
        	// The layout must be set before initUI, because initUI looks up every widget by id.
        	setContentView(R.layout.cr_twitter);
        	//启动TwitterService
    		Intent srv = new Intent(getApplicationContext(), TwitterService.class);
    		// Started here so the service is running by the time publish is called.
    		startService(srv);
    	    //获取需要使用的登录帐号，由引导过来的程序指定，否则读取程序内部保存的帐号信息
    	    publishLoginName = input.getStringExtra(ACCOUNT_USING);
    	    publishPassword = input.getStringExtra(PASSWORD_USING);
    	    // UserList must be loaded before the lookups below read it.
    	    TwitterAccount.LoadUserList(this.getApplicationContext());	//先载入帐号列表
    	    if (publishLoginName != null) {
    	    	TwitterAccount publishAcc = TwitterAccount.getAccountByLoginName(publishLoginName);
    	    	if (publishAcc == null) {
    	    		// Not logged in, but remembered: its saved password and screen name replace
    	    		// whatever the caller passed.
    	    		SingleAccount accRem = TwitterAccount.UserList.get(publishLoginName);
    	    		if (accRem != null) {
    	    			publishPassword = accRem.password;
    	    			publishScreenName = accRem.screenName;
    	    		}
    	    		else {
    	    			// No stored credentials for this name, so the login screen is prefilled
    	    			// with it. publishScreenName stays null until the LOG_IN result arrives.
    	    			Intent intent = new Intent(this , LoginAct.class);
    		            intent.setAction("com.veldevan.microblog.action_login_compose");
    		            intent.putExtra("last_login", publishLoginName);
    		            startActivityForResult(intent, LOG_IN);
    	    		}
    	    	}
    	    	else {
    	    		publishLoginName = publishAcc.getName();
        	    	publishPassword = publishAcc.getPasswd();
        	    	if (publishAcc.getMyProfile() != null)
        	    		publishScreenName = publishAcc.getMyProfile().getScreenName();
        	    	else
        	    		publishScreenName = publishLoginName;
    	    	}
    	    }
    	    else {
    	    	// No account was requested, so the one currently held in DataHolder is used if
    	    	// there is one.
    	    	TwitterAccount publishAcc = DataHolder.account;
    	    	if (publishAcc == null) {
    	    		// An empty last-login string means no account was ever used, and the login
    	    		// screen opens blank.
    	    		String last_login = MyPreference.getLastLogin(this.getApplicationContext());
    				if (last_login.length() > 0) {
    					publishLoginName = last_login;
    					SingleAccount accRem = TwitterAccount.UserList.get(publishLoginName);
    		    		if (accRem != null) {
    		    			publishPassword = accRem.password;
    		    			publishScreenName = accRem.screenName;
    		    		}
    		    		else {
    		    			Intent intent = new Intent(this , LoginAct.class);
    			            intent.setAction("com.veldevan.microblog.action_login_compose");
    			            intent.putExtra("last_login", publishLoginName);
    			            startActivityForResult(intent, LOG_IN);
    		    		}
    				}
    				else {
    					Intent intent = new Intent(this , LoginAct.class);
    		            intent.setAction("com.veldevan.microblog.action_login_compose");
    		            startActivityForResult(intent, LOG_IN);
    				}
    	    	}
    	    	else {
    	    		publishLoginName = publishAcc.getName();
        	    	publishPassword = publishAcc.getPasswd();
        	    	if (publishAcc.getMyProfile() != null)
        	    		publishScreenName = publishAcc.getMyProfile().getScreenName();
        	    	else
        	    		publishScreenName = publishLoginName;
    	    	}
    	    }
    	    //从其他地方读取图片过来
    	    if (input.getExtras() != null) {
		    	//分享照片给HelloTwitter的功能
    		    if (input.getExtras().get(Intent.EXTRA_STREAM) != null) {
    		    	// A shared image is read in two passes. The first pass decodes only the
    		    	// bounds, and the second decodes pixels at a sample size picked from those
    		    	// bounds.
    		    	Uri shareMedia = (Uri) input.getExtras().get(Intent.EXTRA_STREAM);
        			Bitmap bmp=null;
        			BitmapFactory.Options opt = new BitmapFactory.Options();
    		    	// With inJustDecodeBounds set, decodeStream returns null and only fills
    		    	// outWidth and outHeight.
    		    	opt.inJustDecodeBounds = true;
        			if (shareMedia != null) {
        				try {
        	    			InputStream stream = getContentResolver().openInputStream(shareMedia);
        	    			bmp = BitmapFactory.decodeStream(stream, null, opt);
        	    			stream.close();
        	    			sampleSize = 1;
        	    			// Pixel budget: 480000 on newer platforms, 120000 on older ones.
        	    			int totalPixel = SdkTypeGreaterThan16()?480000:120000;
        	    			// The loop stops at the first sampleSize whose next step fits the
        	    			// budget. For 2592x1944 with a budget of 480000: dividing by 2 gives
        	    			// 1,259,712 and dividing by 3 gives 559,872, both too large, so it
        	    			// moves on; dividing by 4 gives 314,928, which fits, and it stops at
        	    			// 3.
        	    			while ((opt.outHeight/(sampleSize+1))*(opt.outWidth/(sampleSize+1)) > totalPixel)
        	    				sampleSize++;
        	    			opt.inSampleSize = sampleSize;
        	    			opt.inJustDecodeBounds = false;
        	    			// The stream is opened again for each attempt, because the bounds pass
        	    			// already consumed one. Each OutOfMemoryError raises the sample size
        	    			// by one and retries, and finally closes every stream.
        	    			while (true) {
        	    				stream = getContentResolver().openInputStream(shareMedia);
        	    				try {
        	    					bmp = BitmapFactory.decodeStream(stream, null, opt);
        	    					break;
        	    				}
        	    				catch (OutOfMemoryError e) {
        	    					sampleSize++;
        	    					opt.inSampleSize = sampleSize;
        	    				}
        	    				finally {
        	    					stream.close();
        	    				}
        	    			}
        	    		} catch (IOException e) {
        					e.printStackTrace();
        				}
        	    	}
        	    	// A shared image replaces any saved draft. Clearing the bundle here keeps the
        	    	// restore step below from overwriting it.
        	    	if (bmp != null) {
        	    		if (DataHolder.crTwitterBundle != null)
        	    			DataHolder.crTwitterBundle.clear();
        				DataHolder.crTwitterBundle = null;
        				bmpToSend = bmp;
        	    	}
    		    }
    		    
    		    //分享超链接给HelloTwitter的功能
    		    if (input.getExtras().getString(DEFAULT_TEXT) != null) {
    		    	// Preset text passed by another screen of this app takes precedence over a
    		    	// generic shared EXTRA_TEXT.
    		    	defaultText = input.getExtras().getString(DEFAULT_TEXT);
    		    	if (DataHolder.crTwitterBundle != null)
        	    		DataHolder.crTwitterBundle.clear();
    				DataHolder.crTwitterBundle = null;
    		    }
    		    else {
    		    	CharSequence cs = input.getExtras().getCharSequence(Intent.EXTRA_TEXT);
    		    	if (cs != null) {
    		    		// A trailing space is added so the user can type right after the shared
    		    		// text.
    		    		defaultText = cs.toString()+" ";
    		    		if (DataHolder.crTwitterBundle != null)
        	    			DataHolder.crTwitterBundle.clear();
    					DataHolder.crTwitterBundle = null;
    		    	}
    		    }
		    }
        	
    	    // Restores the draft saved by onStop. It runs only when no shared content cleared the
    	    // bundle above. Missing coordinates default to 360, meaning no location.
    	    if (DataHolder.crTwitterBundle != null) {
    	    	defaultText = DataHolder.crTwitterBundle.getString(LAST_CLOSE_TEXT);
    	    	bmpToSend = (Bitmap) DataHolder.crTwitterBundle.getParcelable(LAST_CLOSE_BMP);
    	    	latitute = DataHolder.crTwitterBundle.getFloat(LAST_CLOSE_LAT, 360);
    	    	longitute = DataHolder.crTwitterBundle.getFloat(LAST_CLOSE_LONG, 360);
    	    	DataHolder.crTwitterBundle.clear();
    	    	DataHolder.crTwitterBundle = null;
    	    }
    	    
    	    // Receives location results from timer threads and from the location listener, and
    	    // shows toasts or dialogs on the main thread.
    	    updateGPSHandler = new Handler() {

    			@Override
    			public void handleMessage(Message msg) {
    				// Message codes: ADD_LOCAL carries a fix in its data bundle, NO_LOCAL reports
    				// failure, and USE_NETWORK announces the switch from GPS to network
    				// positioning.
    				switch (msg.what) {
    				case ADD_LOCAL:
	    		    	Bundle local = msg.getData();
	    		    	final float lati = local.getFloat(LAST_CLOSE_LAT, 360);
	    	    		final float longi = local.getFloat(LAST_CLOSE_LONG, 360);
	    	    		long time = local.getLong(DATE_LOCALE_GOT);
	    	    		// A fix taken more than 60 seconds before the button press counts as
	    	    		// stale. For example, a press at time T with a fix from T minus 90 s shows
	    	    		// the can't-locate toast.
	    	    		if (time < gpsStartTime-60000) {
	    	    			Toast.makeText(CrTwitterPage.this, R.string.cant_get_local_info, Toast.LENGTH_SHORT).show();
	    	    		}
	    	    		else {
		    	    		Date date_local_get = new Date(time);
		    		    	// Coordinates outside the valid ranges are rejected with an error
		    		    	// toast rather than offered to the user.
		    		    	if ((lati>90) || (lati<-90) || (longi<-180) || (longi>180)) {
		    		    		Toast.makeText(getApplicationContext(), R.string.error_gps, Toast.LENGTH_SHORT).show();
		    		    	}
		    		    	else {
		    		    		// Both options start checked. The multi-choice listener toggles
		    		    		// these flags, and the positive button reads them.
		    		    		final boolean result[] = {true, true};
		    		    		String options[] = {getString(R.string.add_to_text), getString(R.string.add_to_status)};
		    		    		try {
		    		    		// The dialog title shows the time of the fix. A BadTokenException,
		    		    		// raised if the window is gone by the time the result arrives, is
		    		    		// caught and the dialog is skipped.
		    		    		new AlertDialog.Builder(CrTwitterPage.this)
		    		    							.setTitle(getString(R.string.gps_options_title)+"\n"+date_local_get.toLocaleString())
		    		    							.setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener() {
																					                			
																			public void onClick(DialogInterface dialog, int which) {
																				// The first option puts a map link with the
																				// coordinates at the start of the text.
																				if (result[0]) {
																					String localInfo = getString(R.string.i_am_here)+"http://maps.google.com/maps?q="+lati+","+longi+" ";
																					if(contentEdit!=null)
																						contentEdit.getText().insert(0, localInfo);
																				}
																				
																				// The second option stores the coordinates so they
																				// are sent with the post and shown by refreshPage.
																				if (result[1]) {
																					latitute = lati;
																					longitute = longi;
																				}
																				
																				MobclickAgent.onEvent(CrTwitterPage.this, "AddGps");
																				
																				// Redraws the location line and shows the
																				// remove-location button.
																				refreshPage();
																				dialog.dismiss();
																			}
											                			})
											                			.setNegativeButton(R.string.cancel_lbl, new DialogInterface.OnClickListener() {

																				public void onClick(DialogInterface dialog, int which) {
																					dialog.dismiss();
																				}
																			})
											                			.setMultiChoiceItems(options, result, new DialogInterface.OnMultiChoiceClickListener() {
																					
																					public void onClick(DialogInterface dialog, int which,
																							boolean isChecked) {
																						// Records each checkbox change, keyed by option
																						// index.
																						result[which] = isChecked;
																					}
																				})
																				.show();
		    		    		}
		    		    		catch (WindowManager.BadTokenException e) {
		    		    			
		    		    		}
		    		    	}
	    	    		}
		    		    
    		    	break;
    				// No fix was available from any provider.
    				case NO_LOCAL:
    					Toast.makeText(CrTwitterPage.this, R.string.cant_get_local_info, Toast.LENGTH_SHORT).show();
    					break;
    				// After this toast, control falls through to the empty default case.
    				case USE_NETWORK:
    					Toast.makeText(CrTwitterPage.this, R.string.using_mnet_instead, Toast.LENGTH_SHORT).show();
    				default:
    				}
    			}
    		};
    	    
    		// Wires the widgets and fills the editor with defaultText, which must already be final
    		// at this point.
    		initUI();
    	    
    	    // May show null when the login screen was launched above; the LOG_IN result sets the
    	    // name later.
    	    composer.setText(publishScreenName);
    	    //如果是手机一键拍照，就启动相机拍照
    	    if (input.getAction() != null && input.getAction().equals(PHOTO_TO_PUBLISH)) {
    	    	// The camera is asked to write its full image to cacheFile. The folder and an
    	    	// empty file are created first, so after capture a non-empty file shows the photo
    	    	// was saved.
    	    	Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
    	    	/*新建一个专门用于摄像头缓存的文件*/
            	File cameraCacheFolder = new File(TwitterService.APP_FOLDER+"CameraCache/");
        		if(!cameraCacheFolder.exists()) {
        			cameraCacheFolder.mkdir();
        		}
    	    	File cache = new File(cacheFile);
    	    	if (!cache.exists())
					try {
						cache.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
    	    	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///"+cacheFile));
            	startActivityForResult(intent, OPEN_CAMERA);
    	    }
        }
	}
	
	/*从手机的一键启动程序过来的,得到该程序发布图片的快捷启动方式*/
	private void createShortCut() {
		// Builds the launcher shortcut. The intent it opens targets this activity with
		// PHOTO_TO_PUBLISH, so tapping it goes straight to the camera.
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClass(getApplicationContext(), this.getClass());
		shortcutIntent.setAction(PHOTO_TO_PUBLISH);
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "即拍即发");
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.photo_icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        // Returned to the launcher that asked for the shortcut; onCreate then finishes.
        setResult(RESULT_OK, intent);
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
    /**
     * The activity handles configuration changes itself. It reloads the layout and then puts back
     * the typed text, the preview size and the image, all captured beforehand.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		this.getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
		
		//保存为横屏前的样子
		Editable curText = contentEdit.getText();
		// The old layout params are taken before setContentView, because the new layout starts
		// with its default image size.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) Image.getLayoutParams();
		setContentView(R.layout.cr_twitter);
		
		// initUI resets the editor to defaultText, so the saved text must be restored after it,
		// not before.
		initUI();
		
		//恢复为横屏前的样子
		contentEdit.setText(curText);
		Image.setLayoutParams(lp);
		if (bmpToSend!=null) {
			Image.setImageBitmap(bmpToSend);
		}
	}
    
    @Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
    
	@Override
    public void onStart() {
    	super.onStart();
    	// Applies the theme background each time the screen becomes visible, so a theme changed
    	// elsewhere shows up here.
    	this.getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Saves the unsent draft (text, image and coordinates) into DataHolder.crTwitterBundle for the
     * next instance to restore in onCreate.
     */
    @Override
	public void onStop() {
		super.onStop();
		// Skipped once published is set, so a sent post does not come back as a draft.
		if (!published) {
			if (DataHolder.crTwitterBundle == null)
				DataHolder.crTwitterBundle = new Bundle();
			Bundle savingTo = DataHolder.crTwitterBundle;
			if(contentEdit!=null)
				savingTo.putString(LAST_CLOSE_TEXT, contentEdit.getText().toString());
			savingTo.putParcelable(LAST_CLOSE_BMP, bmpToSend);
			savingTo.putFloat(LAST_CLOSE_LAT, latitute);
			savingTo.putFloat(LAST_CLOSE_LONG, longitute);
		}
		// The pinyin resources are released only when the activity is really closing, not when
		// another screen covers it.
		if (this.isFinishing()) {
			PinyinHelper.ReleaseResource();
		}
	}
	
	/**
	 * Handles every result launched from this screen; each branch matches one request code.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == SELECT_IMAGE) {
    		if (resultCode == Activity.RESULT_OK)
    	    {
    			if (data != null) {
    				// The in-app file browser returns a file path in its "file" extra.
    				final String chosenFile = data.getExtras().getString("file");
    				BitmapFactory.Options opt = new BitmapFactory.Options();
    				opt.inJustDecodeBounds = true;
    				// Bounds-only pass: it returns no bitmap and fills outWidth and outHeight for
    				// the sample-size loop below.
    				BitmapFactory.decodeFile(chosenFile, opt);
    	        	// Same sizing as for shared images: the budget is 480000 or 120000 pixels by
    	        	// platform, and sampleSize grows until dividing by the next value fits.
    	        	sampleSize = 1;
    	        	int totalPixel = SdkTypeGreaterThan16()?480000:120000;
    	        	while ((opt.outHeight/(sampleSize+1))*(opt.outWidth/(sampleSize+1)) > totalPixel)
    	        		sampleSize++;
    	        	opt.inSampleSize = sampleSize;
    	        	opt.inJustDecodeBounds = false;
    	        	// Retries with a larger subsample on each OutOfMemoryError. A null bitmap
    	        	// leaves the previous image in place.
    	        	while (true) {
    	        		Bitmap bmp;
    	        		try {
    	        			bmp = BitmapFactory.decodeFile(chosenFile, opt);
    	        		}
    	        		catch (OutOfMemoryError e) {
    	        			sampleSize++;
    	        			opt.inSampleSize = sampleSize;
    	        			continue;
    	        		}
    	        		if (bmp!=null) {
    	        			bmpToSend = bmp;
    	        		}
    	        		break;
    	        	}
    	        	refreshPage();
    			}
    	    }
    	}
    	else if (requestCode == OPEN_CAMERA) {
    		if (resultCode == Activity.RESULT_OK)
    	    {
    			// The camera result may hold the full photo in cacheFile, or only a small bitmap
    			// in its data extra.
    			File file = new File(cacheFile);
    			// The cache file is made empty before the camera starts, so only a written one holds
    			// the photo; otherwise the camera's thumbnail in the result is used.
    			if (file.length() > 0 || data==null) {
    				// Decoded with the same two-pass sizing as the other image sources.
    				BitmapFactory.Options opt = new BitmapFactory.Options();
    				opt.inJustDecodeBounds = true;
    				BitmapFactory.decodeFile(cacheFile, opt);
    	        	sampleSize = 1;
    	        	int totalPixel = SdkTypeGreaterThan16()?480000:120000;
    	        	while ((opt.outHeight/(sampleSize+1))*(opt.outWidth/(sampleSize+1)) > totalPixel)
    	        		sampleSize++;
    	        	opt.inSampleSize = sampleSize;
    	        	opt.inJustDecodeBounds = false;
    	        	while (true) {
    	        		Bitmap bmp;
    	        		try {
    	        			bmp = BitmapFactory.decodeFile(cacheFile, opt);
    	        		}
    	        		catch (OutOfMemoryError e) {
    	        			sampleSize++;
    	        			opt.inSampleSize = sampleSize;
    	        			continue;
    	        		}
    	        		
    	        		if (bmp!=null) {
    	        			bmpToSend = bmp;
    	        		}
    	        		break;
    	        	}
    	        	// The cache file is deleted after decoding, so the next capture starts from an
    	        	// empty file again.
    	        	refreshPage();
    	        	/*将临时文件删除*/
    	        	file.delete();
    	        	
    			}
    			else {
	    			// The camera wrote nothing to the file, so the small "data" bitmap from the
	    			// result is used.
	    			Bitmap bmp = (Bitmap) data.getParcelableExtra("data");
					if (bmp!=null) {
						int w_d = bmp.getWidth();
						int h_d = bmp.getHeight();
						
						// Scaled to its own width and height, so the size does not change.
						bmpToSend = Bitmap.createScaledBitmap(bmp, w_d, h_d, false);
						refreshPage();
					}
    			}
    	    }
    		else {
    			// A cancelled capture ends the screen only when it was opened from the camera
    			// shortcut; otherwise the user stays in the editor.
    			if (getIntent().getAction() != null && getIntent().getAction().equals(PHOTO_TO_PUBLISH)) {
					finish();
				}
    		}
    	}
    	else if (requestCode == VOICE_INPUT) {
    		// The first recognizer result is taken as the best match and inserted at the caret. An
    		// empty list changes nothing.
    		if (resultCode == Activity.RESULT_OK) {
    			@SuppressWarnings("unchecked")
				ArrayList<String> result = (ArrayList<String>) data.getExtras().get(RecognizerIntent.EXTRA_RESULTS);
    			if (result.size() > 0) {
    				int cursor = contentEdit.getSelectionStart();
					contentEdit.getText().insert(cursor, result.get(0));
    			}
    		}
    	}
    	else if (requestCode == LOG_IN) {
    		// Takes the login name and password from LoginAct. A remembered entry for that name
    		// overrides the password and supplies the screen name, otherwise the login name is
    		// shown.
    		if (resultCode == Activity.RESULT_OK) {
    			publishLoginName = data.getStringExtra("extra_login_name");
    	    	publishPassword = data.getStringExtra("extra_login_pw");
    	    	SingleAccount accRem = TwitterAccount.UserList.get(publishLoginName);
	    		if (accRem != null) {
	    			publishPassword = accRem.password;
	    			publishScreenName = accRem.screenName;
	    		}
	    		else
	    			publishScreenName = publishLoginName;
    	    	if (composer != null)
    	    		composer.setText(publishScreenName);
    		}
    	}
    	else if (requestCode == SELECT_PHOTO) {
    		// Gallery or other content picker: the image URI is read through the content resolver
    		// with the same two-pass decode as for shared images.
    		if (resultCode == Activity.RESULT_OK && data != null && data.getData() !=null) {
				Uri shareMedia = data.getData();
    			Bitmap bmp=null;
    			BitmapFactory.Options opt = new BitmapFactory.Options();
		    	opt.inJustDecodeBounds = true;
    			if (shareMedia != null) {
    				try {
    	    			InputStream stream = getContentResolver().openInputStream(shareMedia);
    	    			bmp = BitmapFactory.decodeStream(stream, null, opt);
    	    			stream.close();
    	    			sampleSize = 1;
    	    			int totalPixel = SdkTypeGreaterThan16()?480000:120000;
    	    			while ((opt.outHeight/(sampleSize+1))*(opt.outWidth/(sampleSize+1)) > totalPixel)
    	    				sampleSize++;
    	    			opt.inSampleSize = sampleSize;
    	    			opt.inJustDecodeBounds = false;
    	    			while (true) {
    	    				stream = getContentResolver().openInputStream(shareMedia);
    	    				try {
    	    					bmp = BitmapFactory.decodeStream(stream, null, opt);
    	    					break;
    	    				}
    	    				catch (OutOfMemoryError e) {
    	    					sampleSize++;
    	    					opt.inSampleSize = sampleSize;
    	    				}
    	    				finally {
    	    					stream.close();
    	    				}
    	    			}
    	    		} catch (IOException e) {
    					e.printStackTrace();
    				}
    	    	}
    	    	if (bmp != null) {
    				bmpToSend = bmp;
    				refreshPage();
    	    	}
			}
    	}
    }
	
	/**
	 * Brings the views in line with state: the account name, the location line and its remove
	 * button, and the image preview with its buttons. Called after any change to the coordinates
	 * or bmpToSend.
	 */
	private void refreshPage() {
		composer.setText(publishScreenName);
		
		// Coordinates outside the valid ranges, such as the 360 default, count as no location.
		if (latitute>90 || latitute<-90 || longitute<-180 || longitute>180) {
			findViewById(R.id.RemoveGps).setVisibility(View.GONE);
			TextView gpsInfo = (TextView) findViewById(R.id.GpsInfoText);
			gpsInfo.setText(R.string.add_gps_info);
		}
		else {
			findViewById(R.id.RemoveGps).setVisibility(View.VISIBLE);
			TextView gpsInfo = (TextView) findViewById(R.id.GpsInfoText);
			gpsInfo.setText(getString(R.string.pos_text)+latitute+","+longitute);
		}
		findViewById(R.id.RemoveGps).setOnClickListener(this);
		
		// The preview is scaled only when the image is both taller than 320 and wider than 480.
		// For 1200x900, height becomes 320 and width 320*1200/900 = 426, which fits. For 2000x600,
		// the width would be 1066, so it is capped at 480 and the height becomes 480*600/2000 =
		// 144. A 1000x200 image keeps its size.
		if (bmpToSend!=null) {
			int maxHeight = 320;
			int maxWidth = 480;
			int w_d = bmpToSend.getWidth();
			int h_d = bmpToSend.getHeight();
			int w,h;
			h = h_d;
			w = w_d;
			if (h>maxHeight && w>maxWidth) {
				h = maxHeight;
				w = maxHeight*w_d/h_d;
				if (w>maxWidth) {
					w = maxWidth;
					h = maxWidth*h_d/w_d;
				}
			}
			
			// Only the view's layout size changes; bmpToSend keeps its full resolution for
			// publishing.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) Image.getLayoutParams();
			lp.width = w;
			lp.height = h;
			Image.setLayoutParams(lp);
			Image.setImageBitmap(bmpToSend);
		}
		// With no image, the preview and the remove and rotate buttons are hidden together.
		if (bmpToSend == null) {
			findViewById(R.id.PicBtnFrame).setVisibility(View.GONE);
			Image.setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.PicBtnFrame).setVisibility(View.VISIBLE);
			Image.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks up every widget in the current layout and attaches listeners. Called from onCreate and
	 * again from onConfigurationChanged, after setContentView.
	 */
	public void initUI() {
		contentEdit = (EditText)findViewById(R.id.Content);
		
		publish = (ImageButton)findViewById(R.id.Publish);
		publish.setOnTouchListener(this);
		
		composer = (Button)findViewById(R.id.Composer);
		composer.setOnClickListener(this);
		
		charAvail = (TextView)findViewById(R.id.CharAvailable);
		contentEdit.addTextChangedListener(this);
		// The text watcher is attached first, so setting the text runs afterTextChanged and the
		// character counter starts right.
		contentEdit.setText(defaultText);
		contentEdit.setOnFocusChangeListener(this);
		
		back = (ImageButton)findViewById(R.id.Back);
		back.setOnClickListener(this);
		back.setOnTouchListener(this);
		Image = (ImageView) findViewById(R.id.Image);
		removeImg = (ImageButton) findViewById(R.id.RemoveImg);
		removeImg.setOnClickListener(this);
		rotateImg = (ImageButton) findViewById(R.id.RotateImg);
		rotateImg.setOnClickListener(this);
		insertPic = (ImageButton)findViewById(R.id.LoadPhoto);
		insertPic.setOnClickListener(this);
		emotion = (ImageButton)findViewById(R.id.InsertEmo);
		emotion.setOnClickListener(this);
		publish.setOnClickListener(this);
		mic = (ImageButton)findViewById(R.id.MicroPhone);
		
		// The microphone button is enabled only if some installed activity handles speech
		// recognition; otherwise it stays disabled.
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
		    mic.setOnClickListener(this);
		}
		else {
		    mic.setEnabled(false);
		}
		
		// Location lookup: GPS is tried first with a 15 s check, and if it has no fix and network
		// positioning is on, the code switches to the network provider with a 10 s check.
		// Whichever comes first, a listener update or the timer check, reports to
		// updateGPSHandler.
		gps = (ImageButton)findViewById(R.id.GpsLocation);
		gps.setOnClickListener(new View.OnClickListener() {

			//定时器，用以关闭GPS定位功能
	    	private Timer closeGps;
	    	//定时任务，用以关闭GPS定位功能
	    	private TimerTask closeGpsTask;

			// Both the GPS-fallback path and the network-only path below assign this task.
			private TimerTask closeNetworkTask;
	    	
			// Each press builds a new listener and timer. gpsStartTime marks the press, so
			// ADD_LOCAL can reject fixes from before it.
			public void onClick(View v) {
				gpsStartTime = new Date().getTime();
				final LocationManager locationM = (LocationManager)getSystemService(LOCATION_SERVICE);
		    	final LocationListener locationListener = new LocationListener() {

					public void onProviderDisabled(String provider) {
						Log.d("record", "gps disabled");
						// If the provider is switched off while waiting, updates stop and the
						// pending timer check is cancelled.
						locationM.removeUpdates(this);	//停止GPS定位
						closeGps.cancel();	//取消定时任务
					}

					public void onProviderEnabled(String provider) {
					}

					public void onStatusChanged(String provider, int status,
							Bundle extras) {
						Log.d("record", "gps state "+status);
					}

					// A live fix is sent as ADD_LOCAL, then the timer and updates are cancelled,
					// so each press reports once on this path.
					public void onLocationChanged(Location location) {
						Log.d("record", "gps data arrived");
						Message msg = new Message();
			    		msg.what = ADD_LOCAL;
			    		Bundle gpsData = new Bundle();
			    		gpsData.putFloat(LAST_CLOSE_LAT, (float)location.getLatitude());
			    		gpsData.putFloat(LAST_CLOSE_LONG, (float)location.getLongitude());
			    		gpsData.putLong(DATE_LOCALE_GOT, location.getTime());
			    		msg.setData(gpsData);
			    		// The callback's thread is not assumed; results reach the UI only through
			    		// the handler.
			    		updateGPSHandler.sendMessage(msg);
			    		//已获得定位数据，取消定时任务
			    		closeGps.cancel();
			    		locationM.removeUpdates(this);
					}
				};
				/**
				 * 当使用GPS定位出现了问题，该Handler会切换到使用网络提供的定位信息
				 */
				final Handler startNetwork = new Handler() {
					
					// Runs on the thread that created this Handler, which is the main thread in
					// the click callback, so location updates are registered from a thread with a
					// looper.
					@Override
					public void handleMessage(Message msg) {
						//将使用网络提供的定位信息
						locationM.removeUpdates(locationListener);	//停止上次使用GPS定位的信息
						//重新生成新的定时器，用以取消使用网络定位
						closeGps = new Timer();
						//重新安排新的定时任务，计10s后执行
						closeNetworkTask = new TimerTask() {
					    	
							@Override
							public void run() {
								// After 10 s the network's last known location is reported, or
								// NO_LOCAL if there is none, and listener updates stop.
								Location m_local = locationM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					    		if (m_local == null) {
					    			Log.d("record", "local info not available");
			    	    			Message msg = new Message();
							    	msg.what = NO_LOCAL;
							    	updateGPSHandler.sendMessage(msg);
					    		}
					    		else {
					    			Log.d("record", new Date(m_local.getTime()).toLocaleString()+" network data");
			    	    			Message msg = new Message();
						    		msg.what = ADD_LOCAL;
						    		Bundle gpsData = new Bundle();
						    		gpsData.putFloat(LAST_CLOSE_LAT, (float)m_local.getLatitude());
						    		gpsData.putFloat(LAST_CLOSE_LONG, (float)m_local.getLongitude());
						    		gpsData.putLong(DATE_LOCALE_GOT, m_local.getTime());
						    		msg.setData(gpsData);
						    		updateGPSHandler.sendMessage(msg);
					    		}
					    		// Stops updates even when a fix was found, because the report is
					    		// already sent.
					    		locationM.removeUpdates(locationListener);
							}
						};
						//计10s后执行
						closeGps.schedule(closeNetworkTask, 10000);
						//request geo location from network
						locationM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
						//do as generic handler do
						super.handleMessage(msg);
					}
				};
				
				
				// New timer per press. closeGps may be replaced by the network fallback, and the
				// listener cancels whichever one is current.
				closeGps = new Timer();
				// With GPS on, live updates are requested and a 15 s check falls back to the last
				// known GPS fix.
				if (locationM.isProviderEnabled((LocationManager.GPS_PROVIDER))) {
					locationM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
					closeGpsTask = new TimerTask() {
						@Override
						public void run() {
							// Runs on the timer thread. It uses only the last known fix; live
							// fixes come through the listener.
							Location m_local = locationM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (m_local != null) {
								Log.d("record", new Date(m_local.getTime()).toLocaleString()+" gps data");
							}
							
							// With no GPS fix but network positioning on, the user is told of the
							// switch and startNetwork restarts the lookup on the network provider.
							if (m_local == null && locationM.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
								//if gps is disabled or have error and network is enabled, we should do...
								Message msg = new Message();
					    		msg.what = USE_NETWORK;
					    		updateGPSHandler.sendMessage(msg);
								// Posted, not called directly, so the provider switch happens on
								// the handler's thread and not on this timer thread.
								startNetwork.sendEmptyMessage(0);
							}
							else {
								if (m_local == null) {
									Log.d("record", "local info not available");
									Message msg = new Message();
						    		msg.what = NO_LOCAL;
						    		updateGPSHandler.sendMessage(msg);
								}
								else {
									Message msg = new Message();
									msg.what = ADD_LOCAL;
									Bundle gpsData = new Bundle();
									gpsData.putFloat(LAST_CLOSE_LAT, (float)m_local.getLatitude());
									gpsData.putFloat(LAST_CLOSE_LONG, (float)m_local.getLongitude());
									gpsData.putLong(DATE_LOCALE_GOT, m_local.getTime());
									msg.setData(gpsData);
									updateGPSHandler.sendMessage(msg);
								}
								// Ends GPS updates after reporting either a fix or NO_LOCAL.
								locationM.removeUpdates(locationListener);
							}
						}
					};
					//计15s后执行
					closeGps.schedule(closeGpsTask, 15000);
				}
				else if (locationM.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					// Only network positioning is on, so the lookup uses it straight away with a
					// 10 s check.
					Toast.makeText(CrTwitterPage.this, R.string.only_mnet_available, Toast.LENGTH_SHORT).show();
					locationM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
					closeNetworkTask = new TimerTask() {
				    	
						@Override
						public void run() {
							Location m_local = locationM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				    		if (m_local == null) {
				    			Log.d("record", "local info not available");
		    	    			Message msg = new Message();
						    	msg.what = NO_LOCAL;
						    	updateGPSHandler.sendMessage(msg);
				    		}
				    		else {
				    			Log.d("record", new Date(m_local.getTime()).toLocaleString()+" network data");
		    	    			Message msg = new Message();
					    		msg.what = ADD_LOCAL;
					    		Bundle gpsData = new Bundle();
					    		gpsData.putFloat(LAST_CLOSE_LAT, (float)m_local.getLatitude());
					    		gpsData.putFloat(LAST_CLOSE_LONG, (float)m_local.getLongitude());
					    		gpsData.putLong(DATE_LOCALE_GOT, m_local.getTime());
					    		msg.setData(gpsData);
					    		updateGPSHandler.sendMessage(msg);
				    		}
				    		locationM.removeUpdates(locationListener);				    		
						}
					};
					//计10s后执行
					closeGps.schedule(closeNetworkTask, 10000);
				}
				else {
					// Neither provider is enabled, so no lookup starts.
					Toast.makeText(CrTwitterPage.this, R.string.no_local_serve_available, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		atUser = (ImageButton)findViewById(R.id.AtUser);
		atUser.setOnClickListener(this);
		
		// The first refreshPage is delayed 50 ms through a timer, and the handler brings it back
		// to the main thread, where views may be touched.
		Handler initHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				refreshPage();
			}
		};
		Timer initTimer = new Timer();
		TimerTask initial = new TimerTask() {
			
			@Override
			public void run() {
				initHandler.sendEmptyMessage(0);
			}
		};
		initTimer.schedule(initial, 50);
	}
	/**
	 * Click dispatch for the buttons registered in initUI and for the remove-location button set
	 * in refreshPage.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Composer:
			Intent intent = new Intent(CrTwitterPage.this , LoginAct.class);
			intent.setAction("com.veldevan.microblog.action_login_compose");
            startActivityForResult(intent, LOG_IN);
			break;
		case R.id.MicroPhone:
			Intent in = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// Asks the recognizer for Mandarin in simplified Chinese.
			in.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cmn-Hans-CN");
			startActivityForResult(in, VOICE_INPUT);
			break;
		case R.id.Back:
			finish();
			break;
		// Empty text is refused with a toast. An image opens a size choice first; otherwise the
		// text is sent at once with size index 0.
		case R.id.Publish:
			final Editable text = contentEdit.getText();
			if (text.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.enter_twitter_content, Toast.LENGTH_SHORT).show();
				break;
			}
			else {
				
				// Three sizes are offered: full, half and quarter. For a 1600x1200 image they read
				// 1600*1200, 800*600 and 400*300. The index of the choice goes to publish.
				if (bmpToSend!=null) {
					int width = bmpToSend.getWidth();
					int height = bmpToSend.getHeight();
					String[] options = new String[3];
					options[0] = getString(R.string.big_size_text)+": "+width+" * "+height;
					options[1] = getString(R.string.mid_size_text)+": "+width/2+" * "+height/2;
					options[2] = getString(R.string.small_size_text)+": "+width/4+" * "+height/4;
					new AlertDialog.Builder(this)
										.setTitle(R.string.choose_pub_pic_size)
										.setNegativeButton(R.string.cancel_lbl, new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
										.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
											
											public void onClick(DialogInterface dialog, int which) {
												// Guards the index so only the three listed sizes
												// lead to publishing.
												if (which>=0 && which<3) {
													MobclickAgent.onEvent(CrTwitterPage.this, "Publish", "Pic "+which);
													// publish takes the current coordinates as they are,
													// including 360 when no location was attached.
													TwitterService.publish(publishLoginName, publishPassword, text.toString(), latitute, longitute, bmpToSend, which, CrTwitterPage.this);
													// Marks the post as sent and drops any saved draft
													// before finishing, so onStop keeps nothing.
													published = true;
													if (DataHolder.crTwitterBundle != null)
														DataHolder.crTwitterBundle.clear();
													DataHolder.crTwitterBundle = null;
													dialog.dismiss();
													finish();
												}
											}
										})
										.show();
				}
				else {
					// Text-only post: bmpToSend is null here and the size index 0 goes with it.
					MobclickAgent.onEvent(this, "Publish", "Text");
					TwitterService.publish(publishLoginName, publishPassword, text.toString(), latitute, longitute, bmpToSend, 0, this);
					published = true;
					if (DataHolder.crTwitterBundle != null)
						DataHolder.crTwitterBundle.clear();
					DataHolder.crTwitterBundle = null;
					finish();
				}
			}
			break;
		case R.id.LoadPhoto:
			// Options by index: 0 opens the in-app file browser, 1 a content picker for images, 2
			// the camera writing to cacheFile. The dialog closes after any choice.
			new AlertDialog.Builder(this)
							.setNegativeButton(R.string.cancel_lbl, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
							.setSingleChoiceItems(R.array.load_pic_options, -1, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									switch(which) {
									case 0:
										Intent intent = new Intent(CrTwitterPage.this, FileExplorerPage.class);
						            	startActivityForResult(intent, SELECT_IMAGE);
										break;
									case 1:
										Intent intent2 = new Intent();
										intent2.setAction(Intent.ACTION_GET_CONTENT);
										intent2.setType("image/*");
										startActivityForResult(intent2, SELECT_PHOTO);
										break;
									// Same camera setup as the shortcut path in onCreate: folder,
									// empty cache file, then EXTRA_OUTPUT pointing at it.
									case 2:
										Intent intent3 = new Intent("android.media.action.IMAGE_CAPTURE");
										
										/*新建一个专门用于摄像头缓存的文件*/
						            	File cameraCacheFolder = new File(TwitterService.APP_FOLDER+"CameraCache/");
										if(!cameraCacheFolder.exists()) {
											cameraCacheFolder.mkdir();
										}
						            	File cache = new File(cacheFile);
						            	if (!cache.exists())
											try {
												cache.createNewFile();
											} catch (IOException e) {
												e.printStackTrace();
											}
						            	intent3.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///"+cacheFile));
										startActivityForResult(intent3, OPEN_CAMERA);
										break;
									default:
									}
									dialog.dismiss();
								}
							})
							.show();
			break;
		// Emotion picker: a gallery of tabs above a grid. Tab 0 is loaded first, and picking an
		// icon inserts its text at the caret and closes the dialog.
		case R.id.InsertEmo:
			final Dialog emoDialog = new Dialog(this);
			emoDialog.setTitle(R.string.choose_emotion_title);
			emoDialog.setContentView(R.layout.emotion_dialog);
			Gallery emoTab = (Gallery) emoDialog.findViewById(R.id.EmoTab);
			final GridView emoGrid = (GridView) emoDialog.findViewById(R.id.EmotionGrid);
			final EmoTabAdapter tabAdapter = new EmoTabAdapter(getApplicationContext());
			// The adapter is told which tab is chosen, so it can draw that tab highlighted.
			tabAdapter.setChosen(0);
			emoTab.setAdapter(tabAdapter);
			emoTab.setSelection(1);
			
			// The grid starts with the first tab's icons, matching setChosen(0).
			EmotionClass tab = (EmotionClass) tabAdapter.getItem(0);
			final EmotionAdapter adapter = new EmotionAdapter(this, tab);
			emoGrid.setAdapter(adapter);
			emoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					String txt = (String) adapter.getItem(arg2);
					int cursor = contentEdit.getSelectionStart();
					contentEdit.getText().insert(cursor, txt);
					emoDialog.dismiss();
				}
			});
			// Choosing a tab swaps the grid adapter and its click listener, so inserts come from
			// the new tab's icons.
			emoTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {	
					EmotionClass tab = (EmotionClass) tabAdapter.getItem(arg2);
					final EmotionAdapter adapter = new EmotionAdapter(CrTwitterPage.this, tab);
					emoGrid.setAdapter(adapter);
					emoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							String txt = (String) adapter.getItem(arg2);
							int cursor = contentEdit.getSelectionStart();
							contentEdit.getText().insert(cursor, txt);
							emoDialog.dismiss();
						}
					});
					// Tabs are highlighted by comparing each visible child's Integer tag with the
					// chosen position; the padding is set again after each background change.
					tabAdapter.setChosen(arg2);
					for (int i=0; i<emoTab.getChildCount(); i++) {
						if (arg2 == ((Integer) emoTab.getChildAt(i).getTag()).intValue()) {
							((Button)emoTab.getChildAt(i)).setBackgroundResource(R.drawable.blog_btn_bg);
						}
						else {
							((Button)emoTab.getChildAt(i)).setBackgroundColor(Color.argb(0, 0, 0, 0));
						}
						((Button)emoTab.getChildAt(i)).setPadding(20, 10, 20, 10);
					}
				}
			});
			emoDialog.show();
			break;
		case R.id.AtUser:
			// The progress dialog can be cancelled. Cancelling clears initialingUsersData, so the
			// loader thread discards its result.
			final ProgressDialog pdialog = ProgressDialog.show(this, getString(R.string.wait_lbl), getString(R.string.initial_users_data), false, true, new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					// Only clears the flag; the thread itself keeps running to its check.
					initialingUsersData = false;
				}
			});
			final Dialog atUserDialog = new Dialog(this);
			atUserDialog.setContentView(R.layout.at_user_dialog);
			atUserDialog.setTitle(R.string.choose_user_title);
			final ListView NameList = (ListView) atUserDialog.findViewById(R.id.NameList);
			// Created on the main thread, so the picker dialog is shown there when the loader
			// thread signals.
			final Handler initialComplete = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					atUserDialog.show();
				}
			};
			// Set before the thread starts, so a cancel of the progress dialog is not undone by it.
			initialingUsersData = true;
			// Loads the @-name dictionary off the main thread with an empty filter, then fills the
			// list and search box of the picker.
			new Thread() {
				@Override
				public void run() {
					DbConnector dbHelper = DbConnector.getConnector(CrTwitterPage.this.getApplicationContext());
					// Each row is a String array. Column 0 is the name inserted into the text;
					// columns 1 and 2 are only searched.
					final List<String[]> names = dbHelper.queryAtUserDictionary("");
					dbHelper.close();
					
					// Checked after the query, so a cancel during loading stops the picker from
					// opening.
					if (!initialingUsersData)
						return;
					
					// Runs only after a load that was not cancelled.
					pdialog.dismiss();
					final EditText searchText = (EditText) atUserDialog.findViewById(R.id.SearchText);
					atUserDialog.findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							atUserDialog.dismiss();
						}
					});
					// Starts with the full name list before any search text is typed.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            CrTwitterPage.this.getApplicationContext(), android.R.layout.simple_list_item_1);
					for (int i=0; i<names.size(); i++) {
						adapter.add(names.get(i)[0]);
					}
					NameList.setAdapter(adapter);
					NameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							int cursor = contentEdit.getSelectionStart();
							// Inserts "@name " at the caret, with a space so typing can go on
							// after it.
							contentEdit.getText().insert(cursor, "@"+arg0.getItemAtPosition(arg2).toString()+" ");
							atUserDialog.dismiss();
						}
					});
					
					// Each change in the search box rebuilds the list from the names loaded once
					// above.
					searchText.addTextChangedListener(new TextWatcher() {

						public void afterTextChanged(Editable s) {}

						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {}
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
		                            CrTwitterPage.this.getApplicationContext(), android.R.layout.simple_list_item_1);
							// Only the query is lower-cased; row values are compared as stored. A
							// row matches if any of its three columns contains the query.
							String noCaseS = s.toString().toLowerCase();
							for (int i=0; i<names.size(); i++) {
								if ((names.get(i))[0].contains(noCaseS) || (names.get(i))[1].contains(noCaseS) || (names.get(i))[2].contains(noCaseS))
									adapter.add((names.get(i))[0]);
							}
							NameList.setAdapter(adapter);
						}
					});
					
					// Signals the main thread to show the picker; the flag is then cleared so a
					// later cancel has no effect.
					initialComplete.sendEmptyMessage(0);
					initialingUsersData = false;
				}
			}.start();
			break;
		case R.id.RemoveGps:
			// Resets both coordinates to the 360 "no location" value.
			latitute = longitute = 360;
			refreshPage();
			break;
		case R.id.RemoveImg:
			bmpToSend = null;
			refreshPage();
			break;
		case R.id.RotateImg:
			// Rotates 90 degrees clockwise onto a new bitmap with width and height swapped. The
			// case then falls through to default, which only breaks.
			if (bmpToSend != null) {
				int h_d = bmpToSend.getHeight();
				int w_d = bmpToSend.getWidth();
				
				// The target is h by w. For example, an 800x600 (w x h) image becomes 600x800.
				Bitmap target = Bitmap.createBitmap(h_d, w_d, Bitmap.Config.ARGB_8888);
				
				Canvas canvasBmp = new Canvas(target);
				Matrix matrix = new Matrix();
				// Rotating about (h/2, h/2) maps a point (x, y) to (h - y, x), so the rotated
				// image fills the target from 0 to h across and 0 to w down.
				matrix.setRotate(90, h_d/2, h_d/2);
				canvasBmp.drawBitmap(bmpToSend, matrix, new Paint());

				// The rotated copy becomes the image to send; the unrotated one is no longer
				// referenced here.
				bmpToSend = target;
				refreshPage();
			}
		default:break;
		}
	}
	/**
	 * The length counted at the last edit. It is kept so the over-limit toast appears only when
	 * the count crosses 140, not on every later keystroke.
	 */
	private int charCount = 0;
	/**
	 * Updates the counter after each edit from the editor's whole text, not from the changed part.
	 */
	public void afterTextChanged(Editable s) {
		String content = contentEdit.getText().toString();
		try {
			// Counts in GBK bytes divided by two, so ASCII characters are worth half and Chinese
			// characters one. For example "abcd" counts 2 and "你好" counts 2; an odd byte count
			// rounds down, so "abc" counts 1.
			int used=content.getBytes("gbk").length/2;
			// The toast shows only on the edit that crosses from 140 or less to over 140.
			if (charCount <= 140 && used > 140)
				Toast.makeText(this, R.string.over_input_limit, Toast.LENGTH_SHORT).show();
			charCount = used;
			if (charCount>140)
				charAvail.setTextColor(Color.RED);
			else
				charAvail.setTextColor(Color.BLACK);
			charAvail.setText(charCount+"/140");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {}
	/**
	 * On any focus change, gaining or losing, the caret moves to the end of the text.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		Editable txt = contentEdit.getText();
		int length = txt.length();
		contentEdit.setSelection(length, length);
	}

	/**
	 * Changes the header background to show which header button is pressed, and restores it on
	 * release or cancel.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.Back:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_left_pressed);
			}
			else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}
			break;
		case R.id.Publish:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_right_pressed);
			}
			else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}
			break;
		default:
			break;
		}
		// Returning false lets the view go on to handle the event, so the Back and Publish click
		// listeners still fire.
		return false;
	}
}
