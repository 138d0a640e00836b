/*
 * Shows the settings menu and routes each tapped entry. Three entries open PreferencesPage, each
 * with its own action string that picks which preference group it shows. One entry opens the theme
 * picker. The rest act at once, either clearing cached pictures or switching display quality
 * through MyPreference. The window background comes from the current theme whenever the page
 * starts or its configuration changes.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.veldevan.MicroBlog.service.TwitterService;
import com.mobclick.android.MobclickAgent;

public class ConfigPage extends Activity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_page);
		
        // The activity itself is the one click listener for all seven entries, and onClick tells
        // them apart by view id.
        findViewById(R.id.ConfigDis).setOnClickListener(this);
        findViewById(R.id.ConfigNotiUpdate).setOnClickListener(this);
        findViewById(R.id.OtherOpts).setOnClickListener(this);
        findViewById(R.id.ConfigTheme).setOnClickListener(this);
        findViewById(R.id.ClearCache).setOnClickListener(this);
        findViewById(R.id.UseHighDis).setOnClickListener(this);
        findViewById(R.id.UseLowDis).setOnClickListener(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the page becomes visible again, so a theme chosen in
		// ThemeSelectPage is shown on return without recreating this activity.
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call below, so every resume of this activity is
		// matched by a pause.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent in;
		switch (v.getId()) {
		case R.id.ConfigDis:
			in=new Intent(getApplicationContext(), PreferencesPage.class);
			in.setAction("com.veldevan.MicroBlog.PreferencesPage.action_config_display");
			startActivity(in);
			break;
		case R.id.ConfigNotiUpdate:
			in=new Intent(getApplicationContext(), PreferencesPage.class);
			in.setAction("com.veldevan.MicroBlog.PreferencesPage.action_config_noti");
			startActivity(in);
			break;
		case R.id.ConfigTheme:
			in=new Intent(getApplicationContext(), ThemeSelectPage.class);
			// REORDER_TO_FRONT brings an already running ThemeSelectPage forward instead of
			// stacking a second copy.
			in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(in);
			break;
		case R.id.OtherOpts:
			in=new Intent(getApplicationContext(), PreferencesPage.class);
			in.setAction("com.veldevan.MicroBlog.PreferencesPage.action_config_other");
			startActivity(in);
			break;
		case R.id.ClearCache:
			TwitterService.deleteOldPic(this, 7);
			break;
		case R.id.UseHighDis:
			// These two entries only change the stored display quality and leave the page open;
			// nothing on this page reacts to the change.
			MyPreference.setHighQDisplay(getApplicationContext());
			break;
		case R.id.UseLowDis:
			MyPreference.setLowQDisplay(getApplicationContext());
			break;
		}
	}
	
}
