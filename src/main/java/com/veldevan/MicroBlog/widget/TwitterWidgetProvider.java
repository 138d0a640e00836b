package com.veldevan.MicroBlog.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.veldevan.MicroBlog.MainPage;
import com.veldevan.MicroBlog.R;

/**
 * The normal AppWidget: the small one's status and buttons, plus the counts of new mentions,
 * comments and messages, whose buttons open that list in MainPage.
 */
public class TwitterWidgetProvider extends TwitterWidgetProviderSmall {

	int getLayout() {
		return R.layout.appwidget_provider;
	}

	public static void bindUpdateAlarm(Context context, boolean isSet) {
		bindUpdateAlarm(context, isSet, TwitterWidgetProvider.class);
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The tab of MainPage for each count: mentions, comments, messages.
		int tab = ACTION_SEE_AT_ME.equals(action) ? 0 : ACTION_SEE_COMMENT.equals(action) ? 1
				: ACTION_SEE_MAIL.equals(action) ? 2 : -1;
		// Any other action, and a click that lacks the widget id array, gets the small widget's
		// handling.
		if (tab < 0 || intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) == null) {
			super.onReceive(context, intent);
			return;
		}
		getParams(intent);
		// The same tab and sub tab as the notification of that kind opens.
		Intent in = new Intent(context, MainPage.class);
		in.setAction(MainPage.VIEW_UNREAD_BLOG);
		in.putExtra(MainPage.EXTRA_LOGIN_NAME, curShowingUserId);
		in.putExtra(MainPage.EXTRA_LOGIN_PASSWD, "");
		in.putExtra(MainPage.CHOSEN_TAB, tab);
		// Mentions open sub tab 2; comments and messages open sub tab 0.
		in.putExtra(MainPage.SUB_TAB, tab == 0 ? 2 : 0);
		// NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP reuses an
		// open MainPage instead of stacking another.
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(in);
	}

	void updateNums(Context context, RemoteViews views, int wid) {
		super.updateNums(context, views, wid);
		if (curAccount != null) {
			// Indices 0, 1 and 2 match the tab numbers in onReceive.
			showCount(views, R.id.at_me_count, curAccount.hasNewData(0));
			showCount(views, R.id.comment_count, curAccount.hasNewData(1));
			showCount(views, R.id.mail_count, curAccount.hasNewData(2));
		}
	}

	private static void showCount(RemoteViews views, int id, int count) {
		// A zero count hides the badge instead of showing "0".
		views.setTextViewText(id, count > 0 ? count + "" : "");
		views.setViewVisibility(id, count > 0 ? View.VISIBLE : View.GONE);
	}

	void bindButtonAction(Context context, RemoteViews views, int appWidgetId) {
		super.bindButtonAction(context, views, appWidgetId);
		views.setOnClickPendingIntent(R.id.widget_write, buttonIntent(context, ACTION_WRITE_TWIT, appWidgetId));
		views.setOnClickPendingIntent(R.id.pre_btn, buttonIntent(context, ACTION_SEE_PREV_TWIT, appWidgetId));
		views.setOnClickPendingIntent(R.id.next_btn, buttonIntent(context, ACTION_SEE_NEXT_TWIT, appWidgetId));
		views.setOnClickPendingIntent(R.id.at_me_btn, buttonIntent(context, ACTION_SEE_AT_ME, appWidgetId));
		views.setOnClickPendingIntent(R.id.comment_btn, buttonIntent(context, ACTION_SEE_COMMENT, appWidgetId));
		views.setOnClickPendingIntent(R.id.mail_btn, buttonIntent(context, ACTION_SEE_MAIL, appWidgetId));
	}

	/** A broadcast of the action to this provider, built as the small widget builds its own. */
	PendingIntent buttonIntent(Context context, String action, int appWidgetId) {
		return buttonIntent(context, action, appWidgetId, twitToShow, 0);
	}

	/** The same with the given status; another request code keeps it apart from the first. */
	PendingIntent buttonIntent(Context context, String action, int appWidgetId, long twitId, int requestCode) {
		// getClass() makes the big widget's clicks reach the big provider.
		Intent intent = new Intent(context, getClass());
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		intent.putExtra(EXTRA_TWIT_ID, twitId);
		// Intent equality ignores extras, so without this category widgets would share one
		// PendingIntent and FLAG_UPDATE_CURRENT would overwrite one widget's ids and status with
		// another's.
		intent.addCategory(appWidgetId + "");
		// The request code keeps rows of one widget apart: 0 for the buttons, 1 and 2 for the big
		// widget's lower rows.
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
