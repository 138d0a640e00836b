/*
 * Pages through a fixed set of help images with Prev and Next buttons, fading between them. The
 * index current names the drawable "help_" plus current, which refreshPage looks up by name each
 * time, and the buttons are disabled at either end. Leaving the screen records through
 * MyPreference that help was shown.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class HelpPage extends Activity implements ViewSwitcher.ViewFactory{
	
	Button next, prev;
	TextView page;
	ImageSwitcher imgs;
	View.OnClickListener click;
	
	/**
	 * Must match the number of help_N drawables; a missing name resolves to id 0.
	 */
	int count = 7; //number of help pages
	int current = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.helppage);
		next = (Button)findViewById(R.id.Next);
		prev = (Button)findViewById(R.id.Prev);
		prev.setEnabled(false);
		page = (TextView)findViewById(R.id.PageText);
		imgs = (ImageSwitcher) findViewById(R.id.ImageSwitcher);
		imgs.setFactory(this);
		imgs.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		imgs.setOutAnimation((AnimationUtils.loadAnimation(this, android.R.anim.fade_out)));
		click = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.Prev:
					// Both branches check bounds first, so current stays between 0 and count-1.
					if(current-1 >= 0) {
						current --;
						if(current == 0)
							v.setEnabled(false);
						next.setEnabled(true);
						refreshPage();
					}
					break;
				case R.id.Next:
					if(current+1 < count) {
						current ++;
						if(current == count-1)
							v.setEnabled(false);
						prev.setEnabled(true);
						refreshPage();
					}
					break;
				}
			}};
		prev.setOnClickListener(click);
		next.setOnClickListener(click);
		
		refreshPage();
			
	}
	
	private void refreshPage() {
		int id;
		id = getResources().getIdentifier("help_" + current, "drawable", getPackageName());
		imgs.setImageResource(id);
		// The addition runs before string concatenation, so current 0 shows "1 / 7".
		page.setText(current+1 + " / " + count);
	}
	
	protected void onStop() {
		super.onStop();
		MyPreference.setHelpShown(getApplicationContext());
	}

	@Override
	public View makeView() {
		ImageView i = new ImageView(getApplicationContext());
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return i;
	}
	
}
