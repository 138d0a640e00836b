/*
 * Static helpers that read and write the app's settings, split across two SharedPreferences
 * stores: a private file named by MICROBLOG_PREFERENCE for internal state (shown-once flags,
 * timestamps, colours, alpha, text size, background choice, last login) and the default store for
 * keys that settings screens edit. Each setter opens an editor, puts one or more keys and commits
 * them together. Each getter supplies its own default when a key is absent, so nothing has to be
 * seeded first. Several getters derive a value instead of returning the stored one: the alpha
 * level picks a drawable, the Wi-Fi state picks between paired image keys, and the background
 * getters fall back to the bundled drawable and rewrite the stored choice when the chosen package
 * or file can't be used. Two file helpers at the end empty a directory recursively and remove it.
 */
package com.veldevan.MicroBlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.veldevan.MicroBlog.service.TwitterService;

import java.io.File;

public class MyPreference {

	/**
	 * Name of the private preferences file used by every getter and setter that calls
	 * getSharedPreferences; the keys read through PreferenceManager belong to the default store
	 * instead, so the same key name in both stores would hold two separate values.
	 */
	public static final String MICROBLOG_PREFERENCE = "MicroBlog_Prefs";
	
	/**
	 * Sentinel stored under THEME_PREF meaning the background comes from image files in the app
	 * folder; any other stored value is treated as a package name to load a drawable from.
	 */
	public static final String PACKAGE_FOR_CUSTOMIZEDBG = "customizeBg";
	public static final String THEME_PREF = "theme_select";
	
	
	private static final String CONTENT_COLOR = "content_color";
	private static final String ALPHA_PREF = "alpha_pref";
	
	private static final String NAME_COLOR = "name_color";
	
	private static final String SPECIAL_COLOR = "special_color";
	private static final String CONTENT_TEXTSIZE = "content_textsize";
	public static final String EMOTION_PACKAGE = "com.veldevan.MicroBlog.Emotion";
	
	private static final String LAST_WARN = "last_warn";
	public static final String LAST_LOGIN = "last_login";
	public static final String LAST_VERSION = "last_version";
	public static final String LAST_UPDATE_CHECK = "last_update_check";
	private static final String LAST_EMOTION_CHECK = "last_emotion_check";
	public static final String HELP_SHOWN = "help_shown";
	private static final String AutoDisplayAdjustShown = "auto_display_adjust_shown";
	
	/**
	 * These names are appended to TwitterService.APP_FOLDER with plain string concatenation and no
	 * separator added here, so that folder string has to end with one.
	 */
	public static final String CUSTOM_BG_FILE_PORTRAIT = "custom_bg_portrait.png";
	public static final String CUSTOM_BG_FILE_LAND = "custom_bg_land.png";
	public static final String CUSTOM_BG_FILE_THUMB = "custom_bg_thumb.png";
	
	public static boolean getAutoDisplayAdjustShown(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to false, and no method in this class writes false back, so once set the flag
		// stays set until the preferences file is cleared.
		boolean ret = prefs.getBoolean(AutoDisplayAdjustShown, false);
		return ret;
	}
	
	public static void setAutoDisplayAdjustShown(Context appCtx)
	{
		SharedPreferences prefer = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefer.edit();
		edit.putBoolean(AutoDisplayAdjustShown, true);
		edit.commit();
	}
	
	public static boolean getHelpShown(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		boolean ret = prefs.getBoolean(HELP_SHOWN, false);
		return ret;
	}
	
	public static void setHelpShown(Context appCtx)
	{
		SharedPreferences prefer = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefer.edit();
		edit.putBoolean(HELP_SHOWN, true);
		edit.commit();
	}
	
	public static long getLastEmotionPackageCheck(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		// -1 marks "never checked", which no stored timestamp from setLastEmotionPackageCheck can
		// equal if callers pass real clock times.
		long ret = prefs.getLong(LAST_EMOTION_CHECK, -1);
		return ret;
	}
	
	public static void setLastEmotionPackageCheck(Context appCtx, long time)
	{
		SharedPreferences prefer = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefer.edit();
		edit.putLong(LAST_EMOTION_CHECK, time);
		edit.commit();
	}
	
	public static long getLastUpdateCheck(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		long ret = prefs.getLong(LAST_UPDATE_CHECK, -1);
		return ret;
	}
	
