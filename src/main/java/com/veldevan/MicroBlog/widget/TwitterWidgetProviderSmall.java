/*
 * Drives a home-screen widget that shows one status of a bound account, with buttons to switch
 * account, step to the previous or next status, write a post, or open the main page. Each
 * broadcast names its widget in EXTRA_APPWIDGET_IDS. onReceive first calls getParams, which loads
 * that widget's state from static maps into instance fields, then runs the handler for the action.
 * Each handler rebuilds the whole RemoteViews, rebinds every button intent with the shown status
 * id, pushes the views and re-arms a 10-second update alarm. Only the static maps carry state from
 * one broadcast to the next.
 */
package com.veldevan.MicroBlog.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.veldevan.MicroBlog.CrTwitterPage;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.ImageLoader.LayerImageLoader;
import com.veldevan.MicroBlog.ImageLoader.ListImageLoader;
import com.veldevan.MicroBlog.MainPage;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.service.TwitterAccount;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This class is the Simple AppWidget
 */
public class TwitterWidgetProviderSmall extends AppWidgetProvider {

	private static final String TAG = "TwitterWidgetProvider";
	
	/**
	 * Status id placed on alarm and button intents so the next broadcast knows which status was
	 * shown; getParams stores a positive value per widget.
	 */
	static final String EXTRA_TWIT_ID = "extra_twit_id";

	/**
	 * Row _id that updateTwit loads; handlers set it before calling updateTwit.
	 */
	long twitToShow;
	private long lastTwitId;
	/**
	 * -1 means the unread count has not been taken yet, which stops updateNums from reusing
	 * lastTwitId. readP is the 1-based position of the shown status within the top list.
	 */
	private int unreadC = -1;
	private int readP = 1;
	private int myid = 0;
	/**
	 * How many recent statuses are read from the account's database when browsing; seeNextTwit
	 * also wraps when readP reaches it.
	 */
	static final int contain = 10;
	/**
	 * Extra sent by the configure activity on its first update; onReceive then resets unreadC to
	 * -1.
	 */
	public static final String CONFIGURE_FINISH = "configure_finish";

	TwitterAccount curAccount;
	String curShowingUserId;

	private static final String ACTION_CHANGE_USER = "change_user";
	static final String ACTION_SEE_TWITTER = "see_twitter";
	static final String ACTION_WRITE_TWIT = "write_twit";
	static final String ACTION_SEE_PREV_TWIT = "see_prev_twit";
	static final String ACTION_SEE_NEXT_TWIT = "see_next_twit";
	static final String ACTION_SEE_AT_ME = "see_at_me";
	static final String ACTION_SEE_COMMENT = "see_comment";
	static final String ACTION_SEE_MAIL = "see_mail";

	/**
	 * Per-widget state keyed by widget id, shared by this class and any subclass. An entry in
	 * bindedAccounts, even "", marks the widget as bound for the static alarm method.
	 */
	private static HashMap<Integer, String> bindedAccounts = new HashMap<Integer, String>();
	private static HashMap<Integer, Integer> unreadCount = new HashMap<Integer, Integer>();
	private static HashMap<Integer, Integer> readPos = new HashMap<Integer, Integer>();
	private static HashMap<Integer, Long> statusId = new HashMap<Integer, Long>();

	/**
	 * Get the parameter from current intent
	 * 
	 * @param intent
	 */
	void getParams(Intent intent) {
		Bundle extras = intent.getExtras();

		// Reads only the first widget id, so callers must supply the array; onReceive calls this
		// only when it is present.
		int wid = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0];

		// A positive id from the intent replaces the stored one; zero or absent restores the
		// stored id, or leaves 0 if there is none.
		lastTwitId = extras.getLong(EXTRA_TWIT_ID, 0);
		if (lastTwitId > 0) {
			statusId.put(wid, lastTwitId);
		} else if(statusId.containsKey(wid)){
			lastTwitId = statusId.get(wid);
		}

