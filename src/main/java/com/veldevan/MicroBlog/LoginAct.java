/*
 * Lists the remembered accounts from TwitterAccount.UserList and lets the user connect,
 * disconnect, switch to or remove each one, or enter new credentials in the inline form or in a
 * dialog. New credentials are not logged in here: they are written as extras into the launching
 * intent, returned through setResult, and the activity finishes so the caller can act on them.
 * List actions call TwitterAccount and then post REFRESHPAGE to update_mHandler, which rebuilds
 * the adapter through refreshPage. initUI must run before refreshPage because refreshPage uses
 * AccList, and onConfigurationChanged repeats that order after reloading the layout.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.veldevan.MicroBlog.ImageLoader.ListImageLoader;
import com.veldevan.MicroBlog.service.SingleAccount;
import com.veldevan.MicroBlog.service.TwitterAccount;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoginAct extends Activity {
	ListView AccList;
	Button Register;
	CheckBox FollowUs;
	Button LoginBtn;
	Button Grand;
	Button AddAccount;

    String defaultLoginName="";	
	EditText NameField,PwField;
	private Thread loginThread;
	/**
	 * The KEY_ constants are the map keys of each list row built in refreshPage; KEY_STATE holds a
	 * Boolean connected flag that getView unboxes.
	 */
	private static final String KEY_LOGIN_NAME="key_login_name";
	private static final String KEY_PASSWORD="key_password";
	private static final String KEY_PICURL="key_picurl";
	private static final String KEY_SCREEN_NAME="key_screen_name";
	private static final String KEY_STATE="key_state";
	/**
	 * When the launching intent carries this action, Switch always returns the row's credentials
	 * with RESULT_OK instead of making the account current.
	 */
	public static final String ACTION_LOGIN_COMPOSE="com.veldevan.microblog.action_login_compose";
	
	/**
	 * Message codes for update_mHandler: GO_TO_MAIN finishes the activity and REFRESHPAGE rebuilds
	 * the list; any other code only reaches the default handler.
	 */
	protected static final int GO_TO_MAIN = 0;
	protected static final int REFRESHPAGE=1;
	protected static final int FRESHING_SIGN = 2;
	
	public Handler update_mHandler ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		Intent in = getIntent();
		if(in.getStringExtra("last_login")!=null){
			defaultLoginName=in.getStringExtra("last_login");
		}else{
			defaultLoginName="";
		}
		initUI();
		initData();
		refreshPage();
    }
	
	/**
	 * Builds one row per remembered account. A row is kept if the account is connected now, or if
	 * its picUrl and screenName are both non-empty; other accounts are skipped. Connected rows are
	 * inserted at connectPos, so they stay at the front in the order they are met. For example,
	 * keys met as A (disconnected), B (connected), C (connected) give B, C, A. The frame
	 * visibility then follows the row count.
	 */
	private void refreshPage(){
		HashMap<String, SingleAccount> userList = TwitterAccount.UserList;
		Set<String> nameSet=userList.keySet();
		String[] autoStr = new String[nameSet.size()];
		nameSet.toArray(autoStr);
		ArrayList<HashMap<String,Object>> dataForUserList=new ArrayList<HashMap<String,Object>>();
		int connectPos=0;
		for (int i=0;i<nameSet.size();i++){
			boolean isConnected=false;
			HashMap<String, Object> line=new HashMap<String, Object>();
			SingleAccount accRem=userList.get(autoStr[i]);
			TwitterAccount acc = TwitterAccount.getAccountByLoginName(autoStr[i]);
			if (acc != null && acc.isConnected()){
				isConnected=true;
			}
			else if (accRem.picUrl==null || accRem.picUrl.length()==0 || accRem.screenName==null ||accRem.screenName.length()==0){
				continue;
			}
			line.put(KEY_LOGIN_NAME, accRem.loginName);
			line.put(KEY_PASSWORD, accRem.password);
			line.put(KEY_PICURL, accRem.picUrl);
			line.put(KEY_SCREEN_NAME, accRem.screenName);
			line.put(KEY_STATE, isConnected);
			// connected accounts are listed first
			if (isConnected){
				dataForUserList.add(connectPos, line);
				connectPos++;
			}else{
				dataForUserList.add(line);
			}
		}
		
		// SimpleAdapter binds only the screen name and picture; the row buttons are wired in
		// LogInAdapter.getView.
		LogInAdapter loginAdapter = new LogInAdapter(this,dataForUserList, R.layout.logedin_line,
				new String[]{KEY_SCREEN_NAME,KEY_PICURL}, 
				new int[]{R.id.Name,R.id.Picture});
		AccList.setAdapter(loginAdapter);
		
		
		// With at least one row the welcome text and inline form are hidden and the add-account
		// button is shown; with none the form is shown instead.
		if (dataForUserList.size()>0){
			findViewById(R.id.WelcomeFrame).setVisibility(View.GONE);
			findViewById(R.id.InputFrame).setVisibility(View.GONE);
			findViewById(R.id.NewAccount).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.WelcomeFrame).setVisibility(View.VISIBLE);
			findViewById(R.id.InputFrame).setVisibility(View.VISIBLE);
			findViewById(R.id.NewAccount).setVisibility(View.GONE);

		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Reloading the layout replaces every view, so the typed name and password are saved first
		// and restored after initUI has found the new fields. refreshPage then attaches a new
		// adapter to the new ListView.
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));

		Editable name = NameField.getText();
		Editable pw = PwField.getText();
		setContentView(R.layout.login);
		initUI();
		NameField.setText(name);
		PwField.setText(pw);
		refreshPage();
	}
	
	private void initData() {
		// Created in onCreate on the UI thread, so messages sent from dialog callbacks run
		// refreshPage and goToMain on that thread.
		update_mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GO_TO_MAIN:
					goToMain();
					break;
				case REFRESHPAGE:
					refreshPage();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports resume and pause to the analytics agent so the screen's sessions are tracked.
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
		// The theme background is set again on every start, so it follows the current preference
		// each time the activity comes back.
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	
	/**
	 * Looks up the views and attaches listeners; it runs again after a configuration change
	 * because the old views are gone.
	 */
	void initUI(){
		AccList=(ListView)findViewById(R.id.LogedInList);
		
		Grand=(Button)findViewById(R.id.Grand);
		Grand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        Intent intent = new Intent(getApplicationContext(), TopicPage.class);
		        // REORDER_TO_FRONT brings an existing TopicPage forward rather than stacking a new
		        // one.
		        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        intent.setAction("com.veldevan.microblog.Action.browseGrand");
		        startActivity(intent);
			}
		});
		
		AddAccount=(Button)findViewById(R.id.NewAccount);
		AddAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Offers the remembered login names as autocomplete suggestions in a dialog that
				// collects new credentials.
				final HashMap<String, SingleAccount> userList = TwitterAccount.UserList;

				Set<String> nameSet=userList.keySet();
				String[] autoStr = new String[nameSet.size()];
				nameSet.toArray(autoStr);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getApplicationContext(),
						android.R.layout.simple_dropdown_item_1line, autoStr);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginAct.this);
				RelativeLayout dialogView = new RelativeLayout(getApplicationContext());
				View.inflate(getApplicationContext(), R.layout.login_dialog, dialogView);

				builder.setInverseBackgroundForced(false);
				builder.setView(dialogView);
				
				final Dialog dialogAddAccount = builder.create();
				
	            final AutoCompleteTextView dialogNameField=(AutoCompleteTextView)dialogView.findViewById(R.id.Name);
	            dialogNameField.setAdapter(adapter);
	            final EditText dialogPwField=(EditText)dialogView.findViewById(R.id.Password);
	            
	            final CheckBox dialogFollowUs=(CheckBox)dialogView.findViewById(R.id.FollowUs);
	            Button dialogLoginBtn=(Button)dialogView.findViewById(R.id.LogInBtn);
	            
	            dialogLoginBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// The dialog is dismissed before the result is set; the result then
						// follows the same path as the inline login button.
						dialogAddAccount.dismiss();
						
						if(loginThread==null || !loginThread.isAlive()){
							Log.d("record","start log thread");
							// The launching intent itself is reused as the result, so its action
							// and any other extras go back to the caller with the credentials.
							Intent in = getIntent();
							in.putExtra("extra_login_name",dialogNameField.getText().toString());
							in.putExtra("extra_login_pw",dialogPwField.getText().toString());
							in.putExtra("extra_if_focus_us",dialogFollowUs.isChecked());
							setResult(RESULT_OK, in);
							finish();
						}
						
					}
				});
	            
	            // When the name field loses focus and its text exactly matches a remembered name,
	            // that account's stored password is filled in.
	            dialogNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View arg0, boolean hasFocus) {
						if (!hasFocus){
							
							final String name=dialogNameField.getText().toString();
							if(userList.containsKey(name)){
								SingleAccount ar=userList.get(name);
								dialogPwField.setText(ar.password);
							}
						}
					}
				});
	            
	            // Choosing a suggestion fills in its stored password and moves focus to the
	            // password field.
	            dialogNameField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						final String name = (String) adapter.getAdapter().getItem(position);
						if(userList.containsKey(name)){
							SingleAccount ar=userList.get(name);
							dialogPwField.setText(ar.password);
							dialogPwField.requestFocus();
						}
					}
				});
	            
	            // Once the dialog is shown, the next statement makes the view two levels above
	            // dialogView transparent.
	            dialogAddAccount.show();
				((View)(dialogView.getParent().getParent())).setBackgroundColor(Color.argb(0, 0, 0, 0));

				
			}
		});
		
		NameField=(EditText)findViewById(R.id.Name);
		PwField=(EditText)findViewById(R.id.Password);
		
		PwField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Selecting the whole password on focus lets new typing replace it.
				if (hasFocus)
					PwField.setSelection(0, PwField.getText().length());
				
			}
		});
		
		FollowUs=(CheckBox)findViewById(R.id.FollowUs);

		LoginBtn=(Button)findViewById(R.id.LogInBtn);
		LoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns the inline form's name, password and follow choice to the caller through
				// the launching intent.
				if(loginThread==null || !loginThread.isAlive()){
					Log.d("record", "start log thread");
					Intent in = getIntent();
					in.putExtra("extra_login_name", NameField.getText().toString());
					in.putExtra("extra_login_pw", PwField.getText().toString());
					in.putExtra("extra_if_focus_us", FollowUs.isChecked());
					setResult(RESULT_OK, in);
					finish();
				}
			}
		});
		
		Register=(Button)findViewById(R.id.Register);
		Register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Logs a registration event, then opens the registration page in a browser.
				MobclickAgent.onEvent(LoginAct.this,"Regist","regist");
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://3g.sina.com.cn/prog/wapsite/sso/register.php?vt=3&revalid=2&ns=1&type=m"));
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Only finishes the activity; the caller decides what happens next.
	 */
	void goToMain() {
		finish();
	}

	
	/**
	 * Keeps its own reference to the row maps so getView can read each row's login name, password
	 * and state. The cast requires an ArrayList of HashMap, which is what refreshPage passes.
	 */
	class LogInAdapter extends SimpleAdapter{
		ArrayList<HashMap<String,Object>> list_data;
        Context mCtx;
		public LogInAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			list_data = (ArrayList<HashMap<String,Object>>)data;
			mCtx=context;
            setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					
					// Image views that receive a non-empty String load that picture through
					// ListImageLoader.loadImageFromSD and fall back to default_photo when it
					// returns null. Returning true stops SimpleAdapter's own binding; returning
					// false leaves text views to the default binding. The exact class test does
					// not match subclasses of ImageView.
					if (view.getClass() == ImageView.class
							&& data != null
							&& data.getClass() == String.class
							&& ((String) data).length() > 0) {
						Drawable photo = ListImageLoader
								.loadImageFromSD((String) data);
						if (photo == null) {
							((ImageView) view)
									.setImageResource(R.drawable.default_photo);
						} else {
							((ImageView) view).setImageDrawable(photo);
						}
						return true;
					} else {
						return false;
					}
				}
			});
			
		}
		
        /**
         * Listeners are attached on every call because a recycled row view may still hold
         * listeners for another position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            boolean logedIn=(Boolean)list_data.get(position).get(KEY_STATE) ;
            Button connect=(Button)view.findViewById(R.id.Connect);
            Button switchTo=(Button)view.findViewById(R.id.Switch);
            Button remove=(Button)view.findViewById(R.id.Remove);
            final String loginName=(String)list_data.get(position).get(KEY_LOGIN_NAME);
            final String password=(String)list_data.get(position).get(KEY_PASSWORD) ;
            // For a connected row the button disconnects. A widget-bound account or the current
            // DataHolder.account asks for confirmation first, and the current one also clears
            // DataHolder.account before logout. Any other account logs out at once. Each path
            // posts REFRESHPAGE.
            if(logedIn){
                connect.setText(R.string.disconnect);
                // The account is looked up when the row is built, not at click time.
                final TwitterAccount ta=TwitterAccount.getAccountByLoginName(loginName);
                connect.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (ta != null){
							if (ta.isBindingToWidget()){
								new AlertDialog.Builder(LoginAct.this).setNegativeButton(R.string.cancel_lbl, null)
								.setTitle(R.string.logoff_widget_user)
								.setPositiveButton(R.string.yes_lbl,
									new DialogInterface.OnClickListener() {
									
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											if (whichButton == DialogInterface.BUTTON_POSITIVE){
												ta.logout();
										    	Message msg=new Message();
										    	msg.what=REFRESHPAGE;
												update_mHandler.sendMessage(msg);
											}
										}}).show();
							}
							else if (ta == DataHolder.account){
								new AlertDialog.Builder(LoginAct.this).setNegativeButton(R.string.cancel_lbl, null)
								.setTitle(R.string.logoff_current_user)
								.setPositiveButton(R.string.yes_lbl,
									new DialogInterface.OnClickListener() {
									
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											if (whichButton == DialogInterface.BUTTON_POSITIVE){
												DataHolder.account = null;
												ta.logout();
										    	Message msg=new Message();
										    	msg.what=REFRESHPAGE;
												update_mHandler.sendMessage(msg);
											}
										}}).show();
							}
							else{
								ta.logout();
						    	Message msg=new Message();
						    	msg.what=REFRESHPAGE;
								update_mHandler.sendMessage(msg);
							}
						}
					}
                });
            }else{
                connect.setText(R.string.connect);
                connect.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Created on the UI thread to receive LoginUser's reply; it then checks
						// the connection and, if connected, loads unread counts and rebuilds the
						// list.
						Handler connectHandler = new Handler(){
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								TwitterAccount acc = TwitterAccount.getAccountByLoginName(loginName);
								if (acc!=null){
									acc.verifyConnection();
									if (acc.isConnected()){
										acc.initNotRead(getApplicationContext());
										refreshPage();
									}
								}
							}
						};
						TwitterAccount.LoginUser(mCtx, -1, loginName, password,connectHandler,1);
					}
				});
            }
            
            // Before choosing a result, verifyConnection refreshes the account state. With the
            // compose action the credentials are always returned. Otherwise a connected account
            // becomes DataHolder.account and MainPage.USER_SWITCHED is returned; if it is not
            // connected, the credentials are returned with RESULT_OK so the caller logs in.
            switchTo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent in = getIntent();
					TwitterAccount ta=TwitterAccount.getAccountByLoginName(loginName);
					if (ta != null){
						ta.verifyConnection();
					}
					if(in.getAction()!=null && in.getAction().equals(ACTION_LOGIN_COMPOSE)){
						in.putExtra("extra_login_name", loginName);
						in.putExtra("extra_login_pw", password);
						in.putExtra("extra_if_focus_us", false);
						setResult(RESULT_OK, in);
					}else{
						if(ta!=null && ta.isConnected()){
							DataHolder.account=ta;
							setResult(MainPage.USER_SWITCHED, in);
						}else{
							in.putExtra("extra_login_name", loginName);
							in.putExtra("extra_login_pw", password);
							in.putExtra("extra_if_focus_us", false);
							setResult(RESULT_OK, in);
				    	}
					}
					
					finish();
				}
            });

            // After one confirmation, a widget-bound or current account asks a second time; then
            // the account logs out, removeUserCached drops it, and the list is rebuilt. If no live
            // TwitterAccount exists, only the cached entry is removed.
            remove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final TwitterAccount ta=TwitterAccount.getAccountByLoginName(loginName);
					new AlertDialog.Builder(LoginAct.this).setNegativeButton(R.string.cancel_lbl, null)
					.setTitle(R.string.remove_acc)
					.setPositiveButton(R.string.yes_lbl,
						new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								if (whichButton == DialogInterface.BUTTON_POSITIVE){
									
									if (ta != null){
										if (ta.isBindingToWidget()){
											new AlertDialog.Builder(LoginAct.this).setNegativeButton(R.string.cancel_lbl, null)
											.setTitle(R.string.logoff_widget_user)
											.setPositiveButton(R.string.yes_lbl,
												new DialogInterface.OnClickListener() {
												
													@Override
													public void onClick(DialogInterface dialog, int whichButton) {
														if (whichButton == DialogInterface.BUTTON_POSITIVE){
															ta.logout();
															TwitterAccount.removeUserCached(getApplicationContext(),loginName);
													    	Message msg=new Message();
													    	msg.what=REFRESHPAGE;
															update_mHandler.sendMessage(msg);
														}
													}}).show();
										}
										else if (ta == DataHolder.account){
											new AlertDialog.Builder(LoginAct.this).setNegativeButton(R.string.cancel_lbl, null)
											.setTitle(R.string.logoff_current_user)
											.setPositiveButton(R.string.yes_lbl,
												new DialogInterface.OnClickListener() {
												
													@Override
													public void onClick(DialogInterface dialog, int whichButton) {
														if (whichButton == DialogInterface.BUTTON_POSITIVE){
															// Clearing the current account before logout leaves
															// DataHolder.account pointing at no account.
															DataHolder.account = null;
															ta.logout();
															TwitterAccount.removeUserCached(getApplicationContext(),loginName);
													    	Message msg=new Message();
													    	msg.what=REFRESHPAGE;
															update_mHandler.sendMessage(msg);
														}
													}}).show();
										}
										else{
											ta.logout();
									    	TwitterAccount.removeUserCached(getApplicationContext(),loginName);
									    	Message msg=new Message();
									    	msg.what=REFRESHPAGE;
											update_mHandler.sendMessage(msg);
										}
									}
									else{
								    	TwitterAccount.removeUserCached(getApplicationContext(),loginName);
								    	Message msg=new Message();
								    	msg.what=REFRESHPAGE;
										update_mHandler.sendMessage(msg);

									}
								}
							}}).show();

				}
            });
            
            return view;
	    }
				
	}

}