	public static void setLastUpdateCheck(Context appCtx, long time)
	{
		SharedPreferences prefer = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefer.edit();
		edit.putLong(LAST_UPDATE_CHECK, time);
		edit.commit();
	}
	
	public static int getLastVersion(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		// -1 when nothing is stored yet, letting a caller tell a first launch from a launch after
		// a stored version.
		int ret = prefs.getInt(LAST_VERSION, -1);
		return ret;
	}
	
	public static void setLastVersion(Context appCtx, int version)
	{
		SharedPreferences prefer = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefer.edit();
		edit.putInt(LAST_VERSION, version);
		edit.commit();
	}
	
	
	public static int getSlotBackgroundResource(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		// The same ALPHA_PREF value drives all four resource getters and getContentColor, so
		// changing the accepted levels means changing all five together.
		int alpha = prefs.getInt(ALPHA_PREF, 0);
		// Only 0, 50 and 100 are recognised; any other stored level falls through to the 100
		// variant, e.g. a stored 30 returns blog_slot_bg_100, while an unset key reads as 0 and
		// returns blog_slot_bg_0.
		int resource = (alpha == 0) ? R.drawable.blog_slot_bg_0 : 
					(alpha == 100) ? R.drawable.blog_slot_bg_100 :
					(alpha == 50) ? R.drawable.blog_slot_bg_50 :
					R.drawable.blog_slot_bg_100;
		return resource;
	}
	
	public static int getSquareBackgroundResource(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		int alpha = prefs.getInt(ALPHA_PREF, 0);
		// Same mapping as getSlotBackgroundResource but for the clickable square drawables: 0, 50
		// and 100 pick their own resource, anything else uses the _100 one.
		int resource = (alpha == 0) ? R.drawable.square_slog_bg_clickable_0 : 
					(alpha == 100) ? R.drawable.square_slog_bg_clickable_100 :
					(alpha == 50) ? R.drawable.square_slog_bg_clickable_50:
					R.drawable.square_slog_bg_clickable_100;
		return resource;
	}
	
	public static void setAlpha(Context appCtx, int alpha)
	{
		SharedPreferences prefer = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefer.edit();
		// Stored without range checking; callers should pass 0, 50 or 100, since the getters above
		// map anything else to the 100 resources.
		edit.putInt(ALPHA_PREF, alpha);
		edit.commit();
	}
	
	public static int getSquareBackgroundResourceNormal(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		int alpha = prefs.getInt(ALPHA_PREF, 0);
		// Normal-state counterpart of getSquareBackgroundResourcePressed; both use one alpha
		// reading, so a normal/pressed pair built from them always matches in level.
		int resource = (alpha == 0) ? R.drawable.square_slog_bg : 
					(alpha == 100) ? R.drawable.square_slog_bg_100 :
					(alpha == 50) ? R.drawable.square_slog_bg_50:
					R.drawable.square_slog_bg_100;
		
		return resource;
	}
	
	public static int getSquareBackgroundResourcePressed(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		int alpha = prefs.getInt(ALPHA_PREF, 0);
		int resource = (alpha == 0) ? R.drawable.square_slog_bg_pressed : 
					(alpha == 100) ? R.drawable.square_slog_bg_pressed_100 :
					(alpha == 50) ? R.drawable.square_slog_bg_pressed_50:
					R.drawable.square_slog_bg_pressed_100;
		
		return resource;
	}
	
	public static void setTextSize(Context appCtx, int size)
	{
		SharedPreferences prefer = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefer.edit();
		// Clamps to 0..10 before storing: -3 is saved as 0, 14 as 10, and 7 stays 7, so
		// getTextSize can only return a value in that range.
		if(size < 0) size = 0;
		edit.putInt(CONTENT_TEXTSIZE, size>10?10:size);
		edit.commit();
	}
	
	public static int getTextSize(Context appCtx)
	{
		SharedPreferences prefs =  appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		int ret = 0;
		if (prefs == null)
			ret = 0;
		else
			ret = prefs.getInt(CONTENT_TEXTSIZE, 0);
		return ret;
	}

	
	public static void setContentColor(Context appCtx, int color)
	{
		SharedPreferences prefer = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefer.edit();
		edit.putInt(CONTENT_COLOR, color);
		edit.commit();
	}
	
