/*
 * Downloads one APK over HTTP into memory and writes it to external storage or the app's files
 * directory. While it runs, an ongoing notification shows progress; once the file is written, the
 * package installer opens and a report thread starts. The constructor runs init, which checks
 * network and storage and builds the notification. downloadFile then starts a worker thread that
 * picks saveToSdCard or saveToMemory from errorType. Both save paths fetch through
 * readDataToMemory and then signal mHandler. A static isDownloading flag allows one download at a
 * time across instances, and SUCCEED records a failure from any step.
 */
package com.solsalio.Public;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solsalio.Controller.ReportThread;
import com.solsalio.Model.AdvertiserConfig;
import com.solsalio.View.ResourceManager.IdMapper;
import com.solsalio.View.ResourceManager.LayoutMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadAgent {

	/**
	 * Set in the constructor and cleared when the worker thread ends or downloadFile returns
	 * early; while true, a new constructor call only shows a toast.
	 */
	public static boolean isDownloading=false;
	
	// 每读取STEP次数据更新一次进度条
	private int STEP = 50;
	private enum ERRORTYPE{
		None, EnviromentError, SdcardError
	}
	private String BREAK_NETWORK_CN="请确定设备成功联接网络";
	private String BREAK_NETWORK_EN="Please make sure you are connected to internet, update failed";

	private String root;
	private String url;

	private Notification notification;
	private NotificationManager notificationManager;
	private Context mContext;
	private int notificationIcon;

	/**
	 * Starts true and is only ever set to false; downloadFile and both save paths check it before
	 * going on.
	 */
	private boolean SUCCEED=true;
	private boolean internalStorageAllowed=true;
	private String fileName;
	private ERRORTYPE errorType=ERRORTYPE.None;
	private AdvertiserConfig mAdvertiser=null;

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the agent, and the installer is launched there rather than on the download thread. The file
	 * URI uses the root and fileName that the save method set before sending.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message message){

			try{
				// 打开安装界面
				Intent intent = new Intent(Intent.ACTION_VIEW);				
				intent.setDataAndType(Uri.parse("file://" + root + "/" + fileName),
						"application/vnd.android.package-archive");
				mContext.startActivity(intent);
 				
				List<AdvertiserConfig> list=new ArrayList<AdvertiserConfig>(1);
                list.add(mAdvertiser);
                Log.i(ExchangeConstants.LOG_TAG, "download : " + mAdvertiser.apk);
                int level = getPageLevel(mContext);
                // The report starts only after startActivity returns; any exception in this block
                // sets SUCCEED to false instead.
                new ReportThread(1, mContext, list, mType, level, 0).start();
                
			}catch(java.lang.Exception e){
				Log.e("can not install",e.getMessage());
				SUCCEED=false;
			}

		}
	};
	int mType;
	// 构造函数
	public DownloadAgent(Context context, String url, String tickerText,
			String title, String description,AdvertiserConfig advertiser,
			int type) {
		mType = type;
		// An early return leaves every field unset and never calls downloadFile.
		if (isDownloading) {
			Toast.makeText(context, "还有下载未完成，请稍候再试", 2000).show();
			return;
		}
		isDownloading=true;
		Log.i(ExchangeConstants.LOG_TAG,advertiser.adName+":enter");
		// 初始化工作
		try{
			mAdvertiser=advertiser;
			init(context, url, tickerText, title, description);
		}catch(java.lang.Exception e){
			Log.e("initialization error", e.getMessage());
			SUCCEED=false;
		}
		// 开始下载
		Toast.makeText(context, "开始下载应用："+advertiser.adName, 2000).show();
		// Runs even when init failed; downloadFile then sees SUCCEED false and clears
		// isDownloading.
		downloadFile();

	}
	

	// 下载是否成功
	public boolean isDownloadSuccedd(){
		return SUCCEED;
	}

	// 通知信息
	public void setTickerText(String tickerText){
		notification.contentView.setTextViewText(IdMapper.title(),
                tickerText);
	}
	

    public void setRoot(String root){
    	this.root=root;
    }
    // 设置状态栏图标
    public void setNotificationIcon(int icon) {
		this.notificationIcon = icon;
		// 修改状态栏图标
		notification.icon=icon;
        notification.contentView.setImageViewResource(IdMapper.appIcon(),
                icon);
	}

	// 设置SD卡不可用时是否允许下载到内存
	public void allowInternalStorage(boolean isAllowed){
		this.internalStorageAllowed=isAllowed;
	}
	
	/**
	 * Types 4, 5 and 7 give 3; every other value, including ones not listed, gives 2, e.g. type 5
	 * gives 3 and type 10 gives 2.
	 */
	public int getPageLevel(Context context){
        int level = 2;         
        switch(mType)
        {
        case 0:
        case 1:
        	level = 2;
        	break;
        case 2:
        case 3:
        	level = 2;
        	break;
        case 4:
        case 5:
        	level = 3;
        	break;
        case 6:
        	level = 2;
        	break;
        case 7:
        	level = 3;
        	break;
        case 8:
        	level = 2;
        	break;
        case 9:
        	level = 2;
        	break;
        }
       
        return level;    
	}
	// 下载文件
	public void downloadFile() {
		if (!SUCCEED) {
			isDownloading = false;
			return;
		}
		// 如果root路径不存在，则新建
		checkRoot(root);
		// Network and file I/O run on this thread; on SdcardError with internal storage
		// disallowed, nothing is saved but the flag is still cleared.
		Thread t = new Thread() {
			public void run() {
				// SD卡不可用时下载到内存，否则下载到SD卡
				if (errorType == ERRORTYPE.SdcardError) {
					if (internalStorageAllowed) {
						saveToMemory();
					}
				} else {
					saveToSdCard();
				}
				isDownloading = false;
			}
		};
		t.start();
		
	}

	// 初始化
	private void init(Context context, String url, String tickerText,
			String title, String description) {
		this.mContext = context;
		// 检查环境
		checkEnviroment();
		// EnviromentError means the device was offline; root, url and the notification stay unset,
		// and downloadFile returns at its SUCCEED check.
		if (errorType == ERRORTYPE.EnviromentError) {
			SUCCEED = false;
			return;
		}
		
		File f = Environment.getExternalStorageDirectory();
		// Points at a download folder under external storage; saveToMemory later replaces it when
		// the SD card is not writable.
		root = f.getParent() + "/" + f.getName() + "/download";
		this.url = url;
		notificationIcon = android.R.drawable.stat_sys_download;
		// Every notify and cancel in this class uses id 0 for this notification.
		notification = new Notification(notificationIcon, tickerText, 1L);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// 填充状态栏的RemoteViews
		RemoteViews expandedView = new RemoteViews(
				mContext.getPackageName(), LayoutMapper
						.exchange_download_notification());
		expandedView.setProgressBar(IdMapper.progress_bar(), 100, 0,
				false);
		expandedView.setTextViewText(IdMapper.progress_text(), "0%");
		expandedView.setTextViewText(IdMapper.title(),
				title);
		expandedView.setTextViewText(IdMapper.description(),
				description);
		expandedView.setImageViewResource(IdMapper.appIcon(),
				notificationIcon);
		notification.contentView = expandedView;

		// 指定内容意图
		Intent intent = new Intent();
		// Tapping the notification reopens the activity class of the given context.
		intent.setClassName(mContext.getPackageName(), mContext.getClass().getName());
		notification.contentIntent = PendingIntent.getActivity(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

	}

	// 存到SD卡
	private void saveToSdCard(){
		try{
			
			// 从url下数据到字节数组
			byte[] buf;
			buf = readDataToMemory(url);

			// 如果下载失败
			if (!SUCCEED){
				notificationManager.cancel(0);
				return;
			}
			
			//修改文件名
			fileName = new StringBuilder(
					String.valueOf(System.currentTimeMillis()))
					.append(".apk").toString();

			// The file is named from the current time in milliseconds plus .apk, and the installer
			// handler reads this same fileName.
			FileOutputStream os = new FileOutputStream(new File(root, fileName));
			try{
				os.write(buf,0,buf.length);
			}finally{
				os.close();
			}
			// 告诉系统下载完成了
			notificationManager.cancel(0);
		
			// 给主线程发信号触发安装操作
			mHandler.sendEmptyMessage(0);
				
		}catch(java.lang.Exception e){
			
			Log.e("cannot save to sd card", e.getStackTrace().toString());
			notificationManager.cancel(0);
			SUCCEED=false;
		}
	}
	

	// 存到内存
	private void saveToMemory(){
		try{
			
			fileName = new StringBuilder(
					String.valueOf(System.currentTimeMillis()))
					.append(".apk").toString();
			
			// 从url下数据到字节数组
			byte[] buf = readDataToMemory(url);

			// 如果下载失败
			if (!SUCCEED){
				notificationManager.cancel(0);
				return;
			}
			
			
			// root is switched to the app files directory so the installer URI points at the file
			// that openFileOutput writes; MODE_WORLD_READABLE lets another app read it.
			root = mContext.getFilesDir().getAbsolutePath();
			FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
	    	try{
	    		fos.write(buf);
	    	}finally{
	    		fos.close();
	    	}
	    	
			// 告诉系统下载完成了
			notificationManager.cancel(0);
		
			// 给主线程发信号触发安装操作
			mHandler.sendEmptyMessage(0);
				
		}catch(java.lang.Exception e){
			
			Log.e("can not save to memory", e.getMessage());
			notificationManager.cancel(0);
			SUCCEED=false;
		}
	}


	// 从url读入数据到内存
	private byte[] readDataToMemory(String url) throws Exception{


		URL u = new URL(url);

		HttpURLConnection httpCon = (HttpURLConnection) u.openConnection();

		httpCon.setRequestMethod("GET");
		httpCon.setDoOutput(false);
		httpCon.setConnectTimeout(5 * 1000);
	
		httpCon.connect();

		// The notification appears only after the connection and input stream open without
		// throwing.
		InputStream is = httpCon.getInputStream();

		// Show notification
		notificationManager.notify(0, notification);

		byte[] buffer = new byte[1024];
		int len;

		int compositionLen = 0;

		int stepTime = 0;
		// getContentLength returns -1 when the server sends no length.
		int httpLenth = httpCon.getContentLength();
		Log.i(ExchangeConstants.LOG_TAG,"httplenth:" + String.valueOf(httpLenth));
		ByteArrayOutputStream buf=new ByteArrayOutputStream();

		try{
			while ((len = is.read(buffer)) > 0) {
				compositionLen += len;

				buf.write(buffer, 0, len);

				// 每读取STEP次数据检查一次网络并更新进度
				if (stepTime++ % STEP==0){
					if (!isOnline()){
						
						SUCCEED=false;

						break;
					}else{
						// 服务器未给出长度时进度保持为0
						int persent = httpLenth > 0 ? (int) (compositionLen * 100.0f / httpLenth) : 0;
						notification.contentView.setProgressBar(IdMapper.progress_bar(), 100,
								persent, false);
						notification.contentView.setTextViewText(IdMapper.progress_text(),
								persent + "%");
						notificationManager.notify(0, notification);
						// 修改状态栏
						
					}
				}
			}
		}finally{
			is.close();
			httpCon.disconnect();
		}

		// 读到的数据比服务器给出的长度短，安装包不完整，算下载失败
		if (compositionLen < httpLenth){
			SUCCEED=false;
		}

		return buf.toByteArray();
	}

	// 检查设备环境，网络与存储
	private void checkEnviroment(){
		if(!isOnline()){
			Toast.makeText(mContext, getLocaleNetworkBreak(),
		            3).show();
			errorType=ERRORTYPE.EnviromentError;
			return ;
		}
		
		if(!isSdCardWrittenable()){
			errorType=ERRORTYPE.SdcardError;
		}else{
			errorType=ERRORTYPE.None;
		}
		
		return ;
	}
	

	// 检查文件路径是否存在, 如果不存在新建
	private void checkRoot(String root) {

		File path;
		path = new File(root);

		if (!path.exists()) {
			path.mkdirs();
		}

	}
	// 检查网络情况
	private boolean isOnline() {  
	    try {  
	        ConnectivityManager cm =  
	            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
	        NetworkInfo ni = cm.getActiveNetworkInfo();  
	        return ni != null ? ni.isConnectedOrConnecting() : false;    
	    } catch(Exception e) {  
	        // If the connectivity query throws, the device is treated as online.
	        return true;  
	    }  
	}  
	
	// 检查SD卡是否可写
	private boolean isSdCardWrittenable(){
		return android.os.Environment.getExternalStorageState()
		.equals(android.os.Environment.MEDIA_MOUNTED);
	}
	
	// 检查网络情况的提示
	private String getLocaleNetworkBreak()
	{
       
        Locale currentLocale = mContext.getResources().getConfiguration().locale;
        // Only an exact zh_CN locale gets the Chinese text; zh_TW, for example, gets English.
        return  currentLocale.toString().equals("zh_CN") ? BREAK_NETWORK_CN : BREAK_NETWORK_EN;
	}
	
}
