/*
 * Runs a started Android service that queues and sends new posts, turns failed sends into
 * notifications that reopen the compose page, and schedules per-account data fetches through
 * alarms. Callers use the static publish method, which stores a Bundle in the static toPublish map
 * and starts the service with PUBLISH_TWITTER. onStart reads that bundle back by id. A failed send
 * moves the bundle into the static failed map under NOTIFICATION_BASE_ID plus the id, so a tap on
 * the notification can find it. Logins survive a restart because destroySelf writes them to a
 * private file that onCreate reads back and deletes.
 */
package com.veldevan.MicroBlog.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.veldevan.MicroBlog.CrTwitterPage;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.widget.TwitterWidgetProvider;
import com.veldevan.MicroBlog.widget.TwitterWidgetProviderBig;
import com.veldevan.MicroBlog.widget.TwitterWidgetProviderSmall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Set;

public class TwitterService extends Service{
	/**
	 * Failed-post notification ids and failed-map keys are this base plus the publish id, so each
	 * failed post gets its own notification.
	 */
	protected static final int NOTIFICATION_BASE_ID=0x133;
	protected static final String REPUBLISH_ID = "republish_id";
	public static final String REPUBLISH_FAILED_TWITTER = "com.veldevan.microblog.republish";
	public static final String PUBLISH_TWITTER = "com.veldevan.microblog.publish";
	public static final String FETCHING_DATA = "com.veldevan.microblog.fetch";
	public static String APP_FOLDER = "/sdcard/TwitterForSina/";
	private static final String PUBLISH_RESIZE = "publish_resize_para";
	
	private static String appFolder="/sdcard/TwitterForSina/";
	private static String usersFile = "allusers";
	public static final int FILE_NOFILES = 0x1000;
	
	/**
	 * Incremented before use, so the first publish id is 2; ids only grow while the process lives.
	 */
	private static int publishCount=1;
	/**
	 * Queued posts keyed by publish id; an entry is removed on success or moved to failed on
	 * failure.
	 */
	private static HashMap<Integer, Bundle> toPublish = new HashMap<Integer,Bundle>();
	/**
	 * Posts whose send failed, keyed by NOTIFICATION_BASE_ID plus publish id, kept until the user
	 * taps their notification.
	 */
	private static HashMap<Integer, Bundle> failed = new HashMap<Integer,Bundle>();
	private BroadcastReceiver screenOff;
	private BroadcastReceiver screenOn;
	
	public static boolean ScreenIsOn= true;
	
	/**
	 * Remembers whether the previous fetch saw a CONNECTING network, so a second CONNECTING result
	 * falls back to the normal interval instead of another one-minute retry.
	 */
	boolean lastTimeConnecting=false;
	/**
	 * True while a deleteOldPic worker runs; cancelling the dialog clears it and the worker stops
	 * at its next file.
	 */
	static boolean IS_CLEAR_FILE=false;
	