	public static int getContentColor(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		int ret = -1;
		if (prefs == null)
			ret = -1;
		else if (prefs.getInt(ALPHA_PREF, 0) != 100)
			ret = prefs.getInt(CONTENT_COLOR, -1);
		else
			ret = prefs.getInt(CONTENT_COLOR, 0xFF000000);
		return ret;
	}
	
	public static void setNameColor(Context appCtx, int color)
	{
		SharedPreferences prefer = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefer.edit();
		edit.putInt(NAME_COLOR, color);
		edit.commit();
	}
	
	public static int getNameColor(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		int ret = prefs.getInt(NAME_COLOR, -1);
		return ret;
	}
	
	public static void setSpecialColor(Context appCtx, int color)
	{
		SharedPreferences prefer = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefer.edit();
		edit.putInt(SPECIAL_COLOR, color);
		edit.commit();
	}
	
	public static int getSpecialColor(Context appCtx)
	{
		int ret;
		// Unlike the other getters this one accepts a null context and returns the same fallback
		// value it uses for an unset key.
		if(appCtx == null)
		{
			ret = 0xFF00FF00;
		}
		else
		{
			SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
			if(prefs == null)
				ret = 0xFF00FF00;
			else
				ret = prefs.getInt(SPECIAL_COLOR, 0xFF00FF00);
		}
		return ret;
	}
	
	public static Drawable getThemeBackgroundDrawable(Context appCtx)
	{
		Drawable drawable = null;
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		// An unset choice defaults to the app's own package, which takes the else branch below and
		// loads blog_detail_bg through a package context for itself.
		String pkg = prefs.getString(THEME_PREF, appCtx.getPackageName());

		if (pkg.equals(PACKAGE_FOR_CUSTOMIZEDBG)) {// 自定义背景
			DisplayMetrics dm = appCtx.getResources().getDisplayMetrics();
			// Width smaller than height picks the portrait file; a square or wider screen uses the
			// landscape file.
			if (dm.widthPixels < dm.heightPixels)// 竖屏
				drawable = Drawable.createFromPath(TwitterService.APP_FOLDER + CUSTOM_BG_FILE_PORTRAIT);
			else
				drawable = Drawable.createFromPath(TwitterService.APP_FOLDER + CUSTOM_BG_FILE_LAND);
			
			// createFromPath gives null when the file is absent or can't be decoded; the stored
			// choice is then reset to the app's own package so later calls skip the file lookup,
			// and the bundled drawable is returned instead.
			if(drawable == null)
			{
				setThemeBackgroundResourcePackage(appCtx, appCtx.getPackageName());
				drawable = appCtx.getResources().getDrawable(R.drawable.blog_detail_bg);
			}
		} else
			try {
				// CONTEXT_IGNORE_SECURITY lets the resources of another installed package be
				// loaded into this process; the drawable is then found by name, so that package
				// must ship a drawable called blog_detail_bg.
				Context other = appCtx.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
				int id = other.getResources().getIdentifier("blog_detail_bg", "drawable", pkg);
				drawable = other.getResources().getDrawable(id);
			} catch (PackageManager.NameNotFoundException e) {
				setThemeBackgroundResourcePackage(appCtx, appCtx.getPackageName());
				drawable = appCtx.getResources().getDrawable(R.drawable.blog_detail_bg);
			}
		return drawable;
	}
	
	public static String getThemeBackgroundResourcePackage(Context appCtx)
	{
		SharedPreferences prefs = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		// Same stored value and default as getThemeBackgroundDrawable, but here only the package's
		// presence is checked and no drawable is loaded.
		String pkg = prefs.getString(THEME_PREF, appCtx.getPackageName());

		// 自定义背景
		if (!pkg.equals(PACKAGE_FOR_CUSTOMIZEDBG)) 
		{
			try 
			{
				// The created context is discarded; the call serves only to throw
				// NameNotFoundException when the package is missing, in which case the own package
				// name is both persisted and returned.
				appCtx.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
			}
			catch (PackageManager.NameNotFoundException e) 
			{
				setThemeBackgroundResourcePackage(appCtx, appCtx.getPackageName());
				pkg = appCtx.getPackageName();
			}
		}
		return pkg;
	}

	
	/**
	 * 存入背景设置，值可以为
	 * MyPreference.PACKAGE_FOR_CUSTOMIZEDBG：自定义背景
	 * 否则为emotion包名
	 * @param pkgName
	 */
	public static void setThemeBackgroundResourcePackage(Context appCtx, String pkgName)
	{
		SharedPreferences prefer = appCtx.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefer.edit();
		// The two theme getters call this to reset the choice to the app's own package, so a
		// failed lookup is persisted rather than repeated on every read.
		edit.putString(THEME_PREF, pkgName);
		edit.commit();
	}

