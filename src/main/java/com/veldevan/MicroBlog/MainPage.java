/*
 * Hosts the app's main screen: four list displays, one at a time in the body frame, with a header,
 * a refresh button and four bottom tabs. onCreate starts the background service, builds the UI and
 * runs one-off startup checks. About 100 ms later it posts to a handler that picks the account
 * from the launching intent, the remembered last login, or a login screen. Login results and
 * background events arrive as messages on freshingHandler, which calls refreshPage to swap the
 * visible display and restyle the tabs. The shared static DataHolder.account and thisAct tie this
 * page to static helpers and other screens, and onDestroy either keeps the service running or
 * tears the whole process down.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.veldevan.MicroBlog.ContentStub.ListDisplay;
import com.veldevan.MicroBlog.ContentStub.MyBlogListDisplay;
import com.veldevan.MicroBlog.ContentStub.MyCommentListDisplay;
import com.veldevan.MicroBlog.ContentStub.MyFriendsListDisplay;
import com.veldevan.MicroBlog.ContentStub.MyMessageListDisplay;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.service.BackupRestore;
import com.veldevan.MicroBlog.service.SingleAccount;
import com.veldevan.MicroBlog.service.TwitterAccount;
import com.veldevan.MicroBlog.service.TwitterService;
import com.veldevan.MicroBlog.twitter.TwitterException;
import com.veldevan.MicroBlog.widget.TwitterWidgetProvider;
import com.veldevan.MicroBlog.widget.TwitterWidgetProviderBig;
import com.veldevan.MicroBlog.widget.TwitterWidgetProviderSmall;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.pinyin4j.PinyinHelper;

public class MainPage extends Activity implements View.OnClickListener,
		View.OnTouchListener {
	/**
	 * Codes for msg.what on the handler returned by getHandler and getFreshingHandler.
	 * MENU_EDIT_PROFILE and MENU_UPDATE_EMOTION are menu item ids that sit among them.
	 */
	public final static int THEME_CHANGED = 10;
	public final static int HAS_NEW_DATA = 9;
	public final static int USER_SWITCHED = 8;
	public final static int MENU_EDIT_PROFILE = 12;
	public final static int MENU_UPDATE_EMOTION = 13;
	public final static int FRESHING_SIGN = 3;
	public final static int SET_TITLE = 21;
	public final static int FIRST_LOAD = 6;
	public final static int LOGGED_IN = 4;
	public final static int OPERATION_FINISHED = 16;
	public final static int GO_MANAGE_GROUP = 31;
	protected static final int REFRESH_DATA = 0;
	protected static final int REFRESH_IMAGE = 1;
	protected static final int GET_ERROR_LOG = 2;
	/**
	 * FOLLOW_US is the reply code passed to addFriend, and LOG_IN is the request code for the
	 * LoginAct result that onActivityResult checks.
	 */
	private static final int FOLLOW_US = 5;
	private static final int LOG_IN = 1;
	/**
	 * Extra keys read by the init handler in onCreate, by onNewIntent and by onActivityResult.
	 */
	public static final String EXTRA_LOGIN_PASSWD = "extra_login_pw";
	public static final String EXTRA_LOGIN_NAME = "extra_login_name";
	public static final String EXTRA_TOPSTATUS_ID = "extra_topstatus_id";
	public static final String EXTRA_IF_FOCUS_US = "extra_if_focus_us";
	public static final String CHOSEN_TAB = "chosen_tab";
	public static final String SUB_TAB = "sub_tab";
	/**
	 * Intent actions that the init handler and onNewIntent route on; any other action, or none,
	 * takes the plain-launch path.
	 */
	public static final String VIEW_UNREAD_BLOG = "com.veldevan.microblog.action.view_unread_blog";
	public static final String VIEW_WIDGET_USER = "com.veldevan.microblog.action.view_widget_user";
	/**
	 * Read by getUpdateInfo; the expected response format is described there.
	 */
	private static final String updateUrl = "http://updates.microblog.example/latestversion";
	static boolean errorCatched = false;
	/**
	 * onStart reloads the friends list when this is set and the friends tab is showing subtab 0,
	 * then clears it on every start.
	 */
	public static boolean followingChanged = false;

	/**
	 * Returns the handler created in initData, which is null until onCreate has run initData.
	 */
	public Handler getFreshingHandler() {
		return freshingHandler;
	}

	/**
	 * Set in onStart and cleared in onStop and onDestroy, so it is non-null only while this page
	 * is started; isAlive, getHandler and the init handler rely on that.
	 */
	private static Context thisAct = null;

	/**
	 * Always stores the text, but shows it only while titleDisplay is true; otherwise the new-data
	 * banner stays, and the stored title comes back when setTitleDisplay runs again.
	 */
	private void setTitleTxt(String titleTxt) {
		titleText = titleTxt;
		if (titleDisplay && editProfile != null)
			editProfile.setText(titleText);
	}

	private void setTitleTxt(int titleTxtId) {
		titleText = getString(titleTxtId);
		if (titleDisplay && editProfile != null)
			editProfile.setText(titleText);
	}

	/**
	 * With ifDisplay false, builds a banner from DataHolder.account.hasNewData(0..3), which must
	 * be non-null here. The loop stops at the first index with a count above zero, so only one
	 * kind is ever named. For example, counts 0, 2, 5, 1 give "2" plus count_of_cmt. Index 3 adds
	 * the new_twitter text with no number.
	 */
	private void setTitleDisplay(boolean ifDisplay) {
		titleDisplay = ifDisplay;
		if (editProfile != null)
			if (!titleDisplay) {
				String toShow = "";
				for (int i = 0; i < 4; i++) {
					int hasNew = DataHolder.account.hasNewData(i);
					if (hasNew > 0) {
						if (i == 0) {
							toShow += hasNew + getString(R.string.count_of_atme);
							break;
						}
						if (i == 1) {
							toShow += hasNew + getString(R.string.count_of_cmt);
							break;
						}
						if (i == 2) {
							toShow += hasNew
									+ getString(R.string.count_of_new_msg);
							break;
						}
						if (i == 3) {
							toShow = getString(R.string.new_twitter) + toShow;
							break;
						}
					}
				}
				// When nothing is new, it drops back to title mode, so a later setTitleTxt shows
				// again at once.
				if (toShow.length() > 0)
					editProfile.setText(getString(R.string.has_text) + toShow
							+ getString(R.string.click_to_read));
				else {
					titleDisplay = true;
					editProfile.setText(titleText);
				}
			} else
				editProfile.setText(titleText);
	}

	public static boolean isAlive() {
		return thisAct != null;
	}

	/**
	 * Returns null when no MainPage is started, so callers must check before sending.
	 */
	public static Handler getHandler() {
		return thisAct == null ? null
				: ((MainPage) thisAct).getFreshingHandler();
	}

	/**
	 * The FIRST_LOAD handler shows the welcome toast and reloads the current tab and subtab.
	 */
	public static void firstLoad() {
		if (thisAct != null) {
			Message msg = new Message();
			msg.what = FIRST_LOAD;
			if (getHandler() != null)
				getHandler().sendMessage(msg);
		}
	}

	/**
	 * Shows tab showTab (0..3 index into listDisplay; a negative value such as -1 from a missing
	 * CHOSEN_TAB extra becomes 0) and passes subTab to that display's onSwitch. It returns without
	 * changes when there is no account, or when it has no profile and still cannot connect.
	 */
	protected void refreshPage(int showTab, int subTab) {
		// Pinyin resources are freed whenever any tab but 3 is shown, and are left loaded for tab
		// 3.
		if (showTab != 3)
			PinyinHelper.ReleaseResource();
		if (DataHolder.account == null)
			return;
		if (DataHolder.account.getMyProfile() == null) {
			DataHolder.account.verifyConnection();
			if (!DataHolder.account.isConnected())
				return;
		}
		// Clears the notification posted under the signed-in user's profile id, since that user is
		// now looking at the page.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(DataHolder.account.getMyProfile().getId());
		// Tab 0 sets no title here, so the screen name set at login stays.
		switch (showTab) {
		case 1:
			if (editProfile != null)
				setTitleTxt(R.string.my_comment);
			break;
		case 2:
			if (editProfile != null)
				setTitleTxt(R.string.my_message);
			break;
		case 3:
			if (editProfile != null)
				setTitleTxt(R.string.my_friends);
			break;
		}
		chosenTab = showTab;
		if (chosenTab < 0)
			chosenTab = 0;
		// Views are swapped only when the tab changes. The old display is destroyed first, then
		// the new one reattaches to content with freshingHandler and draws. onSwitch still runs on
		// every call, so picking another subtab of the same tab works.
		if (curDisplay != listDisplay[chosenTab]) {
			if (curDisplay != null)
				curDisplay.onDestroy();
			listDisplay[chosenTab].changeRootView(this, content, freshingHandler);
			listDisplay[chosenTab].display();
			curDisplay = listDisplay[chosenTab];
		}
		listDisplay[chosenTab].onSwitch(subTab);
		// Resets all four tabs to the plain background and the "tab1".."tab4" icons found by
		// resource name, then marks the chosen one with "tab_cur" plus its 1-based number; for
		// example, chosenTab 2 uses tab_cur3.
		for (int i = 0; i < 4; i++) {
			((View) tab[i].getParent())
					.setBackgroundResource(R.drawable.bottom_tab_bg);
			tab[i].setImageResource(getResources().getIdentifier("tab" + (i + 1),
							"drawable", getPackageName()));
		}
		((View) tab[chosenTab].getParent()).setBackgroundResource(R.drawable.tab_pressed);
		tab[chosenTab].setImageResource(getResources().getIdentifier("tab_cur" + (chosenTab + 1),
						"drawable", getPackageName()));
		MobclickAgent.onEvent(this, "MainPageTab", "Tab" + (chosenTab) + " SubTab" + subTab);
	}

	/**
	 * -1 means no tab has been shown yet; onConfigurationChanged restores a tab only when this is
	 * 0 or above.
	 */
	int chosenTab = -1;
	/**
	 * Fixed by index: 0 blog list, 1 comments, 2 messages, 3 friends. initUI creates them once and
	 * they outlive layout rebuilds, so their cursors and current subtabs survive.
	 */
	ListDisplay[] listDisplay = new ListDisplay[4];
	ListDisplay curDisplay = null;
	ImageButton[] tab = new ImageButton[4];
	ImageButton refresh;
	Handler freshingHandler;
	ImageButton compose;
	/**
	 * The animation currently on the refresh button, kept so it can be stopped before it is
	 * replaced and when the page finishes.
	 */
	AnimationDrawable freshIcon = null;
	Button editProfile;
	LinearLayout content;
	/**
	 * titleText is the last title asked for; titleDisplay chooses between showing it and the
	 * new-data banner.
	 */
	private String titleText = "";
	private boolean titleDisplay = true;
	/**
	 * Set after sending the user off to fetch an emotion package; onStart then reloads emotions
	 * once.
	 */
	boolean forceInitEmotion = false;
	/**
	 * Filled from the login result and used once by the LOGGED_IN handler, which clears it after
	 * following.
	 */
	boolean ifFocusUs = false;
	
	/**
	 * Gives the header frame its left or right pressed background while Compose or Refresh is held
	 * down, and restores it on up or cancel. It always returns false, so onClick still fires.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event) {  
		View headF = findViewById(R.id.HeadFrame);
		if(headF != null)
	    switch (v.getId()) {  
        case R.id.Compose:  
             if (event.getAction() == MotionEvent.ACTION_DOWN){
            	 headF.setBackgroundResource(R.drawable.head_bg_left_pressed);
	     		return false;
            }  
            else if (event.getAction() == MotionEvent.ACTION_CANCEL ) {
            	headF.setBackgroundResource(R.drawable.head_bg);
            } else if(event.getAction() == MotionEvent.ACTION_UP){
            	headF.setBackgroundResource(R.drawable.head_bg);
            } 
             break;
	    case R.id.Refresh:
	        if (event.getAction() == MotionEvent.ACTION_DOWN){
	        	headF.setBackgroundResource(R.drawable.head_bg_right_pressed);
	     		return false;
	        }
	        else if (event.getAction() == MotionEvent.ACTION_CANCEL ) {
	        	headF.setBackgroundResource(R.drawable.head_bg);
	        } else if(event.getAction() == MotionEvent.ACTION_UP){
	        	headF.setBackgroundResource(R.drawable.head_bg);
	        } 
        	break;
	    }
       return false;  
	}
	

	/**
	 * Clears thisAct and the account's per-screen data on the main thread, then does database
	 * shrinking and shutdown work on a worker thread.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		thisAct = null;
		if(DataHolder.account != null)
		{
			DataHolder.account.onQuitDetailUser();
			DataHolder.account.clearData(null, 0);
		}
		// killself is true only after the Quit choice in the back-key dialog. Otherwise account
		// threads are cleared and the service keeps running.
		Thread t = new Thread() {
			public void run() {
				MainPage.ShrinkDataBase(getApplicationContext());
				Log.d("dbrecord","destroy self");
				if(!killself)
				{
					// Keys are copied to an array before the loop so the pool is not walked by a
					// live key-set iterator.
					Set<String> loginSet = TwitterAccount.getUserPool().keySet();
					String[] logins = new String[loginSet.size()];
					loginSet.toArray(logins);
					for (int i = 0; i < logins.length; i++) {
						TwitterAccount acc = TwitterAccount.getUserPool().get(
								logins[i]);
						acc.clearThread();
					}
				} else {
					// For each account in the pool, builds the service intent with the fetch
					// action and the login as category and cancels the alarm that matches it. The
					// service is then stopped and the process ends.
					AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					if (TwitterAccount.getUserPool() != null) {
						Set<String> loginSet = TwitterAccount.getUserPool()
								.keySet();
						String[] logins = new String[loginSet.size()];
						loginSet.toArray(logins);
						for (int i = 0; i < logins.length; i++) {
							Intent nextIn = new Intent(
									getApplicationContext(),
									TwitterService.class);
							nextIn.setAction("com.veldevan.microblog.fetch");
							nextIn.addCategory(logins[i]);
							PendingIntent pIntent = PendingIntent
									.getService(getApplicationContext(), 0,
											nextIn,
											PendingIntent.FLAG_CANCEL_CURRENT);
							alarm.cancel(pIntent);
						}
					}
					Intent stopServiceIn = new Intent(getApplicationContext(),
							TwitterService.class);
					stopService(stopServiceIn);
					
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			}
		};
		t.start();
	}

	protected boolean killself = false;
	private static boolean pinyinWarmedUp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One warm-up pinyin conversion per process, on a worker thread, so the converter's data
		// is loaded once; the static flag stops repeats across activity instances.
		if (!pinyinWarmedUp) {
			new Thread() {
				public void run() {
					super.run();
					Cn2Spell.converterToAll("口袋微博");
					PinyinHelper.ReleaseResource();
				}
			}.start();
			pinyinWarmedUp = true;
		}
		// Gets the shared connector and closes it before the account list is loaded.
		DbConnector.getConnector(getApplicationContext()).close();
		// Fills TwitterAccount.UserList, which the login lookups in the init handler and
		// onNewIntent read.
		TwitterAccount.LoadUserList(getApplicationContext());
		Intent srv = new Intent(getApplicationContext(), TwitterService.class);
		startService(srv);
		// initData has to come before prepareUI, because initUI hands freshingHandler to the list
		// display constructors and it would be null otherwise.
		initData();
		prepareUI();
		CatchLogError();
		// Short-circuit chain: the install dialog, then the changelog, then the emotion-package
		// prompt, and only if none of them shows is the update check started. At most one of the
		// first three appears per launch.
		if (!CheckIfJustInstalled() && !CheckIfJustUpdated())
			if (!getEmotionPackage())
				getUpdateInfo();
		// A failure while loading emotions is ignored and startup goes on.
		try {
			EmotionDefine.init(getApplicationContext(), true);
		} catch (Exception e) {
		}
		setTitleTxt(R.string.logging_in);
		// The handler is created on the main thread, so the account routing below runs there after
		// the 100 ms timer fires, once onCreate has returned.
		final Handler initHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Skips routing if the page was stopped before the delayed message arrived.
				if (thisAct == null)
					return;
				Intent in = getIntent();
				if (in.getAction() != null
						&& in.getAction().equals(VIEW_UNREAD_BLOG)) {// 直接查看最新博文
					if (curDisplay != null) {
						curDisplay.onDestroy();
						curDisplay = null;
					}
					setTitleTxt(R.string.logging_in);
					String login = in.getStringExtra(EXTRA_LOGIN_NAME);
					String passwd = in.getStringExtra(EXTRA_LOGIN_PASSWD);
					long topId = in.getLongExtra(EXTRA_TOPSTATUS_ID, 0);
					// With no usable credentials, it logs in with the last login and its saved
					// password; if that login is not remembered, it opens the login screen.
					if (login == null || passwd == null
							|| login.length() <= 0) {
						login = MyPreference.getLastLogin(getApplicationContext());
						SingleAccount accRem = TwitterAccount.UserList
								.get(login);
						if (accRem != null)
							DataHolder.account = TwitterAccount.LoginUser(
									MainPage.this, -1, login, accRem.password,
									freshingHandler, LOGGED_IN);
						else {
							Intent intent = new Intent(MainPage.this,
									LoginAct.class);
							startActivityForResult(intent, LOG_IN);
						}
					} else {
						// Reuses an account already in the pool, and only logs in when none exists
						// for this login.
						DataHolder.account = TwitterAccount
								.getAccountByLoginName(login);
						if (DataHolder.account == null)
							DataHolder.account = TwitterAccount.LoginUser(
									MainPage.this, -1, login, passwd,
									freshingHandler, LOGGED_IN);
						else {
							// Missing extras give -1: refreshPage turns the tab into 0, and
							// onSwitch receives -1.
							int showTab = in.getIntExtra(CHOSEN_TAB, -1);
							int subTab = in.getIntExtra(SUB_TAB, -1);
							DataHolder.account.verifyConnection();
							if (DataHolder.account.isConnected()) {
								refreshPage(showTab, subTab);
								if (curDisplay != null) {
									// A positive status id positions the list at that status;
									// otherwise the list scrolls to the top.
									if (topId > 0)
										curDisplay.setTopId(topId);
									else
										curDisplay.moveTop();
								}
							} else {
								DataHolder.account.connect(freshingHandler,
										LOGGED_IN);
								chosenTab = showTab;// 等待重连接成后再刷新
							}
						}
					}
				} else if (in.getAction() != null
						&& in.getAction().equals(VIEW_WIDGET_USER)) {// 查看widget错误请求
					// A widget request with no login name is dropped.
					String login = in.getStringExtra(EXTRA_LOGIN_NAME);
					if (login == null || login.length() == 0) {
						return;
					}
					String passwd = in.getStringExtra(EXTRA_LOGIN_PASSWD);
					// A different or absent account triggers a login. The same account is only
					// reconnected, or refreshed on tab 0 if already connected.
					if (DataHolder.account == null
							|| !(login.equals(DataHolder.account.getName()))) {
						SingleAccount accRem = TwitterAccount.UserList
								.get(login);
						// The saved password is used only when the extra has none and the login is
						// remembered; otherwise the extra's password is passed, even if it is null
						// or empty.
						if ((passwd == null || passwd.length() == 0)
								&& accRem != null)
							DataHolder.account = TwitterAccount.LoginUser(
									MainPage.this, -1, login, accRem.password,
									freshingHandler, LOGGED_IN);
						else
							DataHolder.account = TwitterAccount.LoginUser(
									MainPage.this, -1, login, passwd,
									freshingHandler, LOGGED_IN);
					} else {
						if (!DataHolder.account.isConnected())
							DataHolder.account.connect(freshingHandler,
									LOGGED_IN);
						else
							refreshPage(0, 0);
					}
				} else {
					// Plain launch: reconnects the current account, or logs in the last one, or
					// asks for credentials.
					if (DataHolder.account != null) {
						if (!DataHolder.account.isConnected())
							DataHolder.account.connect(freshingHandler,
									LOGGED_IN);
						else
							refreshPage(0, 0);
					} else {
						String last_login = MyPreference.getLastLogin(getApplicationContext());
						SingleAccount accRem = TwitterAccount.UserList.get(last_login);
						if (accRem != null)
							DataHolder.account = TwitterAccount.LoginUser(
									MainPage.this, -1, last_login,
									accRem.password, freshingHandler, LOGGED_IN);
						else {
							Intent intent = new Intent(MainPage.this,
									LoginAct.class);
							startActivityForResult(intent, LOG_IN);
						}
					}
				}
			}
		};
		// One-shot timer; its task cancels the timer so the thread ends.
		final Timer initTimer = new Timer();
		TimerTask initial = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				initHandler.sendMessage(msg);
				// The timer's thread ends after this one run.
				initTimer.cancel();
			}
		};
		initTimer.schedule(initial, 100);
	}

	/**
	 * Only creates freshingHandler; every display and login call made later posts to it.
	 */
	private void initData() {
		freshingHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESH_DATA:
				case REFRESH_IMAGE:
					break;
				// arg1 above 0 starts the loading animation and disables refresh. Exactly 0
				// restores the icon and enables it. Any value 0 or below then tries the new-data
				// banner, so a negative value changes only the title.
				case FRESHING_SIGN:
					int m_fresh = msg.arg1;
					if (refresh != null) {
						if (m_fresh > 0) {
							refresh.setImageResource(R.anim.loading_anim);
							if (freshIcon != null)
								freshIcon.stop();
							freshIcon = (AnimationDrawable) refresh
									.getDrawable();
							freshIcon.start();
							refresh.setEnabled(false);
						} else if (m_fresh == 0) {
							if (freshIcon != null)
								freshIcon.stop();
							refresh.setImageResource(R.drawable.refresh_btn);
							refresh.setEnabled(true);
						}
					}
					if (m_fresh <= 0)
						setTitleDisplay(false);
					break;
				// A TwitterException in obj sets a wrong-password title only when its message has
				// one of the two checked texts; other errors leave "logging in". Otherwise, with
				// an account, it saves the last login and shows the screen name when a profile
				// exists, then always verifies the connection and shows tab 0.
				case LOGGED_IN:
					Log.d("record", "loged in received");
					if (msg.obj != null && msg.obj instanceof TwitterException) {
						TwitterException e = (TwitterException) msg.obj;
						if (e.getMessage().contains(
								"Received authentication challenge is null"))
							setTitleTxt(R.string.login_wrong_pw);
						else if (e.getMessage().contains("password+error"))
							setTitleTxt(R.string.login_wrong_pw);
					} else if (DataHolder.account != null) {
						if (DataHolder.account.getMyProfile() != null) {
							MyPreference.setLastLogin(
									getApplicationContext(),
									DataHolder.account.getName());
							setTitleTxt(DataHolder.account.getMyProfile()
									.getScreenName());
							// The follow reply comes back to this handler as FOLLOW_US.
							if (ifFocusUs) {
								DataHolder.account.addFriend(
										getApplicationContext(), 1731406632,
										this, FOLLOW_US);
								Log.d("record", "add us");
								ifFocusUs = false;
							}
							DataHolder.account
									.initNotRead(getApplicationContext());
						} else
							setTitleTxt(R.string.login_fail);
						DataHolder.account.verifyConnection();
						refreshPage(0, 0);
					}
					break;
				case FIRST_LOAD:
					Toast.makeText(getApplicationContext(),
							R.string.welcome_lbl, Toast.LENGTH_LONG).show();
					if (curDisplay != null)
						refreshPage(chosenTab, curDisplay.getCurTab());
					break;
				// The confirmation toast shows only when the reply carries no obj; a non-null obj
				// shows nothing.
				case FOLLOW_US:
					if (msg.obj == null)
						Toast.makeText(
								MainPage.this,
								"您已关注Android口袋微博,我们将及时为您提供最新的更新信息",
								Toast.LENGTH_LONG).show();
					break;
				case HAS_NEW_DATA:
					setTitleDisplay(false);
					break;
				case THEME_CHANGED:
					if (curDisplay != null)
						curDisplay.getFreshMore();
					break;
				// obj must be non-null, since toString is called on it.
				case SET_TITLE:
					if (editProfile != null)
						setTitleTxt(msg.obj.toString());
					break;
				// obj, when present, is a Long group id handed to the friends display before it
				// opens on subtab 2.
				case GO_MANAGE_GROUP:
					if (msg.obj != null)
						((MyFriendsListDisplay) listDisplay[3])
								.setChosenGroupId((Long) msg.obj);
					refreshPage(3, 2);
					break;
				case OPERATION_FINISHED:
					if (curDisplay != null) {
						int curTab = curDisplay.getCurTab();
						// arg1 names which kind of data changed; a subtab is only reloaded when it
						// is the one currently visible. DEL_MESSAGE reloads the
						// message list while tab 2 is shown, one page further, so that a
						// conversation whose newest message was deleted stays listed.
						switch (msg.arg1) {
						case OperationHandler.DEL_STATUS:
							if (chosenTab == 0 && curTab >= 0 && curTab != 3)
								curDisplay.onSwitch(curTab);// 刷新视图
							break;
						case OperationHandler.ADD_FAVOURITE:
						case OperationHandler.DEL_FAVOURITE:
							if (chosenTab == 0 && curTab == 3)
								curDisplay.onSwitch(3);// 刷新视图
							break;
						case OperationHandler.DEL_COMMENT:
							if (chosenTab == 1 && curTab >= 0)
								curDisplay.onSwitch(curTab);// 刷新视图
							break;
						case OperationHandler.DEL_MESSAGE:
							if (chosenTab == 2)
								curDisplay.getFreshMore();// 刷新视图
							break;
						case OperationHandler.ADD_FRIEND:
						case OperationHandler.DEL_FRIEND:
							if (chosenTab == 3 && curTab == 0)
								curDisplay.onSwitch(0);// 刷新视图
							break;
						}
					}
					break;
				}
				// Runs after every case, including unknown codes.
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Only LOG_IN results are handled. RESULT_OK logs in with the returned credentials,
	 * USER_SWITCHED takes whatever DataHolder.account already holds, and any other result closes
	 * the page when no connected account is left.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LOG_IN) {
			if (resultCode == RESULT_OK) {
				// Every display drops its cursor, so data from the previous account is not shown
				// under the new one.
				for (int i = 0; i < listDisplay.length; i++)
					if (listDisplay[i] != null)
						listDisplay[i].clearCursor();
				if (curDisplay != null) {
					curDisplay.onDestroy();
					curDisplay = null;
				}
				setTitleTxt(R.string.logging_in);
				String login = data.getStringExtra(EXTRA_LOGIN_NAME);
				String passwd = data.getStringExtra(EXTRA_LOGIN_PASSWD);
				// The follow flag defaults to true when the extra is missing.
				ifFocusUs = data.getBooleanExtra(EXTRA_IF_FOCUS_US, true);
				// If either credential is missing, no login starts and the title stays "logging
				// in".
				if (login != null && passwd != null)
					DataHolder.account = TwitterAccount.LoginUser(MainPage.this, -1,
							login, passwd, freshingHandler, LOGGED_IN);
			} else if (resultCode == USER_SWITCHED) {
				if (DataHolder.account != null) {
					if (DataHolder.account.getMyProfile() != null) {
						MyPreference.setLastLogin(getApplicationContext(),
								DataHolder.account.getName());
						setTitleTxt(DataHolder.account.getMyProfile().getScreenName());
					} else {
						setTitleTxt(R.string.login_fail);
					}
					for (int i = 0; i < listDisplay.length; i++)
						if (listDisplay[i] != null)
							listDisplay[i].clearCursor();
					refreshPage(0, 0);
					DataHolder.account.verifyConnection();
				} else if (curDisplay != null) {
					curDisplay.onDestroy();
					curDisplay = null;
				}
			} else {
				if (DataHolder.account == null
						|| !DataHolder.account.isConnected()) {
					setTitleTxt(R.string.non_login);
					finish();
				}
			}
		}
	}

	/**
	 * Rebuilds the layout from scratch: destroys the attached display and clears the tab
	 * references before inflating, then rewires controls in initUI.
	 */
	private void prepareUI() {
		if (curDisplay != null)
			curDisplay.onDestroy();
		curDisplay = null;
		for (int i = 0; i < 4; i++)
			tab[i] = null;
		setContentView(R.layout.mainpage);
		initUI();
	}

	/**
	 * Finds the new body frame and rewires controls. Displays are only constructed the first time;
	 * after a rebuild, refreshPage reattaches them with changeRootView.
	 */
	private void initUI() {
		content = (LinearLayout) findViewById(R.id.BodyFrame);
		if (listDisplay[0] == null)
			listDisplay[0] = new MyBlogListDisplay(this, content,
					freshingHandler, 0);
		if (listDisplay[1] == null)
			listDisplay[1] = new MyCommentListDisplay(this, content,
					freshingHandler, 0);
		if (listDisplay[2] == null)
			listDisplay[2] = new MyMessageListDisplay(this, content,
					freshingHandler, 0);
		if (listDisplay[3] == null)
			listDisplay[3] = new MyFriendsListDisplay(this, content,
					freshingHandler, 0);
		refresh = (ImageButton) findViewById(R.id.Refresh);
		refresh.setOnClickListener(this);
		refresh.setOnTouchListener(this);
		compose = (ImageButton) findViewById(R.id.Compose);
		compose.setOnClickListener(this);
		compose.setOnTouchListener(this);
		editProfile = (Button) findViewById(R.id.EditProfile);
		editProfile.setOnClickListener(this);
		if (tab == null)
			tab = new ImageButton[4];
		// Tab buttons are looked up by the resource names "Tab1".."Tab4" into indexes 0..3.
		for (int i = 1; i <= 4; i++) {
			tab[i - 1] = (ImageButton) findViewById(getResources().getIdentifier("Tab" + i, "id",
							getPackageName()));
			tab[i - 1].setOnClickListener(this);
		}
	}

	private boolean checkIfShowHelp() {
		return false;
	}

	/**
	 * Runs until AutoDisplayAdjustShown is saved, and that happens only when a dialog button is
	 * pressed. It sums the maximum frequency (kHz, per Linux cpufreq) of cpu0, cpu1 and so on up
	 * to the first missing file, then stores low or high display quality before the user answers.
	 */
	private boolean CheckIfJustInstalled() {
		if (!MyPreference.getAutoDisplayAdjustShown(getApplicationContext())) {
			int coreNum = 0;
			long maxFreq = 0;
			while (true) {
				File cpu = new File("/sys/devices/system/cpu/cpu" + (coreNum++)
						+ "/cpufreq/cpuinfo_max_freq");
				if (cpu.exists()) {
					// A core whose file cannot be read is skipped, and the scan goes on to the
					// next core.
					try {
						FileInputStream cpuIn = new FileInputStream(cpu);
						BufferedReader bf = new BufferedReader(
								new InputStreamReader(cpuIn));
						String line = bf.readLine();
						if (line != null) {
							long cpuMaxFreq = Long.parseLong(line);
							maxFreq += cpuMaxFreq;
						}
						cpuIn.close();
						bf.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else
					break;
			}
			// Example: one core at 528000 gives 528000, below 600000, so low quality; two cores at
			// 1000000 give 2000000, so high quality.
			if (maxFreq < 600000) {
				MyPreference.setLowQDisplay(getApplicationContext());
				new AlertDialog.Builder(this)
						.setTitle(R.string.ini_config_title)
						.setPositiveButton(R.string.yes_lbl,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										MyPreference
												.setAutoDisplayAdjustShown(getApplicationContext());
									}
								})
						.setNeutralButton(R.string.config_now,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										MyPreference
												.setAutoDisplayAdjustShown(getApplicationContext());
										Intent in = new Intent(
												getApplicationContext(),
												PreferencesPage.class);
										in.setAction("com.veldevan.MicroBlog.PreferencesPage.action_config_display");
										startActivity(in);
									}
								})
						.setCancelable(false)
						.setMessage(
								getString(R.string.ini_config_msg)
										+ "\n   "
										+ getString(R.string.ban_slider)
										+ "\n   "
										+ getString(R.string.ban_cache_thumb))
						.show();
			} else {
				MyPreference.setHighQDisplay(getApplicationContext());
				new AlertDialog.Builder(this)
						.setTitle(R.string.ini_config_title)
						.setPositiveButton(R.string.yes_lbl,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										MyPreference
												.setAutoDisplayAdjustShown(getApplicationContext());
									}
								})
						.setNeutralButton(R.string.config_now,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										MyPreference
												.setAutoDisplayAdjustShown(getApplicationContext());
										Intent in = new Intent(
												getApplicationContext(),
												PreferencesPage.class);
										in.setAction("com.veldevan.MicroBlog.PreferencesPage.action_config_display");
										startActivity(in);
									}
								})
						.setCancelable(false)
						.setMessage(
								getString(R.string.ini_config_msg)
										+ "\n   "
										+ getString(R.string.open_slider)
										+ "\n   "
										+ getString(R.string.open_cache_thumb))
						.show();
			}
			// True whenever a dialog was shown, which makes onCreate skip its other startup
			// prompts.
			return true;
		}
		return false;
	}

	/**
	 * Compares this package's versionCode with the stored last version. When it is newer, shows
	 * the changelog, saves the new version and clears the app folder in the background. If package
	 * info cannot be read, version stays 0.
	 */
	private boolean CheckIfJustUpdated() {
		int version = 0;
		PackageManager manager = getPackageManager();
		String versionName = "";
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			version = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
		}
		int lastVersion = MyPreference.getLastVersion(getApplicationContext());
		if (version > lastVersion) {
			new AlertDialog.Builder(this).setTitle(
					versionName + getString(R.string.update_log_title) + ":")
					.setPositiveButton(R.string.yes_lbl, null)
					.setMessage(
							Html.fromHtml(getString(R.string.update_log_content)))
					.show();
			MyPreference.setLastVersion(getApplicationContext(), version);
			new Thread() {
				public void run() {
					try {
						// Waits 5 s before clearing the app folder; delAllFile keeps the top-level
						// "pic" and "export" folders.
						Thread.sleep(5000);
						Log.d("record", "delete cache");
						delAllFile(TwitterService.APP_FOLDER);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
			return true;
		}
		return false;
	}

	/**
	 * Reapplies the theme background and rebuilds the layout. prepareUI has cleared curDisplay, so
	 * refreshPage reattaches the chosen display and restores its last subtab.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
		prepareUI();
		if (chosenTab >= 0)
			refreshPage(chosenTab, listDisplay[chosenTab].getCurTab());
	}

	/**
	 * Back opens a three-way dialog: run in background (finish with killself false), quit
	 * (killself true, so onStop skips the widget alarms and onDestroy ends the process), or
	 * cancel. Returning true stops the default back handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setMessage(R.string.quit_warn)
					.setPositiveButton(R.string.bgrun_lbl,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									finish();
								}
							})
					.setNeutralButton(R.string.quit_lbl,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									killself = true;
									finish();
								}
							})
					.setTitle(R.string.if_quit_app)
					.setNegativeButton(R.string.cancel_lbl, null).show();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {// 搜索
			if (DataHolder.account != null && DataHolder.account.isConnected()) {
				Intent in = new Intent(getApplicationContext(), TopicPage.class);
				in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				if (chosenTab == 3)
					in.putExtra("extra_name", "");
				else
					in.putExtra("extra_topic", "");
				startActivity(in);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {// 上侧按键
			if (curDisplay != null) {
				curDisplay.moveUp();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {// 下侧按键
			if (curDisplay != null) {
				curDisplay.moveDown();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reapplies the theme background on every start, since the theme can change on another screen,
	 * and marks this page as alive for the static helpers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
		thisAct = this;
		if (curDisplay != null && chosenTab == 3 && curDisplay.getCurTab() == 0
				&& followingChanged) {
			curDisplay.onSwitch(curDisplay.getCurTab());
		}
		followingChanged = false;
		if (forceInitEmotion) {
			EmotionDefine.init(getApplicationContext(), true);
			forceInitEmotion = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Routes a new intent like the init handler, with these differences. VIEW_UNREAD_BLOG needs
	 * both login and password, or it returns with the title left at "logging in" and no display.
	 * It ignores the status id and always scrolls to the top.
	 */
	@Override
	public void onNewIntent(Intent in) {
		super.onNewIntent(in);
		Log.d("record", "new intent");
		setTitleTxt(R.string.logging_in);
		if (in.getAction() != null
				&& in.getAction().equals(VIEW_UNREAD_BLOG)) {// 查看某条status，或direct
			if (curDisplay != null) {
				curDisplay.onDestroy();
				curDisplay = null;
			}
			setTitleTxt(R.string.logging_in);
			String login = in.getStringExtra(EXTRA_LOGIN_NAME);
			String passwd = in.getStringExtra(EXTRA_LOGIN_PASSWD);
			if (login == null || passwd == null)
				return;
			DataHolder.account = TwitterAccount.getAccountByLoginName(login);
			if (DataHolder.account == null)
				DataHolder.account = TwitterAccount.LoginUser(MainPage.this, -1, login,
						passwd, freshingHandler, LOGGED_IN);
			else {
				int showTab = in.getIntExtra(CHOSEN_TAB, -1);
				int subTab = in.getIntExtra(SUB_TAB, -1);
				DataHolder.account.verifyConnection();
				if (DataHolder.account.isConnected()) {
					refreshPage(showTab, subTab);
					if (curDisplay != null)
						curDisplay.moveTop();
				} else {
					DataHolder.account.connect(freshingHandler,
							LOGGED_IN);
					chosenTab = showTab;// 等待重连接成后再刷新
				}
			}
		} else if (in.getAction() != null
				&& in.getAction().equals(VIEW_WIDGET_USER)) {// 查看widget错误请求
			String login = in.getStringExtra(EXTRA_LOGIN_NAME);
			if (login == null || login.length() == 0) {
				return;
			}
			String passwd = in.getStringExtra(EXTRA_LOGIN_PASSWD);
			if (DataHolder.account == null
					|| !(login.equals(DataHolder.account.getName()))) {
				// The old display is torn down only when switching to another account, so the same
				// user's list stays attached.
				if (curDisplay != null) {
					curDisplay.onDestroy();
					curDisplay = null;
				}
				SingleAccount accRem = TwitterAccount.UserList
						.get(login);
				if ((passwd == null || passwd.length() == 0)
						&& accRem != null)
					DataHolder.account = TwitterAccount.LoginUser(MainPage.this, -1,
							login, accRem.password, freshingHandler,
							LOGGED_IN);
				else
					DataHolder.account = TwitterAccount.LoginUser(MainPage.this, -1,
							login, passwd, freshingHandler,
							LOGGED_IN);
			} else {
				if (!DataHolder.account.isConnected())
					DataHolder.account.connect(freshingHandler, LOGGED_IN);
				else
					refreshPage(0, 0);
			}
		} else {
			if (DataHolder.account != null) {
				if (!DataHolder.account.isConnected())
					DataHolder.account.connect(freshingHandler, LOGGED_IN);
				else
					refreshPage(0, 0);
			} else {
				// Teardown happens only on the path that logs in again.
				if (curDisplay != null) {
					curDisplay.onDestroy();
					curDisplay = null;
				}
				String login = MyPreference.getLastLogin(getApplicationContext());
				SingleAccount accRem = TwitterAccount.UserList.get(login);
				if (accRem != null)
					DataHolder.account = TwitterAccount.LoginUser(
							MainPage.this, -1, login, accRem.password,
							freshingHandler, LOGGED_IN);
				else {
					Intent intent = new Intent(MainPage.this, LoginAct.class);
					startActivityForResult(intent, LOG_IN);
				}
			}
		}
	}

	/**
	 * Clears thisAct on every stop. When finishing, it detaches the display and ends reading. It
	 * rebinds the widget update alarms unless the user chose Quit, stops the refresh animation and
	 * checks memory.
	 */
	@Override
	public void onStop() {
		super.onStop();
		thisAct = null;
		PinyinHelper.ReleaseResource();
		if (isFinishing()) {
			if (curDisplay != null)
				curDisplay.onDestroy();
			if (DataHolder.account != null) {
				DataHolder.account.finishReading();
				if (!killself) {
					TwitterWidgetProvider.bindUpdateAlarm(MainPage.this, true);
					TwitterWidgetProviderSmall.bindUpdateAlarm(MainPage.this,
							true);
					TwitterWidgetProviderBig.bindUpdateAlarm(MainPage.this,
							true);
				}
			}
			if (freshIcon != null) {
				freshIcon.stop();
				freshIcon.setCallback(null);
			}
			BackupRestore.CheckMemory(this);
		}
	}

	/**
	 * The check time is stored before the test, so even when the package is installed the next
	 * check waits a day. It returns true only when the download prompt is shown, which keeps
	 * onCreate from starting the update check.
	 */
	public boolean getEmotionPackage() {
		long lastRemind = MyPreference.getLastEmotionPackageCheck(getApplicationContext());
		long nowTime = new Date().getTime();
		// remind at most once a day
		if (nowTime - lastRemind > 86400000) {
			MyPreference.setLastEmotionPackageCheck(getApplicationContext(), nowTime);
			boolean installed = true;
			// Whether the package is installed is decided by whether a context can be created for
			// it.
			try {
				createPackageContext("com.veldevan.MicroBlog.Emotion",
						Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e1) {
				installed = false;
			} catch (NullPointerException e1) {
				installed = false;
			}
			if (!installed) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.down_emotion_pkg)
						.setMessage(R.string.down_emotion_msg)
						.setPositiveButton(R.string.yes_lbl,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent in = new Intent(
												Intent.ACTION_VIEW);
										in.setData(Uri
												.parse("market://search?q=pname:com.veldevan.MicroBlog.Emotion"));
										try {
											startActivity(in);
										} catch (ActivityNotFoundException e) {
										}
										// The emotion data is reloaded in onStart once the user
										// returns from the store.
										forceInitEmotion = true;
									}
								})
						.setNegativeButton(R.string.cancel_lbl, null).show();
				return true;
			}
		}
		return false;
	}

	/**
	 * The check time is saved only when the handler hears back: code 1 when up to date, code 2
	 * after showing the update dialog. A network or parse failure saves nothing, so the check runs
	 * again on the next launch.
	 */
	public void getUpdateInfo() {
		long lastCheck = MyPreference.getLastUpdateCheck(getApplicationContext());
		final long nowTime = new Date().getTime();
		// check at most once a day
		if (nowTime - lastCheck > 86400000) {
			final Handler updateCheckHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 1) {
						MyPreference.setLastUpdateCheck(getApplicationContext(), nowTime);
					} else if (msg.what == 2) {
						String infoToShow = (String) msg.obj;
						new AlertDialog.Builder(MainPage.this)
								.setTitle(R.string.our_ota)
								.setMessage(infoToShow)
								.setPositiveButton(R.string.yes_lbl,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent in = new Intent(
														Intent.ACTION_VIEW);
												in.setData(Uri
														.parse("market://search?q=pname:"
																+ getPackageName()));
												try {
													startActivity(in);
												} catch (ActivityNotFoundException e) {
												}
											}
										})
								.setNegativeButton(R.string.cancel_lbl, null)
								.show();
						MyPreference.setLastUpdateCheck(getApplicationContext(), nowTime);
					}
				}
			};
			// Runs off the main thread and reports through updateCheckHandler, which shows dialogs
			// on the main thread.
			Thread checkUpdate = new Thread() {
				public void run() {
					try {
						// response: "<versionCode>;<info text>"
						InputStream in = (InputStream) new URL(updateUrl)
								.getContent();
						byte[] container = new byte[10000];
						int k = 0;
						int state = 0;
						int version = 0;
						String info = "";
						int character;
						// Bytes up to the first ';' are the version, and the bytes after it are
						// the info text. Example: "57;New build" gives version 57 and info "New
						// build". With no ';' the state stays 0 and nothing is reported. An empty
						// version part leaves version 0, which counts as up to date.
						while ((character = in.read()) >= 0) {
							if (state == 0 && character == ';') {
								state = 1;
								byte[] content = new byte[k];
								for (int i = 0; i < k; i++)
									content[i] = container[i];
								String line = new String(content, "UTF-8").trim();
								if (line.length() > 0) {
									try {
										version = Integer.parseInt(line);
									} catch (NumberFormatException e) {
										e.printStackTrace();
										in.close();
										return;
									}
								}
								k = 0;
								continue;
							}
							// At most 10000 bytes are kept per part; a longer part stops reading,
							// which truncates the info text, or reports nothing if the limit is
							// hit before the ';'.
							if (k >= container.length)
								break;
							container[k] = (byte) character;
							k++;
						}
						if (state == 1) {
							if (k > 0) {
								byte[] content = new byte[k];
								for (int i = 0; i < k; i++)
									content[i] = container[i];
								info = new String(content, "UTF-8").trim();
							}
							int nowVersion = -1;
							PackageManager manager = getPackageManager();
							try {
								PackageInfo pinfo = manager.getPackageInfo(
										getPackageName(), 0);
								nowVersion = pinfo.versionCode;
							} catch (PackageManager.NameNotFoundException e) {
							}
							// Nothing is reported when this package's own version cannot be read.
							if (nowVersion >= 0) {
								Message msg = new Message();
								if (nowVersion >= version) {
									msg.what = 1;
								} else {
									msg.what = 2;
									msg.obj = info;
								}
								updateCheckHandler.sendMessage(msg);
							}
						}
						// Not reached after a read error, so the stream may stay open then.
						in.close();
					} catch (IOException e) {
					} catch (NullPointerException e) {
					}
				}
			};
			checkUpdate.start();
		}
	}

	/**
	 * Dumps the runtime error log, keeps every line except those with "thread attach failed", and
	 * offers the mail dialog only when some line mentions an exception (any case) and some line
	 * contains this package name. The log buffer is then cleared so the same crash is not offered
	 * twice, unless reading failed and the method returned early.
	 */
	public void CatchLogError() {
		try {
			String packageName = getPackageName();
			String log = "";
			boolean ifOurs = false;
			boolean ifException = false;
			ArrayList<String> commandLine = new ArrayList<String>();
			commandLine.add("logcat");
			commandLine.add("-d");
			commandLine.add("-v");
			commandLine.add("raw");
			commandLine.add("-s");
			commandLine.add("AndroidRuntime:E");
			commandLine.add("-p");
			commandLine.add("com.veldevan");
			Process process = Runtime.getRuntime().exec(
					commandLine.toArray(new String[commandLine.size()]));
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), 1024);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (line.indexOf("thread attach failed") < 0)
					log += line + '\n';
				if (!ifException && line.toLowerCase().indexOf("exception") >= 0)
					ifException = true;
				if (!ifOurs && line.indexOf(packageName) >= 0)
					ifOurs = true;
			}
			// offer to mail a crash log of this app
			if (log.length() > 0 && ifException && ifOurs) {
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.error_send);
				((TextView) dialog.findViewById(R.id.ErrorText)).setText(log);
				final String logText = log;
				dialog.findViewById(R.id.Cancel).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.findViewById(R.id.SendMail).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String versionName = "";
								PackageManager manager = getPackageManager();
								try {
									PackageInfo info = manager.getPackageInfo(
											getPackageName(), 0);
									versionName = info.versionName;
								} catch (PackageManager.NameNotFoundException e2) {
								}
								// Builds an email with the log as body and the app version and SDK
								// in the subject, and lets the user pick a mail client.
								Intent returnIt = new Intent(Intent.ACTION_SEND);
								String[] tos = { "feedback@microblog.example" };
								returnIt.putExtra(Intent.EXTRA_EMAIL, tos);
								returnIt.putExtra(Intent.EXTRA_TEXT, logText);
								String sdkVer = Build.VERSION.SDK.toLowerCase();
								if (sdkVer == null)
									sdkVer = "unknown";
								returnIt.putExtra(Intent.EXTRA_SUBJECT,
										"Stack Trace Info of Exception For MicroBlog "
												+ versionName + " sdk " + sdkVer);
								returnIt.setType("message/rfc822");
								startActivity(Intent.createChooser(returnIt,
										"Choose Email Client"));
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			Runtime.getRuntime().exec("logcat -c");
		} catch (Exception e1) {
		}
	}

	/**
	 * Menu item ids; MENU_EDIT_PROFILE and MENU_UPDATE_EMOTION come from the public constants
	 * above.
	 */
	private final static int MENU_GRAND = 14;
	private final static int MENU_CONFIG = 0;
	private final static int MENU_SWITCHUSER = 1;
	private final static int MENU_SHAREUS = 3;
	private final static int MENU_FOLLOWUS = 2;
	private final static int MENU_SEARCH = 4;
	private final static int MENU_ABOUTUS = 5;
	public final static int MENU_EXPORTDATA = 6;
	public final static int MENU_VIEW_EXPORTED = 7;
	private final static int MENU_CHANGETHEME = 8;
	private final static int MENU_HELP = 11;
	private final static int NOTIFICATION_BROWSE_EXPORTED_ID = 10307;

	public static void startConfig(Context actCtx) {
		// The intent is built with the application context but started from the caller's context.
		Intent intent = new Intent(actCtx.getApplicationContext(),
				ConfigPage.class);
		actCtx.startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_GRAND, 0, R.string.menu_grand).setIcon(
				R.drawable.menu_icon_grand);
		menu.add(0, MENU_CONFIG, 0, R.string.menu_config).setIcon(
				R.drawable.menu_icon_config);
		menu.add(0, MENU_SWITCHUSER, 0, R.string.menu_switch).setIcon(
				R.drawable.menu_icon_switch);
		// Search, profile editing, sharing, export, follow, browse and about are added only when
		// an account is connected at the time the menu is built.
		if (DataHolder.account != null && DataHolder.account.isConnected()) {
			menu.add(0, MENU_SEARCH, 0, R.string.menu_search).setIcon(
					R.drawable.menu_icon_search);
			menu.add(0, MENU_EDIT_PROFILE, 0, R.string.menu_edit_profile)
					.setIcon(R.drawable.menu_edit_profile);
		}
		menu.add(0, MENU_UPDATE_EMOTION, 0, R.string.menu_update_emotion)
				.setIcon(R.drawable.menu_icon_emotion);
		menu.add(0, MENU_CHANGETHEME, 0, R.string.menu_change_theme).setIcon(
				R.drawable.menu_icon_theme);
		menu.add(0, MENU_HELP, 0, R.string.menu_help).setIcon(
				R.drawable.menu_icon_faq);
		if (DataHolder.account != null && DataHolder.account.isConnected()) {
			menu.add(0, MENU_SHAREUS, 0, R.string.menu_recommend_us).setIcon(
					R.drawable.menu_icon_recmd);
			menu.add(0, MENU_EXPORTDATA, 0, R.string.menu_export_data).setIcon(
					R.drawable.menu_icon_export);
			menu.add(0, MENU_FOLLOWUS, 0, R.string.menu_follow_us).setIcon(
					R.drawable.menu_icon_followus);
			menu.add(0, MENU_VIEW_EXPORTED, 0, R.string.menu_browse_data)
					.setIcon(R.drawable.menu_icon_export);
			menu.add(0, MENU_ABOUTUS, 0, R.string.menu_about).setIcon(
					R.drawable.menu_icon_aboutus);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Logs an analytics event with the item id for every selection, before dispatch.
		MobclickAgent.onEvent(this, "MainPageMenu", "Menu" + item.getItemId());
		Intent intent;
		switch (item.getItemId()) {
		case MENU_GRAND:
			intent = new Intent(getApplicationContext(), TopicPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setAction("com.veldevan.microblog.Action.browseGrand");
			startActivity(intent);
			return true;
		case MENU_CONFIG:
			startConfig(this);
			return true;
		case MENU_SWITCHUSER:
			intent = new Intent(getApplicationContext(), LoginAct.class);
			startActivityForResult(intent, LOG_IN);
			return true;
		case MENU_SHAREUS:
			// share it
			String share = getString(R.string.i_am_using)
					+ "Android口袋微博" + ".";
			intent = new Intent(getApplicationContext(), CrTwitterPage.class);
			intent.putExtra("default", share);
			startActivity(intent);
			return true;
		case MENU_SEARCH:
			intent = new Intent(getApplicationContext(), TopicPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("extra_topic", "");
			startActivity(intent);
			return true;
		case MENU_ABOUTUS:
			String versionName = "";
			PackageManager manager = getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e1) {
			}
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.app_name) + " " + versionName)
					.setMessage(R.string.about_us_text)
					.setPositiveButton(R.string.yes_lbl,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			return true;
		case MENU_EXPORTDATA:
			// On the Wi-Fi setting, export starts straight away; otherwise the user confirms
			// first.
			if (MyPreference.getWifiState(this))
				exportData();
			else
				new AlertDialog.Builder(this)
						.setTitle(R.string.if_export_date)
						.setMessage(R.string.export_message)
						.setPositiveButton(R.string.export_now,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										exportData();
									}
								})
						.setNegativeButton(R.string.export_later,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			return true;
		case MENU_VIEW_EXPORTED:
			intent = new Intent(getApplicationContext(),
					DirExplorerPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
			break;
		case MENU_HELP:
			intent = new Intent(getApplicationContext(), HelpPage.class);
			startActivity(intent);
			break;
		case MENU_FOLLOWUS:
			// Follows the fixed id, and the reply comes to freshingHandler as FOLLOW_US.
			if (DataHolder.account != null)
				DataHolder.account.addFriend(getApplicationContext(),
						1731406632, freshingHandler, FOLLOW_US);
			return true;
		case MENU_CHANGETHEME:
			intent = new Intent(getApplicationContext(), ThemeSelectPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			return true;
		case MENU_EDIT_PROFILE:
			intent = new Intent(getApplicationContext(), MyProfilePage.class);
			startActivity(intent);
			break;
		case MENU_UPDATE_EMOTION:
			new AlertDialog.Builder(this)
					.setItems(R.array.download_emotion_ways,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										Intent in = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(EmotionDefine
																.getWeburl()));
										startActivity(in);
										forceInitEmotion = true;
									} else if (which == 1) {
										Intent in = new Intent(
												Intent.ACTION_VIEW);
										in.setData(Uri
												.parse("market://search?q=pname:com.veldevan.MicroBlog.Emotion"));
										try {
											startActivity(in);
										} catch (ActivityNotFoundException e) {
										}
										forceInitEmotion = true;
									}
								}
							}).show();
			break;
		}
		return false;
	}

	/**
	 * After a confirm dialog, shows a progress dialog and exports on a worker thread. Cancelling
	 * the progress dialog clears the account's continue flag, while "run in background" only hides
	 * it. When the export returns, a completion notification is posted if the flag is still set,
	 * or an aborted toast if it is not.
	 */
	private void exportData() {
		MobclickAgent.onEvent(this, "Export", "export");
		new AlertDialog.Builder(this)
				.setTitle(R.string.exporting)
				.setMessage(R.string.exporting_message)
				.setPositiveButton(R.string.start_export,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								final ProgressDialog proDialog = new ProgressDialog(
										MainPage.this);
								proDialog.setTitle(R.string.wait_lbl);
								proDialog.setMessage(getString(R.string.exporting_lbl));
								proDialog.setCancelable(true);
								proDialog
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialog) {
												DataHolder.account
														.setContinueFlag(false);
											}
										});
								proDialog.setButton(
										getString(R.string.run_background),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								proDialog.show();
								// Created inside the click callback on the main thread, so the
								// worker thread can raise the toast through it.
								final Handler canceledHandler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										Toast.makeText(
												getApplicationContext(),
												R.string.export_aborted,
												Toast.LENGTH_SHORT).show();
									}
								};
								new Thread() {
									public void run() {
										if (DataHolder.account != null)
											DataHolder.account.exportData(-1);
										proDialog.dismiss();
										if (DataHolder.account == null
												|| DataHolder.account
														.getMyProfile() == null)
											return;
										if (DataHolder.account.getContinueFlag()) {
											String ns = Context.NOTIFICATION_SERVICE;
											NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
											int icon = R.drawable.icon;
											CharSequence tickerText = getString(R.string.export_completed);
											long when = System
													.currentTimeMillis();
											Notification notification = new Notification(
													icon, tickerText, when);
											Intent intent = new Intent(
													getApplicationContext(),
													BrowseExportPage.class);
											// The notification opens the browser page on
											// APP_FOLDER + "export/" + the account's profile name
											// + "/".
											intent.putExtra(
													"com.veldevan.microblog.extra_exported_dir",
													TwitterService.APP_FOLDER
															+ "export/"
															+ DataHolder.account
																	.getMyProfile()
																	.getName()
															+ "/");
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											PendingIntent contentIntent = PendingIntent
													.getActivity(
															getApplicationContext(),
															0,
															intent,
															PendingIntent.FLAG_UPDATE_CURRENT);
											notification
													.setLatestEventInfo(
															getApplicationContext(),
															DataHolder.account
																	.getMyProfile()
																	.getScreenName()
																	+ ":",
															"数据导出成功,点击浏览",
															contentIntent);

											notification.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
											notification.defaults = Notification.DEFAULT_ALL;
											notification.flags |= Notification.FLAG_AUTO_CANCEL;

											mNotificationManager.notify(
													NOTIFICATION_BROWSE_EXPORTED_ID,
													notification);
										} else
											canceledHandler.sendEmptyMessage(0);
									}
								}.start();
							}
						})
				.setNegativeButton(R.string.cancel_lbl,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Deletes contents but not the folder itself; returns true only if a subfolder was removed.
	 * The "pic" and "export" folders are kept, but only directly under the app folder.
	 */
	public static boolean delAllFile(String path) {
		boolean flag = false;
		File file = new File(path);
		if (!file.exists())
			return flag;
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// The keep rule applies only when path equals APP_FOLDER exactly. "pic" is matched
			// ignoring case and "export" exactly, so "PIC" is kept but "Export" is deleted.
			if (path.equals(TwitterService.APP_FOLDER)
					&& (tempList[i].toLowerCase().equals("pic") || tempList[i].equals("export")))
				continue;
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			// A subfolder is emptied and then removed through delFolder, which empties it again
			// before deleting it. Individual delete results are ignored.
			if (temp.isDirectory()) {
				delAllFile(path + "/" + tempList[i]);
				delFolder(path + "/" + tempList[i]);
				flag = true;
			}
		}
		return flag;
	}

	public static void delFolder(String folderPath) {
		// Empties the folder, then deletes the folder itself; any exception is printed and not
		// thrown.
		try {
			delAllFile(folderPath);
			String filePath = folderPath;
			filePath = filePath.toString();
			java.io.File myFilePath = new java.io.File(filePath);
			myFilePath.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the temp databases and the grand table. For each account row (id in column 0) it adds
	 * the id to accounts and users and lets that user's database add ids to the status, comment
	 * and user sets. The shared tables are then cleared using these sets. Any exception is
	 * swallowed, and both connectors are closed in finally.
	 */
	public static void ShrinkDataBase(Context ctx) {
		DbConnector dbHelper = null;
		UserDbConnector curUser = null;
		try {
			dbHelper = DbConnector.getConnector(ctx);
			UserDbConnector.removeAllTmp(dbHelper, ctx);// 删除临时库
			// 清空轻量级grand表
			dbHelper.clearGrand();
			// 取出用户库
			Cursor c = dbHelper.queryAccount(null, null);
			HashSet<Long> statuses = new HashSet<Long>();
			HashSet<Long> comments = new HashSet<Long>();
			HashSet<Integer> users = new HashSet<Integer>();
			HashSet<Integer> accounts = new HashSet<Integer>();
			while (c.moveToNext()) {
				int uid = c.getInt(0);
				accounts.add(uid);
				users.add(uid);
				curUser = UserDbConnector.getUserConnector(ctx, uid);
				curUser.clearBranch(statuses, comments, users);
				// Each per-user connector is closed and nulled within the loop, so finally closes
				// only one that was left open by an exception.
				curUser.close();
				curUser = null;
			}
			Log.d("record", "Status: " + statuses.size() + "Comments: "
					+ comments.size() + "Users: " + users.size() + "Accounts: "
					+ accounts.size());
			c.close();
			c = null;
			// Comments come first, then messages and statuses, and users last, each given the id
			// sets gathered above.
			dbHelper.clearComments(comments, statuses, users);
			dbHelper.clearMessages(accounts, users);
			dbHelper.clearStatuses(statuses, users);
			dbHelper.clearUsers(users);
		} catch (Exception e) {

		} finally {
			if (dbHelper != null)
				dbHelper.close();
			if (curUser != null)
				curUser.close();
		}
	}

	/**
	 * Refresh fetches newer items on the shown display. The header button opens the profile page
	 * in title mode; in banner mode it jumps to the first kind of new data in banner order and
	 * scrolls to the top.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Refresh:
			if (curDisplay != null)
				curDisplay.fetchData(ListDisplay.FRESH_NEW);
			break;
		case R.id.Compose:
			Intent intent = new Intent(getApplicationContext(),
					CrTwitterPage.class);
			startActivity(intent);
			break;
		case R.id.EditProfile:
			if (titleDisplay) {
				intent = new Intent(getApplicationContext(),
						MyProfilePage.class);
				startActivity(intent);
			} else
				for (int i = 0; i < 4; i++){
					// Matches the banner order. 0 opens tab 0 subtab 2, 1 opens comments subtab 0,
					// 2 opens messages subtab 0, and 3 opens tab 0 subtab 0 after resetting its
					// group to 0.
					if (DataHolder.account.hasNewData(i) > 0) {
						if (i == 0)
							refreshPage(0, 2);
						if (i == 1)
							refreshPage(1, 0);// 评论回复箱
						if (i == 2)
							refreshPage(2, 0);// 收件箱
						if (i == 3){
							if(	listDisplay[0] != null)
								((MyBlogListDisplay)listDisplay[0]).setChosenGroupId(0L);
							refreshPage(0, 0);
						}
						curDisplay.moveTop();
						break;
					}
				}
			break;
		case R.id.Tab1:
			// Tab buttons act only when switching, and restore that display's last subtab.
			if (chosenTab != 0)
				refreshPage(0,
						listDisplay[0].getCurTab());
			break;
		case R.id.Tab2:
			if (chosenTab != 1)
				refreshPage(1,
						listDisplay[1].getCurTab());
			break;
		case R.id.Tab3:
			if (chosenTab != 2)
				refreshPage(2,
						listDisplay[2].getCurTab());
			break;
		case R.id.Tab4:
			if (chosenTab != 3)
				refreshPage(3,
						listDisplay[3].getCurTab());
			break;
		}
	}
}