	public static boolean isClearFile(){
		return IS_CLEAR_FILE;
	}
	/**
	 * Set false by the background button; the worker then stops sending progress increments and
	 * sleeps per file instead.
	 */
	private static boolean clearForeGround=true;
	/**
	 * Deletes files in the user picture folder last modified more than time days ago, on a worker
	 * thread that reports through a progress dialog. For time 3, timeDiff is 3*24*3600*1000 =
	 * 259,200,000 ms.
	 */
	public static void deleteOldPic(final Context actCtx, final int time){
		
		IS_CLEAR_FILE=true;
		clearForeGround=true;
		final int daysToKeep = time;
		// The 24L makes the product a long, so large day counts do not overflow int.
		final long timeDiff = daysToKeep*24L*3600*1000;
		final Date now = new Date();
		final File picFolder=new File(ClientBinder.USER_PIC_FOLDER);
		
		final File[] pics = picFolder.listFiles();
		// listFiles returns null when the folder is missing or cannot be read, and then nothing is
		// shown.
		if(pics==null)return;
		final ProgressDialog proDialog = new ProgressDialog(actCtx);
		proDialog.setTitle(R.string.wait_txt);
		proDialog.setMessage(actCtx.getString(R.string.in_cleaning)+daysToKeep+actCtx.getString(R.string.no_visit_in_day));
		proDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		proDialog.setCancelable(true);
		// Cancelling only clears the flag; the worker sees it at the next file and reports what it
		// removed so far.
		proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				IS_CLEAR_FILE = false;
			}
		});
		// Dismisses the dialog without stopping the worker, which keeps deleting in the
		// background.
		proDialog.setButton(actCtx.getString(R.string.ui_run_bg), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				clearForeGround=false;
				arg0.dismiss();
			}
		});
		// The bar counts files; the worker advances it in blocks of interval.
		proDialog.setMax(pics.length);
		proDialog.show();
        // negative what: finished, -what-1 files removed; otherwise progress increment
        final Handler progressHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                int msgWhat = msg.what;
                if(msgWhat<0)
                {
                	// The dialog may already be gone after the background button, so an
                	// IllegalArgumentException from dismiss is ignored.
                	try {
						proDialog.dismiss();
					} catch (IllegalArgumentException e) {
					}
                	// Decodes the removed count: what -5 means 4 files removed.
                	Toast.makeText(actCtx.getApplicationContext(), 
                    				actCtx.getString(R.string.clean_over_with)+(-msgWhat-1)+actCtx.getString(R.string.peice_of),
                    				Toast.LENGTH_LONG).show();
                	
                	File[] picAfterRemove = picFolder.listFiles();
                	// FILE_NOFILES is 4096, so another pass is offered when 3277 or more files
                	// remain.
                	if(picAfterRemove.length>FILE_NOFILES*0.8){
                		new AlertDialog.Builder(actCtx)
                		.setTitle(R.string.still_need_clear)
                		.setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Runs again keeping one day fewer, so a 7-day pass is followed by
								// a 6-day pass.
								deleteOldPic(actCtx, daysToKeep-1);
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel_lbl, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
                	}
                	IS_CLEAR_FILE = false;
                }
                else
                {
                	proDialog.incrementProgressBy(msgWhat);
                }
            }            
        };

        // Progress is sent every 10 files, and each message adds exactly 10.
        final int interval = 10;
        final Message msg = new Message();
        msg.what = 0;
        progressHandler.sendMessage(msg);
        
        Thread thread =new Thread(){
        	public void run(){
        		try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		int removed=0;
        		for(int i=0;i<pics.length;i++){
        			// On cancel, reports -removed-1, so even zero removals gives -1 and the
        			// handler's finish branch runs.
        			if(IS_CLEAR_FILE==false){
        				Message msg = new Message();
                		msg.what = -removed;
                		msg.what--;
                		progressHandler.sendMessage(msg);
                		return;
                	}
        			// In foreground mode, files 10, 20, 30 and so on send an increment and sleep 1
        			// ms; file 0 and every other file take the else branch.
        			if(clearForeGround && i%interval==0&&i!=0)
        			{
        				Message msg = new Message();
                		msg.what = interval;
                		progressHandler.sendMessage(msg);
        				try {
    						Thread.sleep(1);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
        			}
        			else
        			{
        				try {
        					// Sleeps 5 ms per file until more than 20 files are removed, then 50
        					// ms.
        					if(removed>interval*2)
        						Thread.sleep(50);
        					else
        						Thread.sleep(5);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
        			}
                	File pic = pics[i];
                	
                	// removed counts each file past the age limit whatever delete returns.
                	if(now.getTime()-pic.lastModified()>timeDiff)
                	{
                		try{
                			pic.delete();
                		}
                		catch(SecurityException e){
                			
                		}
                		removed++;
                	}
                }
                // Same -removed-1 encoding as on cancel; 12 removed is sent as -13.
                Message msg = new Message();
        		msg.what = -removed;
        		msg.what--;
        		progressHandler.sendMessage(msg);
        		
        	}
        };
        thread.start();
		
	}
	
	/**
	 * Returns null, so the service can only be started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Registers screen receivers, loads the account list, makes the app and .nomedia folders, then
	 * restores logins saved by destroySelf.
	 */
	@Override
	public void onCreate() {
		Log.e("Service","Start!");
		
		IntentFilter mScreenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF); 
        screenOff = new BroadcastReceiver(){
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// Screen off passes false to each of the three widget providers' bindUpdateAlarm;
				// the screen-on receiver passes true.
				ScreenIsOn = false;
				TwitterWidgetProvider.bindUpdateAlarm(TwitterService.this,false);
				TwitterWidgetProviderSmall.bindUpdateAlarm(TwitterService.this,false);
				TwitterWidgetProviderBig.bindUpdateAlarm(TwitterService.this,false);
				
				Log.d("record","screen off");
			}
        	
        };
        // Both receivers are unregistered in onDestroy, so registration must stay paired with it.
        registerReceiver(screenOff,mScreenOffFilter);
		
        IntentFilter mScreenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOn= new BroadcastReceiver(){
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				ScreenIsOn = true;
				TwitterWidgetProvider.bindUpdateAlarm(TwitterService.this,true);
				TwitterWidgetProviderSmall.bindUpdateAlarm(TwitterService.this,true);
				TwitterWidgetProviderBig.bindUpdateAlarm(TwitterService.this,true);
				Log.d("record","screen on");
			}
        	
        };
        registerReceiver(screenOn,mScreenOnFilter);
        
        TwitterAccount.LoadUserList(getApplicationContext());
        
        File path = new File("/sdcard/TwitterForSina/");
		if(!path.exists()){
			path.mkdir();
			Log.e("Twitter","make app folder successfully");
		}
		// A .nomedia entry in the app folder keeps the media scanner from indexing its pictures.
		File nomedia = new File(appFolder,".nomedia/");
		if(!nomedia.exists()){
			nomedia.mkdir();
			Log.e("record","make nomedia folder successfully");
		}
        
        File userFile = new File(getFilesDir(),usersFile);
        if(userFile.exists()){
        	BufferedReader inputFd;
			try {
				inputFd = new BufferedReader(new FileReader(userFile));
				String line=null;
				try {
					while((line=inputFd.readLine())!=null){
						// Each line is login:password as written by destroySelf; the split is at
						// the first colon, so a password may hold colons.
						int idx = line.indexOf(':');
						if(idx!=-1){
							String user = line.substring(0, idx);
							String passwd=line.substring(idx+1);
							Log.d("record", user+" recovered");
							// Logs each saved user back in; the file is deleted after reading, so
							// the logins are replayed once.
							TwitterAccount.LoginUser(this, -1, user, passwd, null, 0);
						}
					}
					inputFd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				userFile.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} 
        }
	}
	/**
	 * Stores the post under the next publish id, starts this service with PUBLISH_TWITTER and that
	 * id, and returns the id. The bundle is put into toPublish before the service starts so
	 * onStart can find it.
	 */
	public static int  publish(String login,String passwd,String content,
			float latitude,float longitude,Bitmap img, int resizePara,Context actCtx){
		Bundle savingTo = new Bundle();
		savingTo.putString("last_close_txt", content);
		savingTo.putParcelable("last_close_bmp", img);
		savingTo.putString("last_account", login);
		savingTo.putString("last_password", passwd);
		savingTo.putFloat("last_close_lati", latitude);
		savingTo.putFloat("last_close_longi", longitude);
		savingTo.putInt(PUBLISH_RESIZE, resizePara);
		
		publishCount++;
		toPublish.put(publishCount, savingTo);
		Intent srv = new Intent(actCtx.getApplicationContext(),TwitterService.class);
		srv.putExtra("publish_id",publishCount);
		srv.setAction(PUBLISH_TWITTER);
		actCtx.startService(srv);
		return publishCount;
	}
	@Override
	public void onDestroy() {
		Log.e("Service","Ah~~~~~~~~~~~~~");
        // Matches the two registerReceiver calls in onCreate.
        unregisterReceiver(screenOff);
        unregisterReceiver(screenOn);
        
	}
	private Handler publishFeedBackHandler;
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent or action does nothing; otherwise the action picks republish, publish or
		// fetch.
		String action = intent==null?null:intent.getAction();
		if(action==null)return;
		// here are publish judgement
		if(action.equals(REPUBLISH_FAILED_TWITTER))
		{
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
            // The notification id equals the failed-map key, so one extra cancels the notification
            // and finds the post.
            mNotificationManager.cancel(intent.getIntExtra(REPUBLISH_ID, -1));
			int feedbackId = intent.getIntExtra(REPUBLISH_ID, -1);
			if(feedbackId<0)return;
			Bundle toRepublish = failed.get(feedbackId);
			// The bundle is taken out of failed, so a second tap with the same id finds nothing
			// and returns.
			failed.remove(feedbackId);
			if(toRepublish==null)return;
			
			String passwd = toRepublish.getString("last_password");
			String login= toRepublish.getString("last_account");
			String content = toRepublish.getString("last_close_txt");
			float lati = toRepublish.getFloat("last_close_lati", 360);
			float longi = toRepublish.getFloat("last_close_longi", 360);
			Bitmap img = toRepublish.getParcelable("last_close_bmp");
			// Copies text, picture and location into the shared DataHolder bundle and opens
			// CrTwitterPage with account and password extras; FLAG_ACTIVITY_NEW_TASK is needed to
			// start an activity from a service.
			if(DataHolder.crTwitterBundle==null)
			{
				DataHolder.crTwitterBundle = new Bundle();
			}
			Bundle savingTo = DataHolder.crTwitterBundle;
			savingTo.putString("last_close_txt", content.toString());
			savingTo.putParcelable("last_close_bmp", img);
			savingTo.putFloat("last_close_lati", lati);
			savingTo.putFloat("last_close_longi", longi);
			//cr twitter
			Intent in = new Intent(getApplicationContext(),CrTwitterPage.class);
			in.putExtra("crtwitter_account_using", login);
			in.putExtra("crtwitter_password_using", passwd);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);
			
			return;
		}
		if(action.equals(PUBLISH_TWITTER))
		{
			// Created once per service instance; it handles what 3, the code passed to
			// publishStatus, reading arg1 as the publish id and a null obj as success.
			if(publishFeedBackHandler==null)
			{
				publishFeedBackHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if(msg.what==3){
							if(msg.obj==null){
								//success
								toPublish.remove(msg.arg1);
								Toast.makeText(getApplication(),
		        						R.string.publish_success,
		        						Toast.LENGTH_SHORT).show();
							}else{
								//add to toredo
								
								failed.put(NOTIFICATION_BASE_ID+msg.arg1, toPublish.get(msg.arg1));
								toPublish.remove(msg.arg1);
								
								// The bundle is now in failed; the notification's tap sends
								// REPUBLISH_FAILED_TWITTER back here with the failed key, and the
								// publish id as request code with FLAG_CANCEL_CURRENT keeps each
								// post's PendingIntent separate.
								String ns = Context.NOTIFICATION_SERVICE;
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
								int icon = R.drawable.icon;
								CharSequence tickerText = getString(R.string.publish_failed);
								long when = System.currentTimeMillis();
								Notification notification = new Notification(icon, tickerText, when);
								
								Intent intent = new Intent(TwitterService.this,TwitterService.class);
								intent.setAction(REPUBLISH_FAILED_TWITTER);
								intent.putExtra(REPUBLISH_ID, NOTIFICATION_BASE_ID+msg.arg1);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								PendingIntent contentIntent = PendingIntent.getService(
										getApplicationContext(), msg.arg1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
								CharSequence contentTitle =getString(R.string.publish_failed);
								CharSequence contentText =getString(R.string.click_to_reedit);
		
								notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText,
				                           contentIntent);
								notification.audioStreamType =Notification.STREAM_DEFAULT;
								// DEFAULT_ALL uses the default sound, vibration and lights.
								notification.defaults = Notification.DEFAULT_ALL;
								mNotificationManager.notify(NOTIFICATION_BASE_ID+msg.arg1, notification);
		
							}
						}
					}
				};
			}
			// Ids from publish start at 2; a missing extra gives -1 and nothing is sent.
			int publishId = intent.getIntExtra("publish_id", -1);
			if(publishId>0)
			{
				Bundle topub=toPublish.get(publishId);
				if(topub==null)return;
				String passwd = topub.getString("last_password");
				String login= topub.getString("last_account");
				String content = topub.getString("last_close_txt");
				Bitmap img = topub.getParcelable("last_close_bmp");
				float lati = topub.getFloat("last_close_lati", 360);
				float longi = topub.getFloat("last_close_longi", 360);
				int resize = topub.getInt(PUBLISH_RESIZE,0);
				// Uses a logged-in account if one exists; otherwise a saved password is needed for
				// a temporary account, and without one the post fails at once with a hard-coded
				// notification text.
				TwitterAccount publishAcc = TwitterAccount.getAccountByLoginName(login);
				if(publishAcc==null){
					if(passwd==null||passwd.length()==0)
					{
						failed.put(NOTIFICATION_BASE_ID+publishId, toPublish.get(publishId));
						toPublish.remove(publishId);
						
						String ns = Context.NOTIFICATION_SERVICE;
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
						int icon = R.drawable.icon;
						CharSequence tickerText = "新微博发送失败";
						long when = System.currentTimeMillis();
						Notification notification = new Notification(icon, tickerText, when);
						
						Intent in = new Intent(TwitterService.this,TwitterService.class);
						in.setAction(REPUBLISH_FAILED_TWITTER);
						in.putExtra(REPUBLISH_ID, NOTIFICATION_BASE_ID+publishId);
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PendingIntent contentIntent = PendingIntent.getService(
								getApplicationContext(), publishId, in, PendingIntent.FLAG_CANCEL_CURRENT);
						CharSequence contentTitle ="新微博发送失败";
						CharSequence contentText ="点击重新编辑发送";

						notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText,
		                           contentIntent);
						notification.audioStreamType =Notification.STREAM_DEFAULT;
						notification.defaults = Notification.DEFAULT_ALL;
						mNotificationManager.notify(NOTIFICATION_BASE_ID+publishId, notification);

						return;
					}
					publishAcc = new TwitterAccount(login, passwd,null);
					publishAcc.tmpLogin();
				}
				if(img!=null){
					int width = img.getWidth();
					int height = img.getHeight();
					// Each resize step halves both sides with integer division: 1000x750 with
					// resize 2 is sent as 250x187.
					for(int i=0;i<resize;i++)
					{
						width/=2;height/=2;
					}
					Bitmap imgToSend = Bitmap.createScaledBitmap(img, width, height,false);
					publishAcc.publishStatus(getApplicationContext(),publishId,content,lati,longi,imgToSend,publishFeedBackHandler,3);
				}
				else
					publishAcc.publishStatus(getApplicationContext(),publishId,content,lati,longi,publishFeedBackHandler,3);
				// Shown as soon as the send is handed off, before any result arrives.
				Toast.makeText(getApplicationContext(), "正在发送....", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		if(action.equals(FETCHING_DATA)){
			
			// The account to fetch travels as the intent's only category; zero or several
			// categories are ignored.
			if(intent.getCategories()==null||intent.getCategories().size()!=1)return;
			String [] args = new String[1];
			intent.getCategories().toArray(args);
			if(args[0]==null)return;
			String userToFetch = args[0];
			TwitterAccount fetchAcc = TwitterAccount.getAccountByLoginName(userToFetch);
			if(fetchAcc==null)
				return;
			// A non-positive interval schedules nothing, and no fetch happens either, since
			// freshData runs only in the connected branch below.
			long interval = MyPreference.getUpdateInterval(getApplicationContext());
			if(interval>0){
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				Intent nextIn = new Intent(getApplicationContext(),TwitterService.class);
				nextIn.setAction(FETCHING_DATA);
				nextIn.addCategory(userToFetch);
				// Intents that differ in category are distinct PendingIntents, so each account
				// keeps its own alarm and a later set for the same account replaces it.
				PendingIntent pIntent = 
					PendingIntent.getService(this.getApplicationContext(), 0, nextIn, PendingIntent.FLAG_UPDATE_CURRENT);
				// night mode: postpone fetching until the night ends
				if(MyPreference.getNightMode(getApplicationContext())){
					Date nowTime = new Date();
					
					int nowHour = nowTime.getHours();
					long waitMilSec = -1;
					
					int nightStartHour = MyPreference.getNightStartTime(getApplicationContext());
					int nightEndHour = MyPreference.getNightEndTime(getApplicationContext());
					
					boolean atNight;
					// An end hour below the start means the night crosses midnight: start 22, end
					// 6 makes hours 22 to 23 and 0 to 5 night. Equal hours never count as night.
					if(nightEndHour<nightStartHour)
					{
						// cross 00 
						atNight = nowHour>=nightStartHour||nowHour<nightEndHour;
					}
					else
					{
						atNight = nightEndHour>nightStartHour&&nowHour>=nightStartHour&&nowHour<nightEndHour;
					}
					if(atNight){
						// setHours keeps the current minutes; if that time has passed a day is
						// added. At 23:10 with end 6, today 06:10 is past, so the wait is about 7
						// hours.
						Date targetTime = new Date();
						targetTime.setHours(nightEndHour);
						if(targetTime.before(nowTime))
							targetTime.setTime(targetTime.getTime()+24*3600*1000);
						waitMilSec= targetTime.getTime()-nowTime.getTime();
					}
					if(waitMilSec>0){
						
						// Only the alarm for the night's end is set; no fetch happens now.
						alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+waitMilSec, pIntent);
						lastTimeConnecting = false;
						return;
					}
				}
				ConnectivityManager connMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connMan.getActiveNetworkInfo();
				// No active network: reschedule after the normal interval without fetching.
				if(activeNetInfo==null)
				{
					alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+interval, pIntent);
					lastTimeConnecting = false;
				}else{
					if(activeNetInfo.getState()==NetworkInfo.State.CONNECTED)
					{
						// The next fetch is scheduled before this one runs.
						alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+interval, pIntent);
						lastTimeConnecting = false;
						fetchAcc.freshData();
					}
					else if(activeNetInfo.getState()==NetworkInfo.State.CONNECTING)
					{
						// The first CONNECTING result retries after one minute; a second in a row
						// waits the normal interval.
						if(!lastTimeConnecting)
						{
							alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+1000*60, pIntent);
							lastTimeConnecting = true;
						}
						else
						{
							// still connecting
							alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+interval, pIntent);
							lastTimeConnecting = false;
						}
					}
					else
					{
						// Any other network state just reschedules without fetching.
						alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+interval, pIntent);
						lastTimeConnecting = false;
					}
				}
			}
			Log.d("record", "fetch data for "+userToFetch);
			return;
		
		}
		
	}
	
	
	
	
	/**
	 * Writes each pooled account as a login:password line to the private users file, overwriting
	 * any earlier one; onCreate replays and deletes it on the next start.
	 */
	public static void destroySelf(Context ctx){
		HashMap<String, TwitterAccount> users = TwitterAccount.getUserPool();
		Set<String> userNames = users.keySet();
		try {
			Formatter usrFileFd = new Formatter(ctx.openFileOutput(usersFile, Context.MODE_PRIVATE));
			for(String name:userNames){
				usrFileFd.format("%s:%s\n", name,users.get(name).getPasswd());
			}
			usrFileFd.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	public static String getImageName(String url){
		return url.toLowerCase().replace("http://", "").replace('/', '_');
	}
	/**
	 * Joins the folder constant and the file name with no separator added.
	 */
	public static String getImagePath(String url){
		return ClientBinder.USER_PIC_FOLDER+getImageName(url);
	}
	
}