	/**
	 * 0:getNotifyEnabled
	 * 1:getNotifyAtme
	 * 2:getSilienceNotifyAtme
	 * 3:getNotifyComment
	 * 4:getSilienceNotifyComment
	 * 5:getNotifyMessage
	 * 6:getSilienceNotifyMessage
	 * 7:getNotifyTwitter
	 * 8:getSilienceNotifyTwitter
	 */
	public static boolean[] getNotifyStragty(Context appCtx)
	{
		// Reads the default store; the array positions must match the index list above, since
		// callers receive only a bare boolean array.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);

		boolean all = prefs.getBoolean("NotifyAll", true);
		boolean atme = prefs.getBoolean("NotifyNewAtme", true);
		boolean atmes = prefs.getBoolean("SilienceNotifyNewAtme", true);
		boolean comment = prefs.getBoolean("NotifyNewComment", true);
		boolean comments = prefs.getBoolean("SilienceNotifyNewComment", true);
		boolean message = prefs.getBoolean("NotifyNewMessage", true);
		boolean messages = prefs.getBoolean("SilienceNotifyNewMessage", true);
		boolean twitter = prefs.getBoolean("NotifyNewTwiter", true);
		// Every switch defaults to true except this last one, so with no saved settings index 8 is
		// false and indexes 0 to 7 are true.
		boolean twitters = prefs.getBoolean("SilienceNotifyNewTwitter", false);
		
		boolean[] ret = {	all,
							atme,
							atmes,
							comment,
							comments,
							message,
							messages,
							twitter,
							twitters
							};
		return ret;
	}
	
	public static boolean getNightMode(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		boolean nightMode = prefs.getBoolean("NightMode", true);
		return nightMode;
	}
	
	/**
	 * 返回夜间开始的小时
	 */
	public static int getNightStartTime(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		// Hours are stored as strings, so each read parses them; a stored value that isn't a
		// base-10 integer makes Integer.parseInt throw NumberFormatException to the caller.
		return Integer.parseInt(prefs.getString("NightTimeStartHour", "0"));
	}
	
	/**
	 * 返回夜间结束的小时
	 */
	public static int getNightEndTime(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		return Integer.parseInt(prefs.getString("NightTimeEndHour", "7"));
	}
	
	/**
	 * 获取是否闪LED灯
	 */
	public static boolean getUseLed(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		return prefs.getBoolean("LedInUse", true);
	}
	/**
	 * 获取闪灯的颜色
	 */
	public static int getLedColor(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		// The stored string is an index, not a colour: indexes 1 to 7 each map to a fixed ARGB
		// value, and any other number, like an unset key's default of 7, yields the same value as
		// 7; a non-numeric string throws NumberFormatException.
		int colorIndex = Integer.parseInt(prefs.getString("LedColorPref", "7"));
		int ledColor;
		switch(colorIndex)
		{
		case 1:ledColor = 0xFF0000FF;break;
		case 2:ledColor = 0xFF00FF00;break;
		case 3:ledColor = 0xFF00FFFF;break;
		case 4:ledColor = 0xFFFF0000;break;
		case 5:ledColor = 0xFFFF00FF;break;
		case 6:ledColor = 0xFFFFFF00;break;
		case 7:ledColor = 0xFFFFFFFF;break;
		default:ledColor = 0xFFFFFFFF;break;
		}
		return ledColor;
	}
	
	/**
	 * 获取是否震动
	 */
	public static boolean getVibrate(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		return prefs.getBoolean("VibratePref", true);
	}
	
