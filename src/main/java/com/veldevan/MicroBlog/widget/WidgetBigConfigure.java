/*
 * Configuration screen shown when the larger widget is added. It starts out cancelled and exits at
 * once if no widget id arrived. Its close button sends that widget its first update, flagged with
 * CONFIGURE_FINISH, then returns the id with RESULT_OK so the host keeps the widget.
 */
package com.veldevan.MicroBlog.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.veldevan.MicroBlog.R;

public class WidgetBigConfigure extends Activity {
	int mAppWidgetId = 0;

	Button mCloseBtn;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Setting the cancelled result first means backing out of this screen aborts adding the
		// widget.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		setContentView(R.layout.appwidget_configure);

		mCloseBtn = (Button) findViewById(R.id.CloseBtn);
		mCloseBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				closeTips();
			}
		});
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	private void closeTips() {
		// When a configuration activity is used, the host sends no first update, so this broadcast
		// fills the new widget.
		Intent updateIntent = new Intent(this, TwitterWidgetProviderBig.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { mAppWidgetId });
		// Flags the broadcast as the post-configuration update for the receiving provider.
		updateIntent.putExtra(TwitterWidgetProviderSmall.CONFIGURE_FINISH, true);
		sendBroadcast(updateIntent);
		Intent resultValue = new Intent();
		// The host expects the widget id in the result to confirm placement.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}
}
