/*
 * Preference screen whose content depends on the intent action: notification, display or other
 * settings, each loaded from its own XML resource. For the notification screen it records the
 * update interval and night mode on entry. When the activity finishes it compares them and, if
 * they changed, sets a one-time alarm per logged-in account that starts TwitterService to fetch
 * after one minute. An unknown or missing action loads no preferences.
 */
package com.veldevan.MicroBlog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.veldevan.MicroBlog.service.TwitterAccount;
import com.veldevan.MicroBlog.service.TwitterService;

import java.util.Set;

public class PreferencesPage extends PreferenceActivity {
	boolean nightModeBeforeChange;
	long updateIntervalBeforeChange;
	public final static String ACTION_CONFIG_OTHER = "com.veldevan.MicroBlog.PreferencesPage.action_config_other";
	public final static String ACTION_CONFIG_DISPLAY = "com.veldevan.MicroBlog.PreferencesPage.action_config_display";
	public final static String ACTION_CONFIG_NOTI = "com.veldevan.MicroBlog.PreferencesPage.action_config_noti";
	boolean isUpdateConfiging = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = "";
		if(getIntent() != null) {
			action = getIntent().getAction();
		}
		if(ACTION_CONFIG_NOTI.equals(action)) {
			addPreferencesFromResource(R.xml.update_prefer);
			// Snapshot taken on entry so onStop can tell whether the user changed these values.
			isUpdateConfiging = true;
			updateIntervalBeforeChange = MyPreference.getUpdateInterval(getApplicationContext());
			nightModeBeforeChange = MyPreference.getNightMode(getApplicationContext());
		} else if(ACTION_CONFIG_DISPLAY.equals(action)) {
			addPreferencesFromResource(R.xml.display_prefer);
			isUpdateConfiging = false;
		} else if(ACTION_CONFIG_OTHER.equals(action)) {
			addPreferencesFromResource(R.xml.other_prefer);
			isUpdateConfiging = false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Same choice as onCreate, for an intent delivered to an existing instance; the snapshot
		// is taken again for the notification screen.
		super.onNewIntent(intent);
		String action = "";
		if(intent != null) {
			action = intent.getAction();
		}
		if(ACTION_CONFIG_NOTI.equals(action)) {
			addPreferencesFromResource(R.xml.update_prefer);
			isUpdateConfiging = true;
			updateIntervalBeforeChange = MyPreference.getUpdateInterval(getApplicationContext());
			nightModeBeforeChange = MyPreference.getNightMode(getApplicationContext());
		} else if(ACTION_CONFIG_DISPLAY.equals(action)) {
			addPreferencesFromResource(R.xml.display_prefer);
			isUpdateConfiging = false;
		} else if(ACTION_CONFIG_OTHER.equals(action)) {
			addPreferencesFromResource(R.xml.other_prefer);
			isUpdateConfiging = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isFinishing()) {
			Toast.makeText(getApplicationContext(),
					R.string.config_saved, Toast.LENGTH_SHORT).show();
			if(isUpdateConfiging) {
				long updateIntervalNow = MyPreference.getUpdateInterval(getApplicationContext());
				boolean nightMode = MyPreference.getNightMode(getApplicationContext());
				// Reschedules when the interval changed or night mode went from on to off; turning
				// night mode on alone does not trigger it. An interval of 0 or less schedules
				// nothing.
				if(updateIntervalNow != updateIntervalBeforeChange ||
						(!nightMode && nightModeBeforeChange)) {
					if(updateIntervalNow > 0) {
						Toast.makeText(getApplicationContext(),
								R.string.reschedule_update, Toast.LENGTH_SHORT).show();
						AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
						Set<String> loginSet = TwitterAccount.getUserPool().keySet();
						String[] loginNames = new String[loginSet.size()];
						loginSet.toArray(loginNames);
						for(int i = 0; i < loginNames.length; i++) {
							Intent nextIn = new Intent(getApplicationContext(), TwitterService.class);
							nextIn.setAction("com.veldevan.microblog.fetch");
							// The account name goes in as a category, and categories count in
							// Intent equality, so with the same request code 0 each account gets
							// its own PendingIntent and FLAG_UPDATE_CURRENT replaces only that
							// account's earlier one.
							nextIn.addCategory(loginNames[i]);
							PendingIntent pIntent = PendingIntent.getService(
								getApplicationContext(), 0, nextIn, PendingIntent.FLAG_UPDATE_CURRENT);
							// ELAPSED_REALTIME fires 60000 ms, one minute, from now and does not
							// wake a sleeping device.
							alarmManager.set(AlarmManager.ELAPSED_REALTIME,
								SystemClock.elapsedRealtime() + 60000, pIntent);
						}
					}
				}
			}
		}
	}
}