	/**
	 * 获取铃声
	 */
	public static String getRingtone(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		// An unset ringtone falls back to the system's default notification sound URI, returned in
		// string form.
		return prefs.getString("RingtonePref", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}


	/**
	 * 获取时间间隔，单位ms
	 */
	public static long getUpdateInterval(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		// Turning AutoUpdate off makes this return 0, so callers must treat 0 as "no automatic
		// updates" rather than as an interval.
		boolean autoUpdate = prefs.getBoolean("AutoUpdate", true);
		long retMilis = 0;
		if(autoUpdate)
		{
			String timeInterval = prefs.getString("UpdateTimeInterval", "900");
			// Preset in case parsing fails: the stored value is in seconds, so the default "900"
			// gives 900 * 1000 = 900000 ms, and an unparseable string such as "abc" keeps the
			// preset 15 * 60 * 1000, also 900000 ms.
			retMilis = 15 * 60 * 1000;
			try
			{
				retMilis = Long.parseLong(timeInterval)*1000;
			}
			catch(NumberFormatException e) {}
		}
		return retMilis;
	}
	
	/**
	 * 获取省略显示
	 */
	public static int getEllipRead(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		boolean isEllipise = prefs.getBoolean("OmitDisplayTwitter", false);
		int ret = -1;
		// Returns 3 when abbreviated display is on and -1 when it is off; callers receive these
		// two numbers, not a boolean.
		if(isEllipise)
			ret = 3;
		return ret;
	}
	
	/**
	 * 获取是否显示滚动条
	 * @param appCtx
	 */
	public static boolean getDisplaySlider(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		boolean displaySlider = prefs.getBoolean("DisplaySlider", true);
		return displaySlider;
	}
	
	private static String picDownPre = "PicDownload";
	public static String getPicDownFolder(Context appCtx){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		String picDownPath = prefs.getString("ImageSaveFolder", picDownPre);
		return picDownPath;
	}
	
	/**
	 * @return true for wifi state, false for otherwise;
	 */
	public static boolean getWifiState (Context ctx)
	{
		boolean ret = false;
		WifiManager mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi counts as connected only when the radio is enabled and the current connection info
		// reports a non-null SSID; a disabled radio returns false without asking for connection
		// info.
		if(mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
			ret = false;
		else
		{
			WifiInfo wInfo = mWifiManager.getConnectionInfo();
	        String ssid = wInfo.getSSID();
	        ret = (ssid != null);
		}
		return ret;
		}
	
	public static boolean getDisplayThumbInList(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		// Each of the three image getters picks between a Wifi… key and a Gprs… key; the defaults
		// differ, e.g. with nothing saved the list thumbnail is true on both while middle-size and
		// original images default to true on Wi-Fi only.
		boolean isWifiConnected = getWifiState(appCtx);
		boolean displayThumb = false;
		if(isWifiConnected)
			displayThumb = prefs.getBoolean("WifiListThumbnail", true);
		else
			displayThumb = prefs.getBoolean("GprsListThumbnail", true);
		return displayThumb;
	}
	
	public static boolean getDisplayMiddleInDetail(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		boolean isWifiConnected = getWifiState(appCtx);
		boolean displayMiddle = false;
		if(isWifiConnected)
			displayMiddle = prefs.getBoolean("WifiDetailMiddle", true);
		else
			displayMiddle = prefs.getBoolean("GprsDetailMiddle", false);
		return displayMiddle;
	}
	
	public static boolean getDisplayOrigInView(Context appCtx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		boolean isWifiConnected = getWifiState(appCtx);
		boolean displayOrig = false;
		if(isWifiConnected)
			displayOrig = prefs.getBoolean("WifiViewPictureOrignal", true);
		else
			displayOrig = prefs.getBoolean("GprsViewPictureOrignal", false);
		return displayOrig;
	}
	
	/**  
     * 删除文件夹和文件夹里面的文件  
     * @param   folderPath   要删除的目录  
     */  
    public static void delFolder(String folderPath) {   
              try {   
                        // The contents go first because File.delete fails on a directory that
                        // still has entries; any exception is caught and printed, so a caller gets
                        // no sign of failure.
                        delAllFile(folderPath); //删除完里面所有内容   
                        String filePath = folderPath;   
                        filePath = filePath.toString();   
                        File myFilePath = new File(filePath);   
                        // The boolean result of delete is ignored, so a directory that couldn't be
                        // removed is left in place silently.
                        myFilePath.delete(); //删除空文件夹   
     	 } catch (Exception e) {   
             	   e.printStackTrace();    
       	} 
     }   
            

	     /**  
	     * 删除指定文件夹下所有文件  
	     * @param   path   文件夹完整绝对路径  
	    *@return true or false
	     */  
	    public static boolean delAllFile(String path) 
	    {   
	    	// Stays false for a missing path, a plain file or a directory holding only files; it
	    	// becomes true only once a subdirectory has been found and handed to delFolder.
	    	boolean flag = false;
	        File file = new File(path);   
	        if (!file.exists()) 
	        {   
	                return flag;   
	         }   
	     	if (!file.isDirectory()) 
	     	{   
	             return flag;   
	       	} 
	      	String[] tempList = file.list();   
	        File temp = null;   
	       	for (int i = 0; i < tempList.length; i++) 
	       	{   
	             // A path given with a trailing separator is not given a second one, so "dir/" and
	             // "dir" build the same child paths here.
	             if (path.endsWith(File.separator)) {   
	                  temp = new File(path + tempList[i]);   
	                                 } else {       
	                  temp = new File(path + File.separator + tempList[i]);   
	             }   
	           	if (temp.isFile()) {   
	               	 temp.delete();   
	             }   
	             if (temp.isDirectory()) {   
	               // Subdirectories are handled depth-first: their contents are cleared, then
	               // delFolder clears again and removes the now empty directory itself.
	               delAllFile(path+"/"+ tempList[i]);//先删除文件夹里面的文件   
	               delFolder(path+"/"+ tempList[i]);//再删除空文件夹   
	               flag = true;   
	              }   
	      }   
	    return flag;   
	  }  
		    /**
		     * 获取上次登录的用户名
		     * @param applicationContext
		     * @return 上次登录的用户名，未登录则返回""
		     */
		    public static String getLastLogin (Context applicationContext)
		    {
		    	SharedPreferences prefs = applicationContext.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		    	// Returns an empty string, not null, when no account has been stored.
		    	String last_login = prefs.getString(LAST_LOGIN, "");
				return last_login;
		    }
		    
		    /**
		     * 写入最近登录的帐号到
		     * @param applicationContext
		     */
		    public static void setLastLogin (Context applicationContext, String name)
		    {
		    	SharedPreferences prefer = applicationContext.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefer.edit();
				edit.putString(LAST_LOGIN, name);
				edit.commit();
		    }

			/**
		     * 获得最后一次提示的时间
		     * @param applicationContext
		     * return 毫秒级的unix时间戳
		     */
		    public static long getLastWarning (Context applicationContext)
		    {
		    	SharedPreferences prefs = applicationContext.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
		    	// Unlike the other timestamp getters this one defaults to 0, so "never warned"
		    	// reads as the oldest possible time instead of -1.
		    	long last_warning_cache = prefs.getLong(LAST_WARN, 0);
				return last_warning_cache;
		    }
		    
		    /**
		     * 记录最后一次提示的时间
		     */
		    public static void setLastWarning(Context applicationContext, long time)
		    {
		    	SharedPreferences prefer = applicationContext.getSharedPreferences(MICROBLOG_PREFERENCE, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefer.edit();
				edit.putLong(LAST_WARN, time);
				edit.commit();
		    }
		    
		    public static void setHighQDisplay(Context appCtx)
		    {
		    	SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(appCtx);
				SharedPreferences.Editor edit = prefer.edit();
				// The high and low presets write the same seven keys read by getDisplaySlider and
				// the three image getters; they differ in the slider and both list-thumbnail keys,
				// and both keep middle images on and original images off when not on Wi-Fi.
				edit.putBoolean("DisplaySlider", true);
				edit.putBoolean("WifiListThumbnail", true);
				edit.putBoolean("WifiDetailMiddle", true);
				edit.putBoolean("WifiViewPictureOrignal", true);
				edit.putBoolean("GprsListThumbnail", true);
				edit.putBoolean("GprsDetailMiddle", true);
				edit.putBoolean("GprsViewPictureOrignal", false);
				edit.commit();
		    }
		    
		    public static void setLowQDisplay(Context appCtx)
		    {
		    	SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(appCtx);
				SharedPreferences.Editor edit = prefer.edit();
				edit.putBoolean("DisplaySlider", false);
				edit.putBoolean("WifiListThumbnail", false);
				edit.putBoolean("WifiDetailMiddle", true);
				edit.putBoolean("WifiViewPictureOrignal", true);
				edit.putBoolean("GprsListThumbnail", false);
				edit.putBoolean("GprsDetailMiddle", true);
				edit.putBoolean("GprsViewPictureOrignal", false);
				edit.commit();
		    }
}
