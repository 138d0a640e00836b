/*
 * Shows a compose screen for commenting on a post or replying to a comment, with an option to
 * repost the post at the same time. InitialBeforeReply fills the static fields and starts the
 * activity, and initUI reads those fields when the screen is created. Publishing goes through
 * DataHolder.account, with DataHolder.handleOper receiving the results, and then the page closes
 * without waiting. A text watcher keeps a 140-unit length counter, and an emotion dialog and
 * speech recognition both insert text at the cursor.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.mobclick.android.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ReplyPage extends Activity implements View.OnClickListener,TextWatcher,View.OnFocusChangeListener,View.OnTouchListener
{
	/**
	 * These static fields carry the reply target from InitialBeforeReply to the new activity
	 * instance; if they are not set first, the values from the previous reply remain.
	 */
	static String blogContent = null;
	static long replyBlogId;
	static long comment_id;
	static long replyCommentId;
	static String replyToReplyContent = null;
	static String replyUserName = null;
	static String blogComposer = null;
	static boolean ifRetweetStatus = false;
	TextView blogTitle;
	TextView replyBlog;
	EditText contentEdit;
	TextView replyReply;
	private Button composer;
	CheckBox createTwitter;
	ImageButton publish;
	private ImageButton emotion;
	private ImageButton mic;
	private ImageButton back;
	private TextView charAvail;
	/**
	 * Request code for speech recognition, checked again in onActivityResult.
	 */
	protected static final int VOICE_INPUT= 0;
	static String contentDefault;
	
	/**
	 * Last computed length, kept so the over-limit toast fires only when the text first crosses
	 * from 140 or below to above 140.
	 */
	protected int charCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply);
		this.initUI();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sets the theme background again, because a configuration change handled here does not
		// recreate the activity.
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
	}	
	
	@Override
	public void onResume()
	{ 
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Applying the background on every start lets a theme changed on another screen show when
		// this page returns.
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
	}
	
	@Override
	public void onPause()
	{ 
		super.onPause();
		MobclickAgent.onPause(this);
	}	
	
	@Override
	public void onStop()
	{
		super.onStop();
		isFinishing();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Cancelled recognition and other request codes are ignored, and only the first result in
	    // the list is inserted, at the caret.
	    if (requestCode==VOICE_INPUT && resultCode == Activity.RESULT_OK) {
	        ArrayList<String> thingsYouSaid = (ArrayList<String>) data.getExtras().get(RecognizerIntent.EXTRA_RESULTS);
	        if(thingsYouSaid.size()>0){
	        	int cursor = contentEdit.getSelectionStart();
	    		contentEdit.getText().insert(cursor,thingsYouSaid.get(0));
	        }
	    }
	}
	
	/**
	 * Must run after setContentView, because it binds views from the reply layout and then fills
	 * them from the static fields.
	 */
	public void initUI()
	{
		blogTitle = (TextView) findViewById(R.id.BlogTitle);		
		replyBlog = (TextView) findViewById(R.id.BlogContent);
		contentEdit = (EditText) findViewById(R.id.Content);
		replyReply = (TextView) findViewById(R.id.ReplyToReply);
		composer = (Button) findViewById(R.id.Composer);
		// The composer button shows the logged-in user's name, or stays blank when there is no
		// account or no loaded profile.
		if(DataHolder.account != null && DataHolder.account.getMyProfile() != null)
			composer.setText(DataHolder.account.getMyProfile().getName());
		else
			composer.setText("");
		createTwitter = (CheckBox) findViewById(R.id.CreateTwitter);
		publish = (ImageButton) findViewById(R.id.Reply);
		publish.setOnTouchListener(this);
		charAvail = (TextView) findViewById(R.id.CharAvailable);
		contentEdit.addTextChangedListener(this);
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)replyReply.getLayoutParams();
		// The quoted comment is shown only when there is reply-to-reply text; otherwise a height
		// of 0 hides the view, and the title switches to match.
		if(replyToReplyContent!= null && replyToReplyContent.length()>0)
		{
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			replyReply.setText(getString(R.string.ui_reply) + replyUserName + getString(R.string.comment_surfix) + replyToReplyContent);
			blogTitle.setText(R.string.twiiter_content);
		}
		else
		{
			lp.height = 0;
			blogTitle.setText(R.string.comment_twitter);
		}
		replyReply.setLayoutParams(lp);
		// The leading spaces indent the quoted post text.
		replyBlog.setText("        " + blogContent);
		// The text watcher was registered above, so setting the draft here also runs
		// afterTextChanged and initializes the counter.
		contentEdit.setText(contentDefault);
		contentEdit.setOnFocusChangeListener(this);
		
		emotion = (ImageButton) findViewById(R.id.InsertEmo);
		emotion.setOnClickListener(this);
		publish.setOnClickListener(this);
		back = (ImageButton) findViewById(R.id.Back);
		back.setOnClickListener(this);
		back.setOnTouchListener(this);
		mic = (ImageButton)findViewById(R.id.MicroPhone);
		// The mic is clickable only if some installed activity handles speech recognition;
		// otherwise it is disabled and gets no listener.
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			mic.setOnClickListener(this);
		} else {
			mic.setEnabled(false);
		}
	}
	
	/**
	 * 准备回复单条微博状态，在调用回复页面之前执行本函数，设定转发关系
	 * commentId：被回复的评论Id；
	 */
	public static void InitialBeforeReply(Context actCtx,long blogId, long commentId, String content, 
			String replyContent, String blogUser, String userName, boolean ifRetweet)
	{
		// Callers must use this before showing the page, because the activity reads every value
		// from these static fields.
		replyBlogId = blogId;
		comment_id = commentId;

		blogContent = content;
		blogComposer = blogUser;
		replyUserName = userName;
		ifRetweetStatus = ifRetweet;
		// A non-empty user name marks a reply to a comment, so the draft becomes the reply string
		// plus "@bob:" for the user bob, and the quote is kept; an empty name clears both.
		if(userName.length()>0)
		{
			contentDefault = actCtx.getString(R.string.ui_reply)+"@"+userName+":";
			replyToReplyContent = replyContent;
		}
		else
		{
			contentDefault = "";
			replyToReplyContent = "";
		}
			
		// The application context plus FLAG_ACTIVITY_NEW_TASK allow starting the page from any
		// Context, including one that is not an Activity.
		Intent intent = new Intent(actCtx.getApplicationContext(), ReplyPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		actCtx.startActivity(intent);
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.MicroPhone:
				Intent in = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				in.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cmn-Hans-CN");
				startActivityForResult(in, VOICE_INPUT);
				break;
			case R.id.Reply:
				// Publishing needs a logged-in account and non-empty text; each failed check shows
				// a toast and leaves the page open.
				if(DataHolder.account == null)
				{
					Toast.makeText(getApplicationContext(), R.string.non_login , Toast.LENGTH_SHORT).show();
					break;
				}
				long blog_id=replyBlogId;
				Editable text = contentEdit.getText();
				if(text.length()==0)
				{
					Toast.makeText(getApplicationContext(), R.string.non_reply_content , Toast.LENGTH_SHORT).show();
					break;
				}
				// The shared result handler is created lazily, on first use.
				if(DataHolder.handleOper==null)
					DataHolder.handleOper=new OperationHandler(getApplication());
				MobclickAgent.onEvent(this, "Reply", "reply");
				// A positive comment_id sends a reply to that comment; zero or a negative value
				// comments on the post itself.
				if(comment_id>0)//回复评论
				{
					DataHolder.account.reply(getApplicationContext(), blog_id,comment_id,text.toString(), DataHolder.handleOper,OperationHandler.REPLY);
				}
				else//评论微博
				{
					DataHolder.account.Comment(getApplicationContext(), blog_id, text.toString(), DataHolder.handleOper, OperationHandler.COMMENT);
				}
				//同时转发此微博
				if(createTwitter.isChecked())
				{
					String textToPublish = text.toString();
					// Builds the repost text: the text "nice" replying to amy's comment "hi"
					// becomes "nice //@amy:hi", and for a repost-type status the original author
					// and content are appended in the same form.
					if(replyToReplyContent!=null && replyToReplyContent.length()>0)
						textToPublish += " //@"+replyUserName + ":" +replyToReplyContent;
					if(ifRetweetStatus)
						textToPublish += " //@" + blogComposer + ":" + blogContent;
					DataHolder.account.publishRepost(getApplicationContext(), replyBlogId, textToPublish, 0, DataHolder.handleOper, OperationHandler.FORWARD);
				}
				// The page closes right after the requests are issued, and outcomes are reported
				// through the operation handler.
				ReplyPage.this.finish();
				break;
			case R.id.Back:
				ReplyPage.this.finish();
				break;
			case R.id.InsertEmo:
		    	// Builds the emotion picker: a gallery of tabs above a grid, with the grid first
		    	// showing the emotions of tab 0.
		    	final Dialog emoDialog = new Dialog(ReplyPage.this);
				emoDialog.setTitle(R.string.choose_emotion_title);
				emoDialog.setContentView(R.layout.emotion_dialog);
				final Gallery emoTab = (Gallery) emoDialog.findViewById(R.id.EmoTab);
				final GridView emoGrid = (GridView) emoDialog.findViewById(R.id.EmotionGrid);
		    	final EmoTabAdapter tabAdapter = new EmoTabAdapter(getApplicationContext());
		    	tabAdapter.setChosen(0);
		    	emoTab.setAdapter(tabAdapter);
		    	emoTab.setSelection(1);
		    	EmotionClass tab = (EmotionClass)tabAdapter.getItem(0);
				final EmotionAdapter adapter = new EmotionAdapter(ReplyPage.this, tab);
				emoGrid.setAdapter(adapter);
				emoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// The chosen emotion text goes in at the caret, and the dialog closes.
						String txt = (String) adapter.getItem(arg2);
						int cursor = contentEdit.getSelectionStart();
						contentEdit.getText().insert(cursor,txt);
						emoDialog.dismiss();
					}
					
				});
				emoTab.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Switching tabs replaces both the grid adapter and its click listener,
						// because the listener must read from the new tab's adapter.
						EmotionClass tab = (EmotionClass)tabAdapter.getItem(arg2);
						final EmotionAdapter adapter = new EmotionAdapter(ReplyPage.this, tab);
						emoGrid.setAdapter(adapter);
						emoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {
								String txt = (String) adapter.getItem(arg2);
								int cursor = contentEdit.getSelectionStart();
								contentEdit.getText().insert(cursor,txt);
								emoDialog.dismiss();
							}
							
						});
				    	tabAdapter.setChosen(arg2);
				    	// Only the gallery's current child views are restyled; each child's tag
				    	// holds its position, so the matching one gets the highlight background
				    	// and the others become transparent.
				    	for(int i = 0 ; i < emoTab.getChildCount() ; i ++)
				    	{
				    		Button view = (Button) emoTab.getChildAt(i);
				    		if(arg2 == (Integer)emoTab.getChildAt(i).getTag())
				    		{
				    			view.setBackgroundResource(R.drawable.blog_btn_bg);
				    		}
				    		else
				    		{
				    			view.setBackgroundColor(Color.argb(0, 0, 0, 0));
				    		}
				    		// Padding is set after each background change so every tab keeps the
				    		// same 20 by 10 spacing.
				    		int padVer = 10;
				    		int padHor = 20;
				    		view.setPadding(padHor, padVer, padHor, padVer);
				    	}
					}
				});
				emoDialog.show();
		    	break;		    	
			default:
				break;
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
		// Length is the GBK byte count halved, so ASCII counts as half a unit and a Chinese
		// character as one; for example "ab中" is 4 bytes, giving 2, and odd byte counts round
		// down.
		String content = contentEdit.getText().toString();
		try {
			byte[] bytes;
			bytes = content.getBytes("gbk");
			int used = bytes.length / 2;
			if(charCount <= 140 && used > 140)
				Toast.makeText(this, R.string.over_input_limit, Toast.LENGTH_SHORT).show();
			charCount = used;
			if(charCount > 140)
			{
				charAvail.setTextColor(Color.RED);
			}
			else
			{
				charAvail.setTextColor(Color.BLACK);
			}
			// The counter reads like "n/140" and turns red once the limit is exceeded.
			charAvail.setText(charCount + "/140");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// On any focus change the caret moves to the end, so typing follows the prefilled "@name:"
		// text.
		int length = contentEdit.getText().length();
		contentEdit.setSelection(length, length);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Swaps the header frame background to a pressed image on touch down and restores it on up
		// or cancel; returning false lets the click still reach onClick.
		switch(v.getId())
		{
		case R.id.Reply:
			if(event.getAction()==MotionEvent.ACTION_DOWN)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_right_pressed);
			else if(event.getAction()==MotionEvent.ACTION_CANCEL)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			else if(event.getAction()==MotionEvent.ACTION_UP)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			break;
		case R.id.Back:
			if(event.getAction()==MotionEvent.ACTION_DOWN)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_left_pressed);
			else if(event.getAction()==MotionEvent.ACTION_CANCEL)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			else if(event.getAction()==MotionEvent.ACTION_UP)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			break;
		default:
			break;
		}
		return false;
	}
}
