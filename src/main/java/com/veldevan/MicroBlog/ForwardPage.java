/*
 * Screen for reposting a microblog message, optionally with a comment. A caller first runs the
 * static InitialBeforeForward, which stores the ids and texts in static fields and starts the
 * activity; initUI then reads those statics to fill the views. Publishing reposts through
 * DataHolder.account, may also send a comment, then closes the screen without waiting for the
 * outcome. The screen also offers an emotion picker dialog and speech input that insert text at
 * the cursor, plus a live count against a 140 limit.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.mobclick.android.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ForwardPage extends Activity implements OnClickListener, TextWatcher, OnFocusChangeListener,
		OnTouchListener {

	TextView forwardContent;;
	EditText contentEdit;
	CheckBox replyToBlog;
	Button composer;
	CheckBox replyToRetweet;
	ImageButton publish;
	private ImageButton back;
	private ImageButton emotion;
	private TextView charAvail;
	/**
	 * Last computed count, kept so afterTextChanged can tell when the text first crosses the
	 * limit.
	 */
	protected int charCount = 0;

	/**
	 * Shared across instances and set only by InitialBeforeForward; when forwardRetweetId > 0 the
	 * repost targets that id, and forwardBlogId serves only the optional extra comment.
	 */
	static long forwardBlogId, forwardRetweetId; //The id of the retweet message to be forwarded
	static String blogContent, contentDefault, checkReplyToBlog;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.forward);
		initUI();
	}

	/**
	 * Re-applies the theme background after a configuration change, as onStart does.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
 
		getWindow().setBackgroundDrawable(
				MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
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
	public void onStart() {
		super.onStart();
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
	}	
	
	@Override
	public void onStop() {
		super.onStop();		
		if(isFinishing()) {}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
 
		// Only a successful speech result is handled; the first, most likely, candidate is
		// inserted at the cursor and an empty list inserts nothing.
		if (requestCode == VOICE_INPUT && resultCode == RESULT_OK) {
			ArrayList<String> result = (ArrayList<String>) data
					.getExtras().get(RecognizerIntent.EXTRA_RESULTS);
			
			if (result.size() > 0) {
				int cursor = contentEdit.getSelectionStart();
				contentEdit.getText().insert(cursor, result.get(0));
			}
		}
	}
	
	public void initUI() {
		forwardContent = (TextView)findViewById(R.id.ForwardContent);		
	    contentEdit = (EditText)findViewById(R.id.Content);
	    replyToBlog = (CheckBox)findViewById(R.id.ReplyToBlog);
	    composer = (Button)findViewById(R.id.Composer);
	    if(DataHolder.account != null && DataHolder.account.getMyProfile() != null)
	    	composer.setText(DataHolder.account.getMyProfile().getName());
	    else 
	    	composer.setText("");
	    replyToRetweet = (CheckBox)findViewById(R.id.ReplyToRetweet);
	    publish = (ImageButton)findViewById(R.id.Fwd);
	    publish.setOnTouchListener(this);
	    charAvail = (TextView) findViewById(R.id.CharAvailable);
	    contentEdit.addTextChangedListener(this);
	    emotion = (ImageButton)findViewById(R.id.InsertEmo);
		emotion.setOnClickListener(this);
	    
		// The fixed leading spaces indent the first line of the quoted message.
		forwardContent.setText("        " + blogContent);
	    contentEdit.setText(contentDefault);
	    contentEdit.setOnFocusChangeListener(this);
	    replyToBlog.setText(checkReplyToBlog);
	    // The second checkbox appears only when the forwarded message is itself a retweet.
	    int visibility = View.INVISIBLE;
	    if(forwardRetweetId > 0) {
	    	visibility = View.VISIBLE;
	    	replyToRetweet.setText(R.string.also_reply_to_retweet);
	    }
	    replyToRetweet.setVisibility(visibility);
	    
	    publish.setOnClickListener(this);
	    back = (ImageButton)findViewById(R.id.Back);
	    back.setOnClickListener(this);
	    back.setOnTouchListener(this);
	    
	    // check to see if a recognition activity is present
		mic = (ImageButton)findViewById(R.id.MicroPhone);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
          new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // With no installed activity able to handle speech recognition, the microphone stays
        // disabled instead of failing on launch.
        if (activities.size() != 0) {
        	mic.setOnClickListener(this);
        } else {
        	mic.setEnabled(false);
        }
	}

	public static void InitialBeforeForward(Context actCtx, long blogId, long retweetId, 
			String content, String RetweetContent, String userName) {
		forwardBlogId = blogId;
		forwardRetweetId = retweetId;
		if(retweetId > 0) {
			blogContent = actCtx.getString(R.string.forward_prefix) + RetweetContent;		
			contentDefault = "//@" + userName + ":" + content;
		} else {
			blogContent = actCtx.getString(R.string.forward_prefix) + content;
			contentDefault = "";
		}	
		checkReplyToBlog = actCtx.getString(R.string.also_reply_prefix) + userName;
		// The application context is used to start the activity, so actCtx need not be an
		// Activity; a non-activity context needs a new task to launch one.
		Intent intent = new Intent(actCtx.getApplicationContext(), 
				ForwardPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		actCtx.startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.Fwd:
			if (DataHolder.account == null) { // non logged in yet
				Toast.makeText(getApplicationContext(), R.string.non_login, Toast.LENGTH_SHORT).show();
			} 
			else {
				long id;
				if (forwardRetweetId > 0) 
					id = forwardRetweetId;
				else id = forwardBlogId;
				Editable text = contentEdit.getText();
				// An empty box is filled with a stock repost phrase, so a repost is never sent
				// with empty text.
				if (text.length() == 0) text.append(getString(R.string.forward_twitter));
				// The handler is created on first use and then shared through DataHolder.
				if (DataHolder.handleOper == null)
					DataHolder.handleOper = new OperationHandler(getApplication());
				MobclickAgent.onEvent(this, "Foward", "forward");
				// The checkbox that applies depends on the target: replyToBlog for a plain
				// message, replyToRetweet for a retweet.
				int alsoCmt = 0;
				if(forwardRetweetId <= 0 && replyToBlog.isChecked() ||
						forwardRetweetId > 0 && replyToRetweet.isChecked())
					alsoCmt = 1; 
				
				DataHolder.account.publishRepost(getApplicationContext(), 
						id, 
						text.toString(), 
						alsoCmt, 
						DataHolder.handleOper, 
						OperationHandler.FORWARD);	
				
				// For a retweet, replyToBlog sends a separate comment with the same text to the
				// original message.
				if(forwardRetweetId > 0 && replyToBlog.isChecked())					  
					DataHolder.account.Comment(getApplicationContext(), 
							forwardBlogId, 
							text.toString(), 
							DataHolder.handleOper, 
							OperationHandler.COMMENT);	
				
				// The screen closes right away, and results are reported to the shared handler.
				finish();
			}
			break;
		case R.id.InsertEmo:
			final Dialog emoDialog = new Dialog(this);
			emoDialog.setTitle(R.string.choose_emotion_title);
			emoDialog.setContentView(R.layout.emotion_dialog);
			final Gallery emoTab = (Gallery) emoDialog.findViewById(R.id.EmoTab);
			final GridView emoGrid = (GridView) emoDialog.findViewById(R.id.EmotionGrid);
			final EmoTabAdapter tabAdapter = new EmoTabAdapter(getApplicationContext());
			tabAdapter.setChosen(0);
			emoTab.setAdapter(tabAdapter);
			emoTab.setSelection(1);
			
			// Bind the first tab's emotions to the grid
			EmotionClass tab = (EmotionClass) tabAdapter.getItem(0);
			final EmotionAdapter adapter = new EmotionAdapter(this, tab);
			emoGrid.setAdapter(adapter);
			// Picking an emotion inserts its text at the cursor and closes the dialog.
			emoGrid.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
					String txt = (String) adapter.getItem(position);
					int cursor = contentEdit.getSelectionStart();
					contentEdit.getText().insert(cursor, txt);
					emoDialog.dismiss();
				}
			});
			
			// Each tab click builds a new grid adapter and listener, because the listener reads
			// from the adapter it captured.
			emoTab.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
					EmotionClass tab = (EmotionClass) tabAdapter.getItem(position);
					final EmotionAdapter adapter = new EmotionAdapter(ForwardPage.this, tab);
					emoGrid.setAdapter(adapter);
					emoGrid.setOnItemClickListener(new OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
								int position, long id) {
							String txt = (String) adapter.getItem(position);
							int cursor = contentEdit.getSelectionStart();
							contentEdit.getText().insert(cursor, txt);
							emoDialog.dismiss();
						}
					});
					
					tabAdapter.setChosen(position);
					// Each tab child's tag holds its position; the matching one gets the highlight
					// and the rest become transparent, and padding is set again because assigning
					// a background can replace a view's padding.
					for(int i = 0; i < emoTab.getChildCount(); i++) {
						Button view = (Button)emoTab.getChildAt(i);
						if(position == ((Integer)emoTab.getChildAt(i).getTag())) {
							view.setBackgroundResource(R.drawable.blog_btn_bg);
						}else {
							view.setBackgroundColor(Color.argb(0, 0, 0, 0));
						}
						view.setPadding(20, 10, 20, 10);
					}
				}
			});
			
			emoDialog.show();
			break;
		case R.id.Back:
			finish();
			break;
		case R.id.MicroPhone:
		    // voice activity
			Intent in = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			in.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cmn-Hans-CN");
			startActivityForResult(in, VOICE_INPUT);
			break;
		}
	}

	/**
	 * Request code matched in onActivityResult.
	 */
	protected static final int VOICE_INPUT = 0;
	private ImageButton mic;

	@Override
	public void afterTextChanged(Editable s) {
		String content = contentEdit.getText().toString();
		try {
			// In GBK each ASCII character takes 1 byte and each Chinese character 2, so halving
			// counts Chinese characters as 1 and ASCII as half; "ab中" gives 4 bytes, which counts
			// as 2, and the integer division rounds "a" down to 0.
			byte[] bytes = content.getBytes("gbk");
			int used = bytes.length / 2;
			// The toast shows only on the edit that first pushes the count past 140, not on every
			// later keystroke.
			if (charCount <= 140 && used > 140) {
				Toast.makeText(this, R.string.over_input_limit,
						Toast.LENGTH_SHORT).show();
			}
			charCount = used;
			if (charCount > 140) 
				charAvail.setTextColor(Color.RED);
			else 
				charAvail.setTextColor(Color.BLACK);
			charAvail.setText(charCount + "/" + 140);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus moves the cursor to the start, so new words go before any quoted
		// "//@user:" text.
		if(hasFocus) 
			contentEdit.setSelection(0, 0);
	}

	/**
	 * Swaps the header background to a pressed look while the publish or back button is held;
	 * returning false lets the click still fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.Fwd:
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_right_pressed);
			else if(event.getAction() == MotionEvent.ACTION_CANCEL)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			else if(event.getAction() ==MotionEvent.ACTION_UP)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			break;
		case R.id.Back:
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_left_pressed);
			else if(event.getAction() == MotionEvent.ACTION_CANCEL)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			else if(event.getAction() ==MotionEvent.ACTION_UP)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			break;
		}
		return false;
	}
}
