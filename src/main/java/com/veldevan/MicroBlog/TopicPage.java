/*
 * Shows one of four lists in a single body frame: a topic list (tab 0), a browsing list (tab 1), a
 * topic blog search (tab 2) and a user search (tab 3). The launching intent picks the first tab.
 * Action ActionGrand opens tab 1, TopicExtra opens tab 2, NameExtra opens tab 3, and with neither
 * extra tab 0 opens. refreshPage is the single path for showing a tab: it tears down the current
 * display, rebinds the chosen one to the body frame, then updates the header and tab bar. The list
 * displays report back through freshingHandler, asking for a topic search, a reload of tab 0 or a
 * change of the refresh icon. prepareUI must run before any refreshPage, because it fills the
 * display and tab arrays that refreshPage indexes.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldevan.MicroBlog.ContentStub.GrandBlogListDisplay;
import com.veldevan.MicroBlog.ContentStub.ListDisplay;
import com.veldevan.MicroBlog.ContentStub.SearchUserListDisplay;
import com.veldevan.MicroBlog.ContentStub.TopicBlogListDisplay;
import com.veldevan.MicroBlog.ContentStub.TopicListDisplay;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.mobclick.android.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as click and touch listener for all its own header and tab views, telling
 * them apart by view id.
 */
public class TopicPage extends Activity implements View.OnClickListener,
		View.OnTouchListener {
	/**
	 * Message what codes shared with the list displays. SEARCH_TOPIC is 2, the same as the topic
	 * search tab index, and freshingHandler relies on that when it calls
	 * refreshPage(SEARCH_TOPIC).
	 */
	public static final int FRESHING_SIGN = 3;
	public static final int SEARCH_TOPIC = 2;
	public static final int RRESH_MYTOPIC = 4;
	/**
	 * Optional bundle key on a SEARCH_TOPIC message, carrying a search key that may differ from
	 * the topic text.
	 */
	public static final String SEARCH_KEY = "bundle_search_key";

	/**
	 * Option menu item ids; onOptionsItemSelected switches on these values.
	 */
	private static final int MENU_BACKHOME = Menu.FIRST;
	private static final int MENU_CONFIG = Menu.FIRST + 1;
	private static final int MENU_CHANGETHEME = Menu.FIRST + 2;
	private static final int MENU_SHAREUS = Menu.FIRST + 3;
	private static final int MENU_ABOUTUS = Menu.FIRST + 4;

	/**
	 * searchTopic is the text shown as "#topic#" in the header, while searchKey is what the topic
	 * blog display searches for. The two differ only when a message supplies SEARCH_KEY.
	 */
	private String searchTopic;
	private String searchKey;
	private String searchName = "";
	/**
	 * True while the search input row replaces the header title and refresh button; the back key
	 * closes the row instead of leaving.
	 */
	private boolean ifShowSearch = false;

	private Handler freshingHandler;

	public static final String TopicExtra = "extra_topic";
	public static final String NameExtra = "extra_name";
	public static final String  ActionGrand ="com.veldevan.microblog.Action.browseGrand";

	/**
	 * Body frame that the list displays draw into; refreshPage passes its current value to the
	 * chosen display through changeRootView.
	 */
	LinearLayout content;

	private AnimationDrawable freshIcon;

	private ImageButton refresh, search, searchSwitch;
	private Button topicBtn;
	private EditText searchText;	
	/**
	 * Stays -1 until the first refreshPage; onConfigurationChanged uses a negative value to skip
	 * reloading.
	 */
	private int chosenTab = -1;
	/**
	 * All three arrays are indexed by tab number 0 to 3.
	 */
	ListDisplay[] listDisplay = new ListDisplay[4];
	/**
	 * The display currently bound to the body frame; it gets onDestroy before another display
	 * takes its place.
	 */
	ListDisplay curDisplay = null;
	ImageButton[] tab = new ImageButton[4];
	TextView[] tabText = new TextView[4];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the cached browse list before any display is built, and closes the connector
		// right after.
		DbConnector cr = DbConnector.getConnector(getApplicationContext());
		cr.clearGrand();
		cr.close();
		
		// initData must come first, because the displays built in initUI receive freshingHandler
		// and would otherwise get null.
		initData();
		prepareUI();
		
		MobclickAgent.onEvent(this, "Search", "search");
		
		// Created on the main thread, so the first page load runs on the UI thread even though the
		// timer fires on its own thread.
		Handler initHandler = new Handler() {
			public void handleMessage(Message msg) {
				Intent in = getIntent();
				if (in.getAction() != null&&in.getAction().equals(ActionGrand) ){
					refreshPage(1);
				} else{
					searchTopic = in.getStringExtra(TopicExtra);
					if (searchTopic == null) {
						searchTopic = "";
						searchName = in.getStringExtra(NameExtra);
						if (searchName == null) {
							searchName = "";
							ifShowSearch = true;
							refreshPage(0);
						} else {
							refreshPage(3);
						}
					} else {
						searchKey = searchTopic;
						refreshPage(2);
					}
				}
				super.handleMessage(msg);
			}
		};

		// Delay the first page load slightly after the UI is set up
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

		// The first load runs 100 ms after onCreate returns.
		initTimer.schedule(initial, 100);
	}

	/**
	 * Same routing as the first load.
	 */
	public void onNewIntent(Intent intent) {
		// The new intent is not stored with setIntent, so getIntent still returns the launching
		// intent; routing reads the parameter directly.
		super.onNewIntent(intent);
		if (intent.getAction() != null&&intent.getAction().equals(ActionGrand) ){
			refreshPage(1);
			return;
		}
		searchTopic = intent.getStringExtra(TopicExtra);
		if (searchTopic == null) {
			searchTopic = "";
			searchName = intent.getStringExtra(NameExtra);
			if (searchName == null) {
				searchName = "";
				ifShowSearch = true;
				refreshPage(0);
			} else {
				refreshPage(3);
			}
		} else {
			searchKey = searchTopic;
			refreshPage(2);
		}
	}

	/**
	 * Rebuilds the whole layout and all four displays for the new configuration, then reshows the
	 * same tab if one was already chosen.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		this.getWindow().setBackgroundDrawable(
				MyPreference
						.getThemeBackgroundDrawable(getApplicationContext()));
		prepareUI();
		if (chosenTab >= 0) {
			refreshPage(chosenTab);
		}
	}

	private void initData() {
		// Messages from the list displays. what equal to SEARCH_TOPIC switches to a topic search,
		// RRESH_MYTOPIC reloads tab 0 only while it is showing, and FRESHING_SIGN drives the
		// refresh icon.
		freshingHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SEARCH_TOPIC:
					String topic = (String) msg.obj;
					// Only a new, non-null topic resets searchKey. For example, topic "abc" with
					// no SEARCH_KEY, or an empty one, gives searchKey "abc". Repeating the current
					// topic keeps the old key but still refreshes tab 2.
					if (topic != null && !topic.equals(searchTopic)) {
						searchTopic = topic;
						Bundle bundle = msg.getData();
						searchKey = "";
						if (bundle != null && bundle.containsKey(SEARCH_KEY)) {							
								searchKey = bundle.getString(SEARCH_KEY);							
						}
						if (searchKey == null || searchKey.length() == 0)
							searchKey = searchTopic;
					}
					refreshPage(SEARCH_TOPIC);
					break;
				case RRESH_MYTOPIC:
					if (chosenTab == 0) {
						refreshPage(0);
					}
					break;
				case FRESHING_SIGN:
					// arg1 above zero starts the loading animation and zero restores the static
					// icon; negative values change nothing.
					int freshing_sign = msg.arg1;

					if (refresh != null) {
						if (freshing_sign > 0) {
							// The animation drawable is read back from the button after being set;
							// the previous one is stopped first so it does not keep running.
							refresh.setImageResource(R.anim.loading_anim);
							if (freshIcon != null) {
								freshIcon.stop();
							}
							freshIcon = (AnimationDrawable) refresh
									.getDrawable();
							freshIcon.start();
							// The button stays disabled while loading, so taps cannot start
							// another fetch until FRESHING_SIGN with 0 arrives.
							refresh.setEnabled(false);
						} else if (freshing_sign == 0) {
							if (freshIcon != null) {
								freshIcon.stop();
							}
							refresh.setImageResource(R.drawable.refresh_btn);
							refresh.setEnabled(true);
						}
					}
					break;
				}

			}
		};
	}

	/**
	 * Tears down the current display and drops all references into the old layout before
	 * setContentView, so nothing stale is touched; initUI then refills the arrays from the new
	 * views.
	 */
	private void prepareUI() {
		if( curDisplay != null ){
			curDisplay.onDestroy();
		}
		curDisplay = null;
		for (int i = 0; i < 4; i++){
			tab[i] = null;
			tabText[i] = null;
			listDisplay[i] = null;
		}
		setContentView(R.layout.topicpage);
		initUI();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back closes an open search row, the search key opens it only on the two search tabs, and
		// the volume keys scroll the current list.
		if (keyCode == KeyEvent.KEYCODE_BACK && ifShowSearch) {
			switchSearchInput();
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& (chosenTab == 2 || chosenTab == 3) && !ifShowSearch){
			switchSearchInput();	
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				&& curDisplay != null) {
			curDisplay.moveUp();
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				&& curDisplay != null) {
			curDisplay.moveDown();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void initUI() {
		topicBtn = (Button) findViewById(R.id.Topic);

		// Each display is built once per layout build; tabs 2 and 3 take the searchKey and
		// searchName current at that moment.
		listDisplay[0] = new TopicListDisplay(TopicPage.this, content,
				freshingHandler, 0);
		listDisplay[1] = new GrandBlogListDisplay(TopicPage.this, content,
				freshingHandler);
		listDisplay[2] = new TopicBlogListDisplay(TopicPage.this, content,
				freshingHandler, searchKey);
		listDisplay[3] = new SearchUserListDisplay(TopicPage.this, content,
				freshingHandler, searchName);
		// The tab bar appears only with a connected account. Otherwise the tab arrays stay null,
		// and refreshPage checks BottomFrame visibility before touching them.
		if (DataHolder.account == null || !DataHolder.account.isConnected()) {
			findViewById(R.id.BottomFrame).setVisibility(View.GONE);
		} else {
			findViewById(R.id.BottomFrame).setVisibility(View.VISIBLE);
			if (tab == null) {
				tab = new ImageButton[4];
			}
			if (tabText == null) {
				tabText = new TextView[4];
			}
			for (int i = 1; i <= 4; i++) {
				// Resolves the ids "Tab1" to "Tab4" and "TabText1" to "TabText4" by name, so the
				// layout must define them all; i - 1 maps each to its array slot.
				tab[i - 1] = (ImageButton) findViewById(getResources()
						.getIdentifier("Tab" + i, "id", getPackageName()));
				tabText[i - 1] = (TextView) findViewById(getResources()
						.getIdentifier("TabText" + i, "id", getPackageName()));
				tab[i - 1].setOnClickListener(this);
				tabText[i - 1].setOnClickListener(this);
			}
		}
		searchSwitch = (ImageButton) findViewById(R.id.SearchSwitch);
		searchText = (EditText) findViewById(R.id.SearchText);
		searchSwitch.setOnClickListener(this);
		// Header buttons get both listeners; onTouch returns false, so the click still fires after
		// the pressed background is drawn.
		searchSwitch.setOnTouchListener(this);
		search = (ImageButton) findViewById(R.id.Search);
		search.setOnClickListener(this);
		search.setOnTouchListener(this);

		refresh = (ImageButton) findViewById(R.id.Refresh);
		refresh.setOnClickListener(this);
		refresh.setOnTouchListener(this);

		content = (LinearLayout) findViewById(R.id.BodyFrame);
	}

	public void onStart() {
		super.onStart();
		this.getWindow().setBackgroundDrawable(
				MyPreference
						.getThemeBackgroundDrawable(getApplicationContext()));
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * A negative tab is clamped to 0; the arrays hold four entries, so a value above 3 would fail
	 * at the array access.
	 */
	private void refreshPage(int showTab) {
		chosenTab = showTab;
		if (chosenTab < 0)
			chosenTab = 0;
		if (curDisplay != null) {
			curDisplay.onDestroy();
		}

		// The two search displays also take the current query, searchKey for tab 2 and searchName
		// for tab 3.
		if (chosenTab == 2) {
			((TopicBlogListDisplay) listDisplay[chosenTab]).changeRootView(
					TopicPage.this, content, freshingHandler, searchKey);
		} else if (chosenTab == 3) {
			((SearchUserListDisplay) listDisplay[chosenTab]).changeRootView(
					TopicPage.this, content, freshingHandler, searchName);
		} else
			listDisplay[chosenTab].changeRootView(TopicPage.this, content,
					freshingHandler);
		listDisplay[chosenTab].display();
		listDisplay[chosenTab].onSwitch(listDisplay[chosenTab].getCurTab());
		curDisplay = listDisplay[chosenTab];

		// Sets the header text for the tab. On tab 2, topic "news" shows "#news#" with the input
		// hidden, while an empty topic shows a prompt with the input open.
		switch (chosenTab) {
		case 0:
			topicBtn.setText(R.string.topic_list_lbl);
			searchSwitch.setEnabled(false);
			setSearchInput(false);
			break;
		case 1:
			topicBtn.setText(R.string.casual_look_lbl);
			searchSwitch.setEnabled(false);
			setSearchInput(false);
			break;
		case 2:
			searchSwitch.setEnabled(true);
			if (searchTopic != null && searchTopic.length() > 0) {

				topicBtn.setText("#" + searchTopic + "#");
				setSearchInput(false);
			} else {
				topicBtn.setText(R.string.enter_search);
				setSearchInput(true);
			}
			break;
		case 3:
			searchSwitch.setEnabled(true);
			if (searchName != null && searchName.length() > 0) {

				topicBtn.setText(getString(R.string.search_user_lbl)
						+ searchName);
				setSearchInput(false);
			} else {
				topicBtn.setText(R.string.enter_screen_name);
				setSearchInput(true);
			}
			break;
		}

		// Resets all four tabs to the normal background, the search_tabN image and the normal text
		// colour, then marks the chosen tab with search_tab_curN.
		if (findViewById(R.id.BottomFrame).getVisibility() == View.VISIBLE) {
			for (int i = 0; i < 4; i++) {
					((View) tab[i].getParent())
							.setBackgroundResource(R.drawable.bottom_tab_bg);
					tab[i]
							.setImageResource(getResources()
									.getIdentifier("search_tab" + (i + 1),
											"drawable", getPackageName()));
					tabText[i].setTextColor(getResources().getColor(
							R.color.tab_text));
			}
			((View) tab[chosenTab].getParent())
					.setBackgroundResource(R.drawable.tab_pressed);
			tabText[chosenTab].setTextColor(getResources().getColor(
					R.color.cur_tab_text));
			tab[chosenTab].setImageResource(getResources().getIdentifier(
					"search_tab_cur" + (chosenTab + 1), "drawable",
					getPackageName()));
		}
		// Records which tab was shown as an event through MobclickAgent.
		MobclickAgent.onEvent(this, "TopicPageTab", "Tab" + chosenTab);
	}

	/**
	 * Toggles the search row without clearing the typed text, unlike setSearchInput.
	 */
	public void switchSearchInput() {
		ifShowSearch = !ifShowSearch;
		if (ifShowSearch) {
			searchText.setVisibility(View.VISIBLE);
			search.setVisibility(View.VISIBLE);
			topicBtn.setVisibility(View.INVISIBLE);
			refresh.setVisibility(View.INVISIBLE);
			searchSwitch.setImageResource(R.drawable.cancel_input);
		} else {
			searchText.setVisibility(View.GONE);
			search.setVisibility(View.GONE);
			topicBtn.setVisibility(View.VISIBLE);
			refresh.setVisibility(View.VISIBLE);
			searchSwitch.setImageResource(R.drawable.search_icon);
		}
	}

	public void setSearchInput(boolean show) {
		// Hiding the row also clears the typed text, so a later open starts empty.
		ifShowSearch = show;
		if( !show )
			searchText.setText("");
		if (ifShowSearch) {

			searchText.setVisibility(View.VISIBLE);
			search.setVisibility(View.VISIBLE);
			topicBtn.setVisibility(View.INVISIBLE);
			refresh.setVisibility(View.INVISIBLE);
			searchSwitch.setImageResource(R.drawable.cancel_input);
		} else {
			searchText.setVisibility(View.GONE);
			search.setVisibility(View.GONE);
			topicBtn.setVisibility(View.VISIBLE);
			refresh.setVisibility(View.VISIBLE);
			searchSwitch.setImageResource(R.drawable.search_icon);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Releases resources only when the activity is really ending. Clearing the callback
		// detaches the animation from the refresh button.
		if (isFinishing()) {
			if( curDisplay != null ){
				curDisplay.onDestroy();
			}
			if (freshIcon != null) {
				freshIcon.stop();
				freshIcon.setCallback(null);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// "Back home" and "recommend" are offered only to a connected account.
		if( DataHolder.account != null && DataHolder.account.isConnected()){
			menu.add(0, MENU_BACKHOME, 0, R.string.menu_backhome).setIcon(R.drawable.menu_icon_home);
		}
		menu.add(0, MENU_CONFIG, 0, R.string.menu_config).setIcon(R.drawable.menu_icon_config);
		menu.add(0, MENU_CHANGETHEME, 0, R.string.menu_change_theme).setIcon(R.drawable.menu_icon_theme);
		if( DataHolder.account != null && DataHolder.account.isConnected()){
			menu.add(0, MENU_SHAREUS, 0, R.string.menu_recommend_us).setIcon(R.drawable.menu_icon_recmd);
		}
		menu.add(0, MENU_ABOUTUS, 0, R.string.menu_about).setIcon(R.drawable.menu_icon_aboutus);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MobclickAgent.onEvent(this, "TopicPageMenu", "Menu"+ item.getItemId());
		boolean sel = false;

		switch (item.getItemId()) {
		case MENU_BACKHOME:
			Intent intent = new Intent(getApplicationContext(), MainPage.class);
			// CLEAR_TOP brings back an existing MainPage rather than stacking a new one, and the
			// extras select its first tab and sub-tab.
			intent.putExtra("chosen_tab", 0);
			intent.putExtra("sub_tab", 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			sel = true;
			break;
		case MENU_CONFIG:
			MainPage.startConfig(TopicPage.this);

			sel = true;
			break;

		case MENU_CHANGETHEME:
			intent = new Intent(getApplicationContext(), ThemeSelectPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);

			sel = true;
			break;
		case MENU_SHAREUS:
			String shareInfo = getString(R.string.i_am_using) + "Android口袋微博" + ".";

			intent = new Intent(getApplicationContext(), CrTwitterPage.class);
			intent.putExtra("default", shareInfo);
			startActivity(intent);
			sel = true;
			break;
		case MENU_ABOUTUS:
			// If the package lookup fails, the version stays empty and the dialog title is the app
			// name followed by a space.
			String versionName = "";
			PackageManager pm = getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {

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
			sel = true;
			break;
		}

		// Returns false for any item id not handled above.
		return sel;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.Refresh:
			// Asks the current display to fetch newer items; nothing happens before the first tab
			// is shown.
			if (curDisplay != null)
				curDisplay.fetchData(ListDisplay.FRESH_NEW);
			break;
		case R.id.Tab1:
		case R.id.TabText1:
			// Tapping a tab that is already chosen does nothing, so it does not reload.
			if (chosenTab != 0) {
				refreshPage(0);
			}
			break;
		case R.id.Tab2:
		case R.id.TabText2:
			if (chosenTab != 1) {
				refreshPage(1);
			}
			break;
		case R.id.Tab3:
		case R.id.TabText3:
			if (chosenTab != 2) {
				refreshPage(2);
			}
			break;
		case R.id.Tab4:
		case R.id.TabText4:
			if (chosenTab != 3) {
				refreshPage(3);
			}
			break;
		case R.id.SearchSwitch:
			switchSearchInput();
			break;
		case R.id.Search:
			// The typed text becomes the topic on tab 2, where searchKey is set to the same text,
			// or the user name on tab 3; on other tabs it is ignored. refreshPage then hides the
			// row again.
			ifShowSearch = false;
			if (chosenTab == 2) {
				searchTopic = searchText.getText().toString();
				searchKey = searchTopic;
			}else if (chosenTab == 3) {
				searchName = searchText.getText().toString();
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hides the soft keyboard before reloading, so the list is not covered.
			imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(),
					0);

			refreshPage(chosenTab);

			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Draws the pressed header background on the side of the touched button and restores it on
		// up or cancel; other actions leave it as is. Returning false lets the click go through.
		View headF = findViewById(R.id.HeadFrame);
		if (headF != null) {
			switch (v.getId()) {
			case R.id.SearchSwitch:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					headF.setBackgroundResource(R.drawable.head_bg_left_pressed);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					headF.setBackgroundResource(R.drawable.head_bg);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					headF.setBackgroundResource(R.drawable.head_bg);
				}

				break;
			case R.id.Refresh:
			case R.id.Search:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					headF.setBackgroundResource(R.drawable.head_bg_right_pressed);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					headF.setBackgroundResource(R.drawable.head_bg);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					headF.setBackgroundResource(R.drawable.head_bg);
				}

				break;
			}
		}
		return false;
	}
}
