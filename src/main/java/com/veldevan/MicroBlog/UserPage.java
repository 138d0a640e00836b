/*
 * Shows another user's profile in four tabs: profile info, the user's blogs, and two modes of a
 * friends list. The target user comes from the launch intent, either as an id or as a screen name.
 * A screen name starts an asynchronous lookup through DataHolder.account, which replies to
 * freshingHandler with AT_CONFIRMED carrying the id. refreshPage then reads the user row, swaps
 * the display in the content frame and restyles the tab bar. Every display shares freshingHandler,
 * whose FRESHING_SIGN messages toggle the refresh button's loading animation. initData must run
 * before anything posts to the handler, and prepareUI must run before widgets such as editProfile
 * are touched.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.ContentStub.ContentDisplay;
import com.veldevan.MicroBlog.ContentStub.InfoDisplay;
import com.veldevan.MicroBlog.ContentStub.ListDisplay;
import com.veldevan.MicroBlog.ContentStub.UserBlogListDisplay;
import com.veldevan.MicroBlog.ContentStub.UserFriendsListDisplay;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.mobclick.android.MobclickAgent;

public class UserPage extends Activity implements View.OnClickListener, View.OnTouchListener{
	
	/**
	 * Index of the tab now shown, from 0 to 3, or -1 until refreshPage has found the user's row.
	 * onConfigurationChanged restores a tab only once it is at least 0.
	 */
	int chosenTab=-1;
	/**
	 * Slot 0 holds the blog list for tab 1. Slot 1 holds the friends list shared by tabs 2 and 3,
	 * which differ only in the mode passed to onSwitch. Both are built lazily and then reused
	 * through changeRootView.
	 */
	ListDisplay[] listDisplay=new ListDisplay[2];
	InfoDisplay infoDisplay=null;
	/**
	 * The display now attached to content; onDestroy is called on it before another takes its
	 * place. onKeyDown compares it with infoDisplay to decide whether it is a list.
	 */
	ContentDisplay curDisplay=null;
			
	//Widgets
    LinearLayout content;
    Button editProfile;
    ImageButton home;
    ImageButton refresh;
    /**
     * Filled by initUI from the layout ids Tab1..Tab4 and TabText1..TabText4, in index order 0..3.
     */
    ImageButton[] tab=new ImageButton[4];
    TextView[] tabText=new TextView[4];
    /**
     * The loading animation taken from the refresh button while a refresh runs; it is kept so it
     * can be stopped before the icon is replaced.
     */
    AnimationDrawable freshIcon=null;
    
    /**
     * Values of Message.what. FRESHING_SIGN uses arg1 > 0 to start the loading state; AT_CONFIRMED
     * reports the result of a screen-name lookup.
     */
    public static final int FRESHING_SIGN=3;
	public static final int AT_CONFIRMED=4;	
	public static final int USER_SWITCHED=8;
	
	protected static final int REFRESH_DATA = 0;
	protected static final int REFRESH_IMAGE = 1;
	/**
	 * Sent as arg1 of an AT_CONFIRMED message when the lookup failed.
	 */
	protected static final int GET_ERROR_LOG=2;
	
	/**
	 * Created in initData on the UI thread, so replies from the displays and from the account
	 * lookup are handled on that thread.
	 */
	Handler freshingHandler;

	
	//Store the userid to show from this activity
	int userToShow=0;
	
	//Set if launching from sending message like "@somebody"
	private String atCallScreenName="";
	
	/**
	 * Intent extra keys. An id of 0, which is also the default, means no id was given, and the
	 * screen name is used instead.
	 */
	public static final String EXTRA_USER_ID = "com.veldevan.microblog.extra_user_data";
	public static final String EXTRA_USER_SCREENNAME = "com.veldevan.microblog.extra_user_screenname";
	public static final String ACTION_VIEW_USER = "com.veldevan.microblog.viewuser";
	
	//The menu options id
    private static final int MENU_SEARCH = Menu.FIRST;
    private static final int MENU_CONFIG = Menu.FIRST + 1;
    private static final int MENU_CHANGETHEME = Menu.FIRST + 2;
    private static final int MENU_SHAREUS = Menu.FIRST + 3;
    private static final int MENU_ABOUTUS = Menu.FIRST + 4;
    private static final int MENU_BACKHOME = Menu.FIRST + 5;
	
    /*
     * Prepare all the UI elements to show
     * 
     */
    private void prepareUI(){
		// Releases the old display and drops every cached display and tab reference, so that
		// refreshPage builds new displays against the views inflated below.
		if(curDisplay!=null)
			curDisplay.onDestroy();
		curDisplay=null;
		for(int i=0;i<4;i++){
			tab[i]=null;
			tabText[i]=null;
		}
		listDisplay[0]=null;
		listDisplay[1]=null;
		infoDisplay=null;
		
		// The layout must be set before initUI, because initUI looks up its widgets by id.
		setContentView(R.layout.userpage);
		initUI();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		initData();
		prepareUI();

		//Intent from sending "@" something and click
        Intent intent = getIntent();    
        userToShow=intent.getIntExtra(EXTRA_USER_ID, 0);
        
        //If not other id, try screenname
        if(userToShow==0){
        	// A name arrives when the page is opened by tapping an "@name" mention. With neither
        	// an id nor a name, nothing is shown.
        	atCallScreenName=intent.getStringExtra(EXTRA_USER_SCREENNAME);
        	if(atCallScreenName!=null && atCallScreenName.length()!=0){
        		//Get the user
        		if(DataHolder.account!=null)
        		DataHolder.account.freshUserByName(getApplicationContext(), atCallScreenName, freshingHandler, AT_CONFIRMED);
        		
                //Show the username while other things loading
        		editProfile.setText(atCallScreenName);
        		// userToShow stays 0, so refreshPage does nothing until AT_CONFIRMED supplies the
        		// resolved id.
        		userToShow=0;
        		// arg1 = 1 puts the refresh button into its animated, disabled state until the
        		// lookup answers.
        		Message msg=new Message();
        		msg.what=FRESHING_SIGN;
        		msg.arg1=1;
                freshingHandler.sendMessage(msg);
        	}
        	
        }else
        	refreshPage(0);	    
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig){    		
		super.onConfigurationChanged(newConfig);
		// The theme background is applied again before the layout is inflated once more by
		// prepareUI.
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
		prepareUI();	
		// prepareUI dropped all displays, so this builds the previously chosen tab again on the
		// new views.
		if(chosenTab>=0)
		refreshPage(chosenTab);
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Cleared so that a pending AT_CONFIRMED for an earlier name no longer matches the check
		// in the handler.
		atCallScreenName="";
		Log.d("record","on new intent");
			        
        int newId=intent.getIntExtra(EXTRA_USER_ID, 0);        
        if(newId==0){
        	atCallScreenName=intent.getStringExtra(EXTRA_USER_SCREENNAME);
        	if(atCallScreenName!=null && atCallScreenName.length()!=0){
        		// The named user may differ from the one shown, so the current display is dropped
        		// and refreshPage builds one again once AT_CONFIRMED brings the id.
        		if(curDisplay!=null){
        			curDisplay.onDestroy();
        			curDisplay=null;
        		}
        		//Get the user
        		DataHolder.account.freshUserByName(getApplicationContext(), atCallScreenName, freshingHandler, AT_CONFIRMED);
        		
                //Show the username while other things loading
        		editProfile.setText(atCallScreenName);
        		userToShow=0;
        		Message msg=new Message();
        		msg.what=FRESHING_SIGN;
        		msg.arg1=1;
                freshingHandler.sendMessage(msg);
        	}
        }else {
        	// Dropping the display for a different id makes refreshPage rebuild the info tab with
        	// the new user. For the same id, the info display already shown is kept and not
        	// rebuilt.
        	if(newId!=0&&newId!=userToShow){
	        	if(curDisplay!=null){
	        		curDisplay.onDestroy();
	        		curDisplay=null;
	        	}
        	}
        	userToShow=newId;
        	refreshPage(0);
        }
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Only when the activity is finishing: the display is released, and the animation is
		// stopped and detached from its view.
		if(isFinishing()){
			atCallScreenName="";
			if(curDisplay!=null)
				curDisplay.onDestroy();
			if(freshIcon!=null){
				freshIcon.stop();
				freshIcon.setCallback(null);
			}
		}
	}
	
	//Reg press event and pass them to listdisplay to scroll the content
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled=true;
		// The volume keys scroll the list tabs. Every display except infoDisplay is a ListDisplay,
		// so the info tab and all other keys fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && curDisplay!=null&&curDisplay!=infoDisplay) {
			((ListDisplay)curDisplay).moveUp();
			return true;
		}else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && curDisplay!=null&&curDisplay!=infoDisplay) {
			((ListDisplay)curDisplay).moveDown();
			return true;
		}else
			handled=super.onKeyDown(keyCode, event);
		
		return handled;
	}

    /*
     * Create the handler for refresh state and user lookup messages
     * 
     */
    private void initData(){
	    freshingHandler=new Handler(){
	    	@Override
	    	public void handleMessage(Message msg){
	    		switch(msg.what){
	    		case FRESHING_SIGN:
	    			// A positive arg1 swaps in the animated icon and disables the button; zero or
	    			// less restores the static icon and enables it.
	    			int freshing_sign = msg.arg1;
	    			if(refresh!=null){
	    				if(freshing_sign > 0) {
			    			refresh.setImageResource(R.anim.loading_anim);
			    			if(freshIcon!=null)
								freshIcon.stop();
			    			// After the resource swap, the button's drawable is the
			    			// AnimationDrawable from R.anim.loading_anim.
			    			freshIcon=(AnimationDrawable)refresh.getDrawable();
			    			freshIcon.start();
			    			refresh.setEnabled(false);
			    		} else {
			    			if(freshIcon!=null)
								freshIcon.stop();
			    			refresh.setImageResource(R.drawable.refresh_btn);
			    			refresh.setEnabled(true);
			    		}
	    			}
	    			break;
	    		case AT_CONFIRMED:
	    			String freshedname=msg.getData().getString(EXTRA_USER_SCREENNAME);
	    			// Results for any other name, such as one from a lookup that onNewIntent
	    			// replaced, are ignored.
	    			if(atCallScreenName!=null&&freshedname!=null&&atCallScreenName.equals(freshedname)){
	    				if(refresh!=null){
		    				if(freshIcon!=null)
								freshIcon.stop();
		    				refresh.setImageResource(R.drawable.refresh_btn);
		        			refresh.setEnabled(true);
		    			}
	        			
	        			// On failure the page shows the name in a toast and closes. On success
	        			// (arg1 = 1), arg2 carries the resolved id.
	        			if(msg.arg1==GET_ERROR_LOG){
	        				Toast.makeText(getApplicationContext(), 
	    							getString(R.string.cant_get_user_info)+atCallScreenName+getString(R.string.info_text), 
	    							Toast.LENGTH_SHORT).show();
	        				finish();
	        			}else if(msg.arg1==1){
	        				userToShow=msg.arg2;
	        				if(userToShow==0){
	        					Toast.makeText(getApplicationContext(), 
		    							getString(R.string.cant_get_user_info)+atCallScreenName+getString(R.string.info_text), 
		    							Toast.LENGTH_SHORT).show();
	        					finish();
	        				}
	        				// When the id is 0, refreshPage returns without doing anything,
	        				// because it needs a nonzero userToShow.
	        				refreshPage(0);
	        			}
	    			}	    			
	    			break;
	    		}
	    		
	    		super.handleMessage(msg);
	    	}
	    };
    }

    
  
    
    
    /*
     * Used to show the content with chosen tab and the specified UserId
     * 
     * @Param showTab Chosen tab to show(Info, Blogs, and the two friend list modes)
     * 
     */
    protected void refreshPage(int showTab){
    	// 0 means no user has been resolved yet, and the page is left as it is.
    	if(userToShow!=0){
    		//Jump to my profile if it is myself
    		if(DataHolder.account!=null&&DataHolder.account.getMyProfile()!=null&&
    				userToShow==DataHolder.account.getMyProfile().getId()){
    			// Viewing one's own id opens MyProfilePage instead and closes this page.
    			Intent in=new Intent(getApplicationContext(),MyProfilePage.class);
    			startActivity(in);
    			finish();
    		}    		
    		
    		//Get the selected user from database
			DbConnector dbReader = DbConnector.getConnector(getApplicationContext());		
			// Column 3 of the user row is shown as the name on the header button. The cursor and
			// the connector are closed on both branches.
			Cursor cursor = dbReader.queryUser("_id = ?", new String[] {String.valueOf(userToShow)}, null, null, null);
    		if(cursor.moveToFirst()==true){
    			if(editProfile!=null)
        		    editProfile.setText(cursor.getString(3));
    			cursor.close();
    			dbReader.close();

    			// The tab changes only when the user row exists; otherwise the page is left
    			// unchanged.
    			chosenTab=showTab;
        		
        		switch(chosenTab){
    			case 0:	    				
    				// The display is built or rebound only when another display is current or none
    				// exists yet. changeRootView reuses the object for the current content frame
    				// and user id.
    				if(curDisplay!=infoDisplay||infoDisplay==null){
    					if(curDisplay!=null)
    						curDisplay.onDestroy();
    					if(infoDisplay==null)
        					infoDisplay=new InfoDisplay(this, content, freshingHandler,userToShow);
    					else
    						infoDisplay.changeRootView(this, content, freshingHandler, userToShow);
    					infoDisplay.display();
    				}
    				curDisplay=infoDisplay;
    				break;
    			case 1:
    				if(curDisplay!=listDisplay[0]||listDisplay[0]==null){
    					if(curDisplay!=null)    				
    						curDisplay.onDestroy();
    					if(listDisplay[0]==null)
    					listDisplay[0]=new UserBlogListDisplay(this, content, freshingHandler,userToShow);
    				else
    					((UserBlogListDisplay)listDisplay[0]).changeRootView(this, content, freshingHandler, userToShow);
    					listDisplay[0].display();    				
    					// For tab 1, onSwitch(0) runs only on a rebuild. Tabs 2 and 3 call
    					// onSwitch every time, because they share listDisplay[1].
    					listDisplay[0].onSwitch(0);
    				}
    				curDisplay=listDisplay[0];
    				break;
    			case 2:
    				if(curDisplay!=listDisplay[1]||listDisplay[1]==null){
    					if(curDisplay!=null)
    						curDisplay.onDestroy();
    					if(listDisplay[1]==null)
    						listDisplay[1]=new UserFriendsListDisplay(this, content, freshingHandler,0,userToShow);
    					else
    						((UserFriendsListDisplay)listDisplay[1]).changeRootView(this, content, freshingHandler, userToShow);
    					listDisplay[1].display();
    				}
    				listDisplay[1].onSwitch(0);
    				curDisplay=listDisplay[1];
    				break;
    			case 3:    					
    				if(curDisplay!=listDisplay[1]||listDisplay[1]==null){
    					if(curDisplay!=null)
    						curDisplay.onDestroy();
    					if(listDisplay[1]==null)
    						listDisplay[1]=new UserFriendsListDisplay(this, content, freshingHandler,1,userToShow);
    					else
    						((UserFriendsListDisplay)listDisplay[1]).changeRootView(this, content, freshingHandler, userToShow);
    					listDisplay[1].display();
    				}
    				listDisplay[1].onSwitch(1);
    				curDisplay=listDisplay[1];
    				break;
    			}
    			
    			
    	        //Switch pictures of the tabs
    	        for(int i=0;i<4;i++){
    	        	((View)tab[i].getParent()).setBackgroundResource(R.drawable.bottom_tab_bg);
    	        	// Every tab is reset first. Drawable names come from the index, so index 2
    	        	// gives "user_tab3", and the chosen tab then gets "user_tab_cur3".
    	        	tab[i].setImageResource(getResources().getIdentifier("user_tab"+(i+1), "drawable", getPackageName()));    			
    				tabText[i].setTextColor(getResources().getColor(R.color.tab_text));
    	        }
    	    	((View)tab[chosenTab].getParent()).setBackgroundResource(R.drawable.tab_pressed);
    	    	tabText[chosenTab].setTextColor(getResources().getColor(R.color.cur_tab_text));
    	        tab[chosenTab].setImageResource(getResources().getIdentifier("user_tab_cur"+(chosenTab+1), "drawable", getPackageName()));
                
                // Reports the chosen tab as an event, for example "Tab2".
                MobclickAgent.onEvent(this,"UserPageTab","Tab"+chosenTab);
    		}else{
    			cursor.close();
    			dbReader.close();
    		}
    	}
    	
    }


    
 
    
    /*
     * Browse the xml to get widgets for further use
     * 
     */
    private void initUI(){
    	
		//findViewById (Widgets)
        content = (LinearLayout) findViewById(R.id.BodyFrame);
        
        // Refresh and Home get both listeners: onTouch changes the header background, and onClick
        // performs the action.
        refresh=(ImageButton)findViewById(R.id.Refresh);
        refresh.setOnClickListener(this);
        refresh.setOnTouchListener(this);
        
        home=(ImageButton)findViewById(R.id.Home);
        home.setOnClickListener(this);
        home.setOnTouchListener(this);
        
        editProfile=(Button)findViewById(R.id.EditProfile);
              
	    // Set tab listeners
	     if(tab==null)
	    	 tab=new ImageButton[4];
	     
	     if(tabText==null)
	    	 tabText=new TextView[4];
	     
	     // Ids are resolved by name, so the layout must define Tab1..Tab4 and TabText1..TabText4.
	     // A missing one resolves to id 0, findViewById returns null, and setting its listener
	     // then throws.
	     for(int i=1;i<=4;i++){
		     tab[i-1]=(ImageButton)findViewById(getResources().getIdentifier("Tab"+i, "id", getPackageName()));
		     tabText[i-1]=(TextView)findViewById(getResources().getIdentifier("TabText"+i, "id", getPackageName()));
		     tab[i-1].setOnClickListener(this);
		     tabText[i-1].setOnClickListener(this);
	     }	     
       
    }
    
	//Create the menu for user page
    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        // Added first, so it is listed first even though it has the highest id.
        menu.add(0,MENU_BACKHOME,0,R.string.menu_backhome).setIcon(R.drawable.menu_icon_home);
    	menu.add(0,MENU_SEARCH,0,R.string.menu_search).setIcon(R.drawable.menu_icon_grand);
        menu.add(0,MENU_CONFIG,0,R.string.menu_config).setIcon(R.drawable.menu_icon_config);
        menu.add(0,MENU_CHANGETHEME,0,R.string.menu_change_theme).setIcon(R.drawable.menu_icon_theme);
        menu.add(0,MENU_SHAREUS,0,R.string.menu_recommend_us).setIcon(R.drawable.menu_icon_recmd);
        menu.add(0,MENU_ABOUTUS,0,R.string.menu_about).setIcon(R.drawable.menu_icon_aboutus);
        return true;
    }
    
    //Handle the events for choosing optionmenu
    @Override   
    public boolean onOptionsItemSelected(MenuItem item){
    	// Reports the selected item id as an event before it is handled.
    	MobclickAgent.onEvent(this,"UserPageMenu","Menu"+item.getItemId());
    	switch(item.getItemId()){
    	case MENU_SEARCH:
    		Intent intent=new Intent(getApplicationContext(), TopicPage.class);
    	    // REORDER_TO_FRONT brings an existing TopicPage instance forward instead of stacking a
    	    // new one.
    	    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	    intent.setAction("com.veldevan.microblog.Action.browseGrand");
    		startActivity(intent);
    		return true;    
    	case MENU_CONFIG:
    		MainPage.startConfig(UserPage.this);
    		return true;        
      	case MENU_CHANGETHEME:
      		Intent themeIntent=new Intent(getApplicationContext(), ThemeSelectPage.class);

	    	themeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	startActivity(themeIntent);
			return true;        
      	case MENU_SHAREUS:
      		String share=getString(R.string.i_am_using)+"Android口袋微博"+".";
      		Intent shareIntent=new Intent(getApplicationContext(),CrTwitterPage.class);
      		// The share text is passed to the composer under the "default" extra.
      		shareIntent.putExtra("default", share);
      		startActivity(shareIntent);
			return true;        
        case MENU_ABOUTUS:
        {
        	// If the package lookup fails, the version stays empty and the dialog title is the app
        	// name followed by a space.
        	String versionName = "";
        	PackageManager manager = this.getPackageManager();
        	try {
			    PackageInfo info = manager.getPackageInfo(this.getPackageName(),0);
			    versionName = info.versionName;
        	}catch(PackageManager.NameNotFoundException e){
        	}
        	
	    	new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(this.getString(R.string.app_name)+" "+versionName).setMessage(R.string.about_us_text).setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener(){
           		public void onClick(DialogInterface dialog, int whichButton){
           			dialog.dismiss();
           		}
	    	}).show();
      		
        	return true;
        }
        case MENU_BACKHOME:
      		Intent homeIntent=new Intent(getApplicationContext(), MainPage.class);
      	    // Opens MainPage on tab 0, sub-tab 0. CLEAR_TOP finishes the activities above an
      	    // existing MainPage instance, this one included.
      	    homeIntent.putExtra("chosen_tab", 0);
      	    homeIntent.putExtra("sub_tab", 0);
      	    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      	    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      	    startActivity(homeIntent);
			return true;
		default:
			return false;        
    	}
    }
    
    
    
    //(Click) Reg click event for tab and refresh
	@Override
	public void onClick(View v) {
		Intent in=null;
			switch(v.getId()){			
			case R.id.Refresh:
				// The info tab refreshes through infoDisplay.fetchData(true); the list tabs fetch
				// newer items with FRESH_NEW.
				if(curDisplay!=null){
					if(chosenTab==0)
						infoDisplay.fetchData(true);
					else
						((ListDisplay)curDisplay).fetchData(ListDisplay.FRESH_NEW);
				}
				break;
			case R.id.Tab1:
			case R.id.TabText1:
				// Each icon and label pair opens its tab and ignores taps on the tab already
				// shown.
				if(chosenTab!=0)
					refreshPage(0);
				break;
			case R.id.Tab2:		
			case R.id.TabText2:
				if(chosenTab!=1)
					refreshPage(1);					
				break;

			case R.id.Tab3:
			case R.id.TabText3:
				if(chosenTab!=2)
					refreshPage(2);					
				break;

			case R.id.Tab4:
			case R.id.TabText4:
				if(chosenTab!=3)
					refreshPage(3);					
				break;	
			case R.id.Home:
      		   in=new Intent(this, MainPage.class);
      		   // BROUGHT_TO_FRONT reuses a running MainPage without closing this page.
      		   in.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      		   startActivity(in);
				break;
			}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Shows the pressed header image for the touched side, right for Refresh and left for
		// Home, and restores it on up or cancel.
		switch(v.getId()){
		case R.id.Refresh:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_right_pressed);
			}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}
			break;
		case R.id.Home:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg_left_pressed);
			}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				findViewById(R.id.HeadFrame).setBackgroundResource(R.drawable.head_bg);
			}
			break;
		}
		// Returning false leaves the event unconsumed, so onClick still fires.
		return false;
	}
}
