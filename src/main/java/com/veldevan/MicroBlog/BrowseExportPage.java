/*
 * Shows the contents of an exported data folder, whose path arrives in the EXTRA_EXPORTED_DIR
 * intent extra and is read through TwitterImport. The body frame holds one ContentDisplay at a
 * time, chosen by refreshPage: profile info on tab 0, exported posts on tab 1 and favourites on
 * tab 2. These tabs are reached from the EditProfile, Compose and Refresh header buttons. Each
 * display is built on first use and kept, and the shown one is destroyed before another takes its
 * place.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.veldevan.MicroBlog.ContentStub.ContentDisplay;
import com.veldevan.MicroBlog.ContentStub.ExportedBlogListDisplay;
import com.veldevan.MicroBlog.ContentStub.ExportedFavouriteListDisplay;
import com.veldevan.MicroBlog.ContentStub.ExportedInfoDisplay;
import com.veldevan.MicroBlog.ContentStub.ListDisplay;
import com.veldevan.MicroBlog.service.TwitterImport;
import com.mobclick.android.MobclickAgent;

public class BrowseExportPage extends Activity {
	LinearLayout content;
	ImageButton refresh, home;
	Button editProfile;
	TwitterImport importedData = null;
	
	/**
	 * chosenTab records the last requested tab; listDisplay[0] is the posts list and
	 * listDisplay[1] is the favourites list.
	 */
	int chosenTab = -1;
	ListDisplay[] listDisplay = new ListDisplay[2];
	ExportedInfoDisplay infoDisplay = null;
	ContentDisplay curDisplay = null;

	/**
	 * An absent or empty value for this extra leaves importedData null, and the displays are then
	 * given null.
	 */
	protected static final String EXTRA_EXPORTED_DIR = "com.veldevan.microblog.extra_exported_dir";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		prepareUI();
		Intent i = getIntent();
		if (i != null) {
			String exportDir = i.getStringExtra(EXTRA_EXPORTED_DIR);
			if (exportDir != null && exportDir.length() > 0) {
				importedData = new TwitterImport(exportDir);
			}
		}
		// The header button shows the exported account's screen name; without data or a profile it
		// keeps the text from the layout.
		if (importedData != null && importedData.fetchProfile() != null)
			editProfile.setText(importedData.fetchProfile().getScreenName());
		refreshPage(0);
	}

	/**
	 * Resets every display to null so that refreshPage rebuilds each one against the content frame
	 * of the newly inflated layout instead of views from the old one.
	 */
	private void prepareUI() {
		if (curDisplay != null)
			curDisplay.onDestroy();
		curDisplay = null;
		listDisplay[0] = null;
		listDisplay[1] = null;
		infoDisplay = null;
					
        setContentView(R.layout.browse_export_page);
        initUI();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// The theme background is applied again here and in onStart.
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }   
	
    @Override
    public void onStart() {
    	super.onStart();
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
    }
    
	@Override
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);
		setIntent(i);
		String exportDir = i.getStringExtra(EXTRA_EXPORTED_DIR);
		if (exportDir != null && exportDir.length() > 0) {
			importedData = new TwitterImport(exportDir);
			// The displays show the old export, so they are built again over the new one.
			prepareUI();
			if (importedData.fetchProfile() != null)
				editProfile.setText(importedData.fetchProfile().getScreenName());
		}
		// refreshPage(0) runs even when the extra is absent, switching back to the info tab over
		// the current data.
		refreshPage(0);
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
	
	@Override
	public void onStop() {
		super.onStop();
		// The display is destroyed only when the activity is finishing, so a plain stop keeps it
		// for the return.
		if(isFinishing() && curDisplay != null) {
			curDisplay.onDestroy();
		}
	}

	private void initData() {
	}

	protected void refreshPage(int i) {
		chosenTab = i;

		switch (chosenTab) {
		case 0:
			// The null check covers the first call, when curDisplay and infoDisplay are both null
			// and compare equal; otherwise reselecting the info tab does nothing.
			if(curDisplay != infoDisplay || infoDisplay == null) {
				if(curDisplay != null)
					curDisplay.onDestroy();
				if(infoDisplay == null) {
					infoDisplay = new ExportedInfoDisplay(this, content, null, importedData);
				} else {
					// A kept display is rebound with changeRootView instead of being created
					// again.
					infoDisplay.changeRootView(this, content, null, importedData);
				}
				infoDisplay.display();
			}
			curDisplay = infoDisplay;
			break;
		case 1:
			// Switching to the posts tab destroys the old display, then builds or rebinds this one
			// and calls onSwitch(0); if the tab is already shown, it is scrolled to the top
			// instead.
			if(curDisplay != listDisplay[0] || listDisplay[0] == null) {
				if(curDisplay != null)
					curDisplay.onDestroy();
				if(listDisplay[0] == null) {
					listDisplay[0] = new ExportedBlogListDisplay(this, content, null, importedData);
				} else {
					((ExportedBlogListDisplay)listDisplay[0]).changeRootView(this, content, null, importedData);
				}
				listDisplay[0].display();
				listDisplay[0].onSwitch(0);
			} else {
				((ExportedBlogListDisplay) listDisplay[0]).moveTop();
			}
			curDisplay = listDisplay[0];
			break;
		case 2:
			// The favourites tab follows the same pattern as the posts tab.
			if(curDisplay != listDisplay[1] || listDisplay[1] == null) {
				if(curDisplay != null)
					curDisplay.onDestroy();
				if(listDisplay[1] == null) {
					listDisplay[1] = new ExportedFavouriteListDisplay(this, content, null, importedData);
				} else {
					((ExportedFavouriteListDisplay)listDisplay[1]).changeRootView(this, content, null, importedData);
				}
				listDisplay[1].display();
				listDisplay[1].onSwitch(0);
			} else {
				((ExportedFavouriteListDisplay) listDisplay[1]).moveTop();
			
			}
			curDisplay = listDisplay[1];
			break;
		}
	}

	private void initUI() {
		// While Compose or Refresh is held, the header background switches to the left or right
		// pressed image and is restored on up or cancel; returning false lets the click listeners
		// still fire.
		final View.OnTouchListener headFocusTouch = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(v.getId()) {
				case R.id.Compose:
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_left_pressed);
					} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
						findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
					} else if(event.getAction() == MotionEvent.ACTION_UP) {
						findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
					}
					break;
				case R.id.Refresh:
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_right_pressed);
					} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
						findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
					} else if(event.getAction() == MotionEvent.ACTION_UP) {
						findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
					}
					break;
				}
				return false;
			}
		};
		content = (LinearLayout)findViewById(R.id.BodyFrame);
		
		// The Refresh button opens the favourites tab, Compose opens the posts tab and EditProfile
		// opens the info tab.
		refresh = (ImageButton)findViewById(R.id.Refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshPage(2);
			}
		});
		refresh.setOnTouchListener(headFocusTouch);
		home = (ImageButton)findViewById(R.id.Compose);
        home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshPage(1);
			}
		});
        home.setOnTouchListener(headFocusTouch);
        
        editProfile = (Button)findViewById(R.id.EditProfile);
        editProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshPage(0);
			}
		});
	}
}
