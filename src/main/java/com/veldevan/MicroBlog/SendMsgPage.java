/*
 * Compose screen for a private message, with a receiver field that autocompletes from a local user
 * dictionary, a content field with a GBK-based length counter, an emotion picker dialog and speech
 * input when a recognizer is installed. Callers start it through initialBeforeSendMsg, which
 * stores the preset receiver in a static field that initUI reads during onCreate. Each edit of the
 * receiver field replaces the shared cursor with a new query result, and onDestroy closes the last
 * cursor and the database connector. Send checks content, receiver and a loaded account, then
 * hands the message to the account with the shared operation handler and closes the screen.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.mobclick.android.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the listener for several views, so onClick and onTouch dispatch on the
 * view id, and afterTextChanged reads contentEdit directly instead of its argument.
 */
public class SendMsgPage extends Activity implements OnClickListener,
		TextWatcher, OnFocusChangeListener, OnTouchListener {
	private Button composer;
	private ImageButton emotion;
	private TextView charAvail;
	private ImageButton back;
	private ImageButton mic;
	
	/**
	 * Request code passed to startActivityForResult for speech input and matched in
	 * onActivityResult.
	 */
	protected static final int VOICE_INPUT = 0;
	/**
	 * Last computed length, kept so that the over-limit toast fires only on the edit that first
	 * crosses 300, not on every keystroke past it.
	 */
	protected int charCount = 0;
	
	/**
	 * Current user-dictionary result backing the receiver dropdown; it is replaced on every
	 * receiver edit and closed in onDestroy.
	 */
	Cursor cursor;
	/**
	 * Set by initialBeforeSendMsg before the activity starts; it is null when the screen is
	 * recreated in a new process, which then presets no receiver.
	 */
	static String userNameDefault;
	EditText contentEdit;
	ImageButton publish;
	AutoCompleteTextView receiverEdit; 
	/**
	 * Obtained in onCreate, closed and set to null in onDestroy; the receiver watcher gets it
	 * again if it is null.
	 */
	DbConnector dbHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmsg);
		dbHelper = DbConnector.getConnector(getApplicationContext());
		initUI();
	}
	
	/**
	 * Reapplies the theme background as onStart does, so a configuration change keeps the chosen
	 * theme.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));		
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onStart() {
		super.onStart();
		// set the background
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));

	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
			
	public void onStop() {
		super.onStop();
		isFinishing();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		// The cursor is closed before the connector it was queried from.
		if(cursor != null && !cursor.isClosed())
			cursor.close();
		
		if(dbHelper != null)
			dbHelper.close();
		dbHelper = null;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the first recognition result is used, inserted at the caret of the content field;
		// the other results are dropped.
		if(requestCode == VOICE_INPUT && resultCode == RESULT_OK) {
			ArrayList<String> result = (ArrayList<String>)(data.getExtras().get(RecognizerIntent.EXTRA_RESULTS));
			if(result.size() > 0) {
				int cursor = contentEdit.getSelectionStart();
				contentEdit.getText().insert(cursor, result.get(0));
			}
		}
	}

	public void initUI() {
		receiverEdit = (AutoCompleteTextView)findViewById(R.id.Receiver);
		// After every receiver edit the previous cursor is closed, the dictionary is queried with
		// the full current text, and a new adapter showing column 0 of each row is set.
		receiverEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String text = receiverEdit.getText().toString();
				if(cursor != null && !cursor.isClosed())
					cursor.close();
				if(dbHelper == null)
					dbHelper = DbConnector.getConnector(getApplicationContext());
				cursor = dbHelper.queryUserDictionary(text);
				CursorAdapter adapter = new CursorAdapter(getApplicationContext(), cursor) {

					@Override
					public View newView(Context context, Cursor cursor,
							ViewGroup parent) {
						LayoutInflater linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = linflater.inflate(android.R.layout.simple_dropdown_item_1line, null);
						TextView text = (TextView)view;
						text.setText(cursor.getString(0));
						return view;
					}

					@Override
					public void bindView(View view, Context context,
							Cursor cursor) {
						TextView text = (TextView)view;
						text.setText(cursor.getString(0));
					}
					
					// Picking a suggestion writes column 0 into the receiver field, which fires
					// afterTextChanged again and runs a new query.
					public CharSequence convertToString(Cursor cursor) {
						return cursor.getString(0);
					}
					
				};
				receiverEdit.setAdapter(adapter);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		});
		contentEdit = (EditText)findViewById(R.id.Content);
		
		publish = (ImageButton)findViewById(R.id.Send);
		publish.setOnTouchListener(this);
		composer = (Button)findViewById(R.id.Composer);
		if(DataHolder.account != null && DataHolder.account.getMyProfile() != null) {
			composer.setText(DataHolder.account.getMyProfile().getName());
		}
		else {
			composer.setText("");
		}
		charAvail = (TextView)findViewById(R.id.CharAvailable);
		contentEdit.addTextChangedListener(this);
		// With no preset receiver this leaves the field empty; with a preset one, focus moves to
		// the content field.
		receiverEdit.setText(userNameDefault);
		if(userNameDefault != null && userNameDefault.length() > 0)
			contentEdit.requestFocus();
		// The content watcher is already attached, so this clearing runs afterTextChanged and the
		// counter shows "0/300" from the start.
		contentEdit.setText("");
		emotion = (ImageButton)findViewById(R.id.InsertEmo);
		emotion.setOnClickListener(this);
		publish.setOnClickListener(this);
		back = (ImageButton)findViewById(R.id.Back);
		back.setOnClickListener(this);
		back.setOnTouchListener(this);
		mic = (ImageButton)findViewById(R.id.MicroPhone);
		// The mic gets a click listener only if some installed activity handles the speech
		// recognition intent; otherwise it is disabled.
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			mic.setOnClickListener(this);			
		}
		else {
			mic.setEnabled(false);
		}
	}
	
	/**
	 * The receiver must be stored before the activity starts, because initUI reads it during
	 * onCreate.
	 */
	public static void initialBeforeSendMsg(Context actCtx, String userName) {
		userNameDefault = userName;				
		Intent intent = new Intent(actCtx.getApplicationContext(), SendMsgPage.class);
		actCtx.startActivity(intent);
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.MicroPhone: {
			Intent in = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// Asks for Mandarin Chinese in simplified script, as the BCP 47 tag states.
			in.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cmn-Hans-CN");
			startActivityForResult(in, VOICE_INPUT);
			break;
		}
		case R.id.Back: {
			finish();
			break;
		}
		case R.id.InsertEmo: {
			// open the customized dialog and choose emotion
			final Dialog emoDialog = new Dialog(this);
			emoDialog.setTitle(R.string.choose_emotion_title);
			emoDialog.setContentView(R.layout.emotion_dialog);
			
			final Gallery emoTab = (Gallery) emoDialog.findViewById(R.id.EmoTab);
			final GridView emoGrid = (GridView)emoDialog.findViewById(R.id.EmotionGrid);
			final EmoTabAdapter tabAdapter = new EmoTabAdapter(getApplicationContext());
			tabAdapter.setChosen(0);
			emoTab.setAdapter(tabAdapter);		
			emoTab.setSelection(1);
			
			// The grid starts on category 0, the same tab the tab adapter marks as chosen.
			EmotionClass tab = (EmotionClass) tabAdapter.getItem(0);
			final EmotionAdapter adapter = new EmotionAdapter(SendMsgPage.this, tab);
			emoGrid.setAdapter(adapter);
			emoGrid.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					String txt = (String)adapter.getItem(arg2);
					// get the cursor position
					int cursor = contentEdit.getSelectionStart();
					contentEdit.getText().insert(cursor, txt);
					emoDialog.dismiss();
				}				
			});
			
			emoTab.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Switching category swaps in a new grid adapter and item listener, then
					// restyles the tab buttons.
					EmotionClass tab = (EmotionClass)tabAdapter.getItem(arg2);
					final EmotionAdapter adapter = new EmotionAdapter(SendMsgPage.this, tab);
					emoGrid.setAdapter(adapter);
					emoGrid.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							String txt = (String)adapter.getItem(arg2);
							// get the cursor position
							int cursor = contentEdit.getSelectionStart();
							contentEdit.getText().insert(cursor, txt);
							emoDialog.dismiss();
						}				
					});
					tabAdapter.setChosen(arg2);
					// Only the children laid out now are restyled; each must be a Button tagged
					// with its Integer position, and the one matching the clicked position gets
					// the highlighted background while the rest become transparent.
					for(int i = 0; i < emoTab.getChildCount(); ++i) {
						Button view = (Button)emoTab.getChildAt(i);
						if(arg2 == ((Integer)(emoTab.getChildAt(i).getTag())).intValue()) {
							view.setBackgroundResource(R.drawable.blog_btn_bg);
						}
						else {
							view.setBackgroundColor(Color.argb(0, 0, 0, 0));
						}
						// Padding is set again after each background change, since a new
						// background drawable can replace the view's padding.
						view.setPadding(20, 10, 20, 10);						
					}
				}				
			});	
			
			emoDialog.show();
			
			break;
		}
		case R.id.Send: {
			Editable content = contentEdit.getText();
			Editable receiver = receiverEdit.getText();
			// Checks run in the order content, receiver, account; the first one that fails shows a
			// toast and keeps the screen open.
			if(content.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.non_msg_content, Toast.LENGTH_SHORT).show();
				break;
			}
			if(receiver.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.non_msg_receiver, Toast.LENGTH_SHORT).show();
				break;
			}
			// A screen recreated in a new process has no account loaded yet.
			if(DataHolder.account == null) {
				Toast.makeText(getApplicationContext(), R.string.non_login, Toast.LENGTH_SHORT).show();
				break;
			}
			// The shared handler is created lazily from the Application rather than from this
			// activity, which finishes right after the send call.
			if(DataHolder.handleOper == null) {
				DataHolder.handleOper = new OperationHandler(getApplication());
			}
			MobclickAgent.onEvent(this, "SendMsg", "message");
			// The screen closes at once, without waiting for the send result; SEND_MSG is the
			// operation code passed with the handler.
			DataHolder.account.sendMessage(getApplicationContext(), receiver.toString(), content.toString(), DataHolder.handleOper, OperationHandler.SEND_MSG);
			finish();
			break;
		}
		} // end of switch case
	} // end of onclick

	public void afterTextChanged(Editable s) {
		String content = contentEdit.getText().toString();
		try {
			byte bytes[] =content.getBytes("gbk");
			// Half the GBK byte count, rounded down: a Chinese character takes 2 bytes and counts
			// 1, and an ASCII character takes 1 byte and counts a half, so 3 Chinese characters
			// and 1 letter make 7 bytes, shown as 3.
			int used = (bytes.length / 2);
			if(charCount <= 300 && used > 300) {
				Toast.makeText(this, R.string.over_input_limit, Toast.LENGTH_SHORT).show();
			}
			charCount = used;
			// The counter stays red for as long as the count is above 300.
			if(charCount > 300)
				charAvail.setTextColor(Color.RED);
			else
				charAvail.setTextColor(Color.BLACK);
			charAvail.setText(charCount +"/300");
		} catch (UnsupportedEncodingException e) {
			// If GBK is not available, the count and the counter are left unchanged.
			e.printStackTrace();
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	public void onFocusChange(View v, boolean hasFocus) {
		
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Back and Send share the header frame, so pressing either one swaps the frame to its
		// left- or right-pressed image, and up or cancel restores it; returning false lets the
		// click listener still fire.
		switch(v.getId()) {
		case R.id.Back: {
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_left_pressed);
			else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}
			break;
		}
		case R.id.Send: {
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_right_pressed);
			else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}
			break;
		}
		}
		return false;
	}	
}