		curShowingUserId = "";
		curAccount = null;
		if (bindedAccounts.containsKey(wid)) {
			curShowingUserId = bindedAccounts.get(wid);
			curAccount = TwitterAccount.getAccountByLoginName(curShowingUserId);
		} else {
			// A new widget gets a "" placeholder so it counts as bound before any account is
			// picked.
			bindedAccounts.put(wid, "");
		}

		if (curAccount == null) {
			HashMap<String, TwitterAccount> users = TwitterAccount.getUserPool();
			if (users != null && users.size() > 0) {
				// no bound account yet, just take the first one in the pool
				Object[] userIds = users.keySet().toArray();
				curShowingUserId = userIds == null? null : (String) userIds[0];
				curAccount = TwitterAccount.getAccountByLoginName(curShowingUserId);

				if (curAccount != null) {
					bindedAccounts.put(wid, curShowingUserId);
				}
			}
		}

		if (curAccount != null) {
			// Unread count and read position fall back to -1 and 1 the first time this widget is
			// seen, and are stored at once.
			myid = curAccount.getMyId();
			if (unreadCount.containsKey(wid)) {
				unreadC= unreadCount.get(wid);
			} else {
				unreadC = -1;
				unreadCount.put(wid, -1);
			}

			if (readPos.containsKey(wid)) {
				readP = readPos.get(wid);
			} else {
				readPos.put(wid, 1);
				readP = 1;
			}
		}
	}

	private void changeUser(Context context, int widgetId) {
		HashMap<String, TwitterAccount> users = TwitterAccount.getUserPool();
		if (users != null && users.size() > 0) {
			// switch to the next account in sorted order
			Object[] userIds = users.keySet().toArray();
			if (userIds != null && userIds.length > 1) {
				// Sorting gives a stable cycle. With names [a, b, c] and current "c", binarySearch
				// gives 2 and (2+1)%3 = 0, wrapping to "a". With current "", it returns -1, so the
				// index is 0.
				Arrays.sort(userIds);
				int pos = Arrays.binarySearch(userIds, curShowingUserId);
				curShowingUserId = (String) userIds[(pos + 1) % userIds.length];
				curAccount = TwitterAccount.getAccountByLoginName(curShowingUserId);
				// The new account starts uncounted at position 1. The binding is only saved if the
				// login name resolves to an account.
				if (curAccount != null) {
					unreadCount.put(widgetId, -1);
					unreadC = -1;
					readPos.put(widgetId, 1);
					readP = 1;
					bindedAccounts.put(widgetId, curShowingUserId);
				}

				// updateAppWidget replaces the whole view, so photo, counters and all button
				// intents are rebuilt here.
				RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());

				updateUserPhoto(context, views);
				updateNums(context, views, widgetId);
				bindButtonAction(context, views, widgetId);
				bindUpdateAlarm(context, widgetId, true);
				pushWidgetUpdate(context, views, widgetId);
			}
		}
	}

	private void writeTwit(Context context, int widgetId) {
		// Opens the compose screen for the shown account. FLAG_ACTIVITY_NEW_TASK is required when
		// starting an activity from a receiver context.
		Intent intent = new Intent(context, CrTwitterPage.class);
		intent.putExtra("crtwitter_account_using", curShowingUserId);
		intent.putExtra("crtwitter_password_using", "");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	private void seeTwitter(Context context, int widgetId) {
		// Opens the main page on its first tab and sub-tab, positioned at the status last shown by
		// this widget.
		Intent intent = new Intent(context, MainPage.class);
		intent.setAction(MainPage.VIEW_UNREAD_BLOG);
		intent.putExtra(MainPage.EXTRA_LOGIN_NAME, curShowingUserId);
		intent.putExtra(MainPage.EXTRA_LOGIN_PASSWD, "");
		intent.putExtra(MainPage.CHOSEN_TAB, 0);
		intent.putExtra(MainPage.SUB_TAB, 0);
		intent.putExtra(MainPage.EXTRA_TOPSTATUS_ID, lastTwitId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	private void seePrevTwit(Context context, int widgetId) {
		long statusId = 0;
		if (curAccount != null) {
			UserDbConnector userReader = UserDbConnector.getUserConnector(context, curAccount.getMyId());
			List<Long> ids = userReader.getTopStatusSelection(contain);
			
			// Pressing back while unread statuses exist clears them all and jumps to position 1.
			// Otherwise the position steps back and wraps from 1 to the end: with 10 ids, readP 1
			// becomes 10 and shows ids[9].
			if (unreadC > 0) {
				curAccount.clearAllStatus();
				unreadCount.put(widgetId, 0);
				unreadC = 0;
				readPos.put(widgetId, 1);
				readP = 1;
			} else {
				readP -= 1;
				if (readP == 0) {
					readP = ids.size();
				}
				
			}
			
			readPos.put(widgetId, readP);

			// Guards the 1-based index. With an empty list readP stays 0, so statusId stays 0 and
			// the status area is emptied.
			if (readP - 1 < ids.size() && readP > 0) {
				statusId = ids.get(readP - 1);
			}

			// twitToShow 0 matches no row, so updateTwit empties the status area.
			if(statusId > 0)
				twitToShow = statusId;
			else
				twitToShow = 0;
			userReader.close();
		}
		
		RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());

		updateUserPhoto(context, views);
		updateTwit(context, views);
		bindButtonAction(context, views, widgetId);
		bindUpdateAlarm(context, widgetId, true);
		pushWidgetUpdate(context, views, widgetId);
	}

	private void seeNextTwit(Context context, int widgetId) {
		long statusId = 0;
		if (curAccount != null) {
			// While unread statuses exist, pressing next marks the shown one as read. Resetting
			// readP to 0 makes browsing start from the top once no unread remain.
			if (unreadC > 0) {
				curAccount.readStatus(lastTwitId);// mark the current twit as
													// read
				readP = 0; // reset it
			}

			List<Long> newUnread = curAccount.unreadStatusList();
			unreadC = newUnread.size();
			unreadCount.put(widgetId, unreadC);

			if (unreadC == 0) {
				UserDbConnector userReader = UserDbConnector.getUserConnector(context, curAccount.getMyId());
				List<Long> ids = userReader.getTopStatusSelection(contain);

				// readP is the 1-based position of the last shown status, so it also serves as the
				// 0-based index of the next one. At the end it wraps: with 10 ids and readP 10, it
				// becomes 0, shows ids[0] and is stored as 1.
				if (readP == contain || readP == ids.size()) {
					readP = 0;
				}

				if (readP >= 0 && readP < ids.size()) {
					statusId = ids.get(readP);
				}
				readP++; // last read status
				readPos.put(widgetId, readP);

				if(statusId > 0)
					twitToShow = statusId;
				else 
					twitToShow = 0;
				userReader.close();
			} else {
				// With unread statuses left, the first entry of the unread list is shown and readP
				// is not stored.
				twitToShow = newUnread.get(0);
			}
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());

		updateUserPhoto(context, views);
		updateTwit(context, views);
		bindButtonAction(context, views, widgetId);
		bindUpdateAlarm(context, widgetId, true);
		pushWidgetUpdate(context, views, widgetId);
	}

	/** The layout of this provider's widgets. */
	int getLayout() {
		return R.layout.appwidget_provider_small;
	}

	private void pushWidgetUpdate(Context context, RemoteViews views, int widgetId) {
		// Get the AppWidgetManager instance
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(widgetId, views);
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		int[] widgetIds = null;
		if (intent.getExtras() != null) {
			widgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		}

		// Intents without widget ids skip the custom actions; the default AppWidgetProvider
		// dispatch still gets them, as the delete broadcast carries a single widget id.
		if (widgetIds != null) {
			final int N = widgetIds.length;
			// Perform this loop procedure for each App Widget that belongs to
			// this provider
			for (int i = 0; i < N; i++) {
				// getParams runs before dispatch because every handler relies on the fields it
				// loads.
				int wid = widgetIds[i];
				getParams(intent);
				if (ACTION_CHANGE_USER.equals(action)) {
					changeUser(context, wid);
					// A custom action is handled for the first widget id only, then the method
					// returns without the default dispatch.
					return;
				} else if (ACTION_SEE_TWITTER.equals(action)) {
					seeTwitter(context, wid);
					return;
				} else if (ACTION_WRITE_TWIT.equals(action)) {
					writeTwit(context, wid);
					return;
				} else if (ACTION_SEE_PREV_TWIT.equals(action)) {
					seePrevTwit(context, wid);
					return;
				} else if (ACTION_SEE_NEXT_TWIT.equals(action)) {
					seeNextTwit(context, wid);
					return;
				}
			}

			// Forcing -1 makes updateNums skip its lastTwitId shortcut and load a status from the
			// database for the freshly configured widget.
			if (intent.getBooleanExtra(CONFIGURE_FINISH, false)) {
				unreadC = -1;
			}

			// The default dispatch routes the update broadcast to onUpdate, which uses the state
			// getParams just loaded.
			super.onReceive(context, intent);
		} else
			super.onReceive(context, intent);
	}

	void updateNums(Context context, RemoteViews views, int wid) {

		long statusId = 0;
		if (curAccount != null) {
			List<Long> newUnread = curAccount.unreadStatusList();

			if (newUnread.size() == 0) {
				// During periodic refreshes with nothing unread, the status carried by the alarm
				// stays on screen. This shortcut applies only when the count was already 0, not
				// -1.
				if (lastTwitId > 0 && unreadC == newUnread.size()) {
					twitToShow = lastTwitId;
				} else {
					unreadC = newUnread.size();
					unreadCount.put(wid, unreadC);
					UserDbConnector userReader = UserDbConnector.getUserConnector(context, curAccount.getMyId());
					List<Long> ids = userReader.getTopStatusSelection(contain);

					// A stored position outside the list resets to the first status: with 5 ids
					// and readP 8, ids[0] is shown and readP is stored as 1.
					if (ids.size() > 0 && readP > 0 && readP <= ids.size()) {
						statusId = ids.get(readP - 1);
					} else if (ids.size() > 0) {
						statusId = ids.get(0);
						readP = 1;
						readPos.put(wid, readP);
					}
					
					if(statusId > 0)
						twitToShow = statusId;
					else
						twitToShow = 0;
					userReader.close();
				}

				updateTwit(context, views);
			} else {
				unreadC = newUnread.size();
				unreadCount.put(wid, unreadC);

				// With unread statuses, the count is stored and the first unread entry is shown.
				twitToShow = newUnread.get(0);

				updateTwit(context, views);
			}
		}
	}

	private void updateUserPhoto(Context context, RemoteViews views) {
		if (curAccount != null && curAccount.getMyProfile() != null) {
			// The profile image is loaded from local storage within 800x480 bounds. The corner
			// radius is 5 dp turned into pixels, for example ceil(5 × 1.5) = 8 at density 1.5.
			Bitmap photo = LayerImageLoader.loadImageFromSD(800, 480, this.curAccount.getMyProfile().getProfileImageUrl());

			if (photo != null) {
				int cornor = (int) Math.ceil(5 * context.getResources().getDisplayMetrics().density);
				Bitmap bmp = ListImageLoader.createCornorBitmap(photo, cornor);

				if (bmp != null) {
					views.setImageViewBitmap(R.id.logo, bmp);
					return;
				}
			}
		}

		// if none of above is avail
		views.setImageViewResource(R.id.logo, R.drawable.icon);
	}

	void updateTwit(Context context, RemoteViews views) {
		DbConnector dbReader = DbConnector.getConnector(context);
		if (dbReader != null) {
			// The query matches by _id as a string; 0 matches no row, which leads to
			// cleanStatusContent.
			Cursor cursor = dbReader.queryStatus("_id = ?", new String[] { twitToShow + "" },
					null, null, null);
			if (cursor.moveToFirst()) {
				// Columns are read by position, so the cursor's column order must match these
				// indexes. Column 7 is shown as a 24-hour time of day only.
				views.setTextViewText(R.id.friend_name1, cursor.getString(12));
				views.setTextViewText(R.id.date1,
						DateFormat.format("kk:mm", new Date(cursor.getLong(7))));
				String txt = cursor.getString(2) + "\n"
						+ cursor.getString(11);
				views.setTextViewText(R.id.status1, txt);

				// A positive value in column 14 shows the verified icon. A non-empty column 8
				// shows a placeholder thumbnail rather than the picture.
				if(cursor.getInt(14) > 0) {
					views.setViewVisibility(R.id.VerifyIcon, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.VerifyIcon, View.GONE);
				}
				
				if (cursor.getString(8).length() > 0) {
					// photo
					views.setImageViewResource(R.id.thumb_nail1, R.drawable.default_pic);
				} else {
					// no photo
					views.setImageViewResource(R.id.thumb_nail1, R.color.transparent_background);
				}
				
				if (curAccount != null) {
					// The counter line shows the unread count in red with the read mark visible.
					// When nothing is unread, it shows the current 1-based position in gray.
					if (unreadC > 0) {
						views.setTextViewText(R.id.unread_of_total_num, "您有" + unreadC + "条新微博");
						views.setTextColor(R.id.unread_of_total_num, Color.RED);
						views.setViewVisibility(R.id.ReadSign, View.VISIBLE);
					} else {
						views.setTextViewText(R.id.unread_of_total_num, "最近更新：第" + readP + "条");
						views.setTextColor(R.id.unread_of_total_num, Color.GRAY);
						views.setViewVisibility(R.id.ReadSign, View.INVISIBLE);
					}
				}
			} else
				cleanStatusContent(views);
			cursor.close();
			dbReader.close();
		}
	}

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			// Get the layout for the App Widget and attach an on-click listener
			// to the buttons
			RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());

			updateUserPhoto(context, views);
			updateNums(context, views, appWidgetId);
			bindButtonAction(context, views, appWidgetId);

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			pushWidgetUpdate(context, views, appWidgetId);
			// Each update re-arms the alarm, so a live widget keeps refreshing about every 10
			// seconds until onDeleted cancels it.
			bindUpdateAlarm(context, appWidgetId, true);
		}
	}

	public void onDeleted(Context context, int[] appWidgetIds) {
		if (appWidgetIds != null) {
			final int N = appWidgetIds.length;
			for (int i = 0; i < N; i++) {
				int wid = appWidgetIds[i];
				// Cancelling needs a PendingIntent that matches the armed one; the per-widget
				// category and the update action provide that match. Only the binding is dropped
				// here, and the other per-widget maps keep their entries.
				bindUpdateAlarm(context, wid, false);
				bindedAccounts.remove(wid);
			}

			super.onDeleted(context, appWidgetIds);
		}

	}

	public void onEnabled(Context context) {
		// Enter relevant functionality for when the first widget is created

	}

	public void onDisabled(Context context) {
		// Enter relevant functionality for when the last widget is disabled

	}

	/**
	 * Static so it can be called without a provider instance; it fires 500 ms later for every
	 * small widget that has a binding.
	 */
	public static void bindUpdateAlarm(Context context, boolean isSet) {
		bindUpdateAlarm(context, isSet, TwitterWidgetProviderSmall.class);
	}

	/**
	 * The bindings are shared with the providers that extend this one, so only the bound widgets
	 * of the given provider are alarmed.
	 */
	static void bindUpdateAlarm(Context context, boolean isSet, Class<? extends TwitterWidgetProviderSmall> provider) {
		// setup alarm for all bindedAccounts
		int[] wids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));

		for (int i = 0; i < wids.length; i++) {
			int appWidgetId = wids[i];
			// Widgets of this provider with no binding yet are skipped.
			if (!bindedAccounts.containsKey(appWidgetId)) {
				continue;
			}
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, provider);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			// The widget id as a category keeps each widget's PendingIntent distinct, because
			// intent matching ignores extras. FLAG_UPDATE_CURRENT then refreshes the extras on the
			// existing one.
			intent.addCategory(appWidgetId + "");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (isSet) {
				// ELAPSED_REALTIME alarms do not wake the device. No EXTRA_TWIT_ID is added, so
				// getParams falls back to the stored status id.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, pIntent);
			} else {
				alarmManager.cancel(pIntent);
			}
		}
	}

	void bindUpdateAlarm(Context context, int appWidgetId, boolean isSet) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, getClass());
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.addCategory(appWidgetId + "");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		// Carries the shown status so the next refresh keeps it through getParams and updateNums.
		intent.putExtra(EXTRA_TWIT_ID, twitToShow);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (isSet) {
			// update again in 10 sec
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000, pIntent);
		} else {
			alarmManager.cancel(pIntent);
		}
	}

	void bindButtonAction(Context context, RemoteViews views, int appWidgetId) {
		// user change
		Intent userIntent = new Intent(context, getClass());
		userIntent.setAction(ACTION_CHANGE_USER);
		userIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		userIntent.putExtra(EXTRA_TWIT_ID, twitToShow);
		userIntent.addCategory(appWidgetId + "");
		PendingIntent userPending = PendingIntent.getBroadcast(context, 0, userIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.logo, userPending);

		// write twit
		Intent writeIntent = new Intent(context, getClass());
		writeIntent.setAction(ACTION_WRITE_TWIT);
		writeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		writeIntent.addCategory(appWidgetId + "");
		writeIntent.putExtra(EXTRA_TWIT_ID, twitToShow);
		PendingIntent writePending = PendingIntent.getBroadcast(context, 0, writeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.enterButton, writePending);


		Intent prevIntent = new Intent(context, getClass());
		prevIntent.setAction(ACTION_SEE_PREV_TWIT);
		prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		prevIntent.putExtra(EXTRA_TWIT_ID, twitToShow);
		prevIntent.addCategory(appWidgetId + "");
		PendingIntent prevPending = PendingIntent.getBroadcast(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.sw_pre_btn, prevPending);

		Intent nextIntent = new Intent(context, getClass());
		nextIntent.setAction(ACTION_SEE_NEXT_TWIT);
		nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		nextIntent.putExtra(EXTRA_TWIT_ID, twitToShow);
		nextIntent.addCategory(appWidgetId + "");
		PendingIntent nextPending = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.sw_next_btn, nextPending);
		
		// see Twitter
		Intent seeIntent = new Intent(context, getClass());
		seeIntent.setAction(ACTION_SEE_TWITTER);
		seeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		seeIntent.putExtra(EXTRA_TWIT_ID, twitToShow);
		seeIntent.addCategory(appWidgetId + "");
		PendingIntent seePending = PendingIntent.getBroadcast(context, 0, seeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.content_wrap1, seePending);
	}

	/**
	 * Also hides the count badges and the avatar, which updateTwit itself never sets.
	 */
	private void cleanStatusContent(RemoteViews views) {
		views.setTextViewText(R.id.friend_name1, "");
		views.setTextViewText(R.id.date1, "");
		views.setTextViewText(R.id.status1, "");
		views.setImageViewResource(R.id.thumb_nail1, R.color.transparent_background);
		views.setImageViewResource(R.id.usr_avar1, R.color.transparent_background);
		views.setTextViewText(R.id.at_me_count, "");
		views.setViewVisibility(R.id.at_me_count, View.GONE);
		views.setTextViewText(R.id.comment_count, "");
		views.setViewVisibility(R.id.comment_count, View.GONE);
		views.setTextViewText(R.id.mail_count, "");
		views.setViewVisibility(R.id.mail_count, View.GONE);
		views.setTextViewText(R.id.unread_of_total_num, "");
	}

}
