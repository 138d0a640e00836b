/*
 * Keeps a shared static registry that maps bracketed emotion codes to images and groups the codes
 * into tabs. init fills two maps, built-in codes to local drawable ids and extra codes read from
 * an optional companion package, then parses a tab XML and keeps only codes found in either map.
 * getTabs hands the tab list to the adapters, while isEmotion and getEmotionResource answer
 * lookups from the same maps, so they give results only after init has run.
 */
package com.veldevan.MicroBlog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EmotionDefine {
	/**
	 * Tabs in XML order; the same list object is returned to every caller and is cleared and
	 * refilled on each init.
	 */
	private static final ArrayList<EmotionClass> emoTabs = new ArrayList<EmotionClass>();
	private static final HashMap<String, Integer> emoList = new HashMap<String, Integer>();
	/**
	 * Codes from the companion package, each mapped to the number that names its drawable there
	 * rather than to a local resource id.
	 */
	private static final HashMap<String, Integer> emoExtraList = new HashMap<String, Integer>();
	private static boolean init = false;
	private static final String webUrl = "http://www.emotion-pack.example/microblog/faces/download.html";
	
	public static String getWeburl(){ return webUrl; }
	
	public static ArrayList<EmotionClass> getTabs(Context appCtx){
		// While the flag is false, this runs a forced init before returning.
		if(!init) init(appCtx, true);
		return emoTabs;
	}
	
	public static void init(Context appCtx, boolean force){
		// Both maps are cleared first so that codes gone from the companion package don't linger
		// after a rebuild.
		if(!init || force){
			emoList.clear();
			emoExtraList.clear();
			Log.d("record", "emotion initialed");
			emoList.put("[爱你]", R.drawable.emo01);
			emoList.put("[冰棍]", R.drawable.emo02);
			emoList.put("[蛋糕]", R.drawable.emo03);
			emoList.put("[风扇]", R.drawable.emo04);
			emoList.put("[干杯]", R.drawable.emo05);
			emoList.put("[哈哈]", R.drawable.emo06);
			emoList.put("[汗]", R.drawable.emo07);
			emoList.put("[呵呵]", R.drawable.emo08);
			emoList.put("[哼]", R.drawable.emo09);
			emoList.put("[红牌]", R.drawable.emo10);
			emoList.put("[花]", R.drawable.emo11);
			emoList.put("[黄牌]", R.drawable.emo12);
			emoList.put("[困]", R.drawable.emo13);
			emoList.put("[蜡烛]", R.drawable.emo14);
			emoList.put("[泪]", R.drawable.emo15);
			emoList.put("[怒]", R.drawable.emo16);
			emoList.put("[伤心]", R.drawable.emo17);
			emoList.put("[哨子]", R.drawable.emo18);
			emoList.put("[衰]", R.drawable.emo19);
			emoList.put("[太阳]", R.drawable.emo20);
			emoList.put("[西瓜]", R.drawable.emo21);
			emoList.put("[嘻嘻]", R.drawable.emo22);
			emoList.put("[下雨]", R.drawable.emo23);
			emoList.put("[心]", R.drawable.emo24);
			emoList.put("[月亮]", R.drawable.emo25);
			emoList.put("[晕]", R.drawable.emo26);
			emoList.put("[猪头]", R.drawable.emo27);
			emoList.put("[抓狂]", R.drawable.emo28);
			emoList.put("[足球]", R.drawable.emo29);
			emoList.put("[唱歌]", R.drawable.emo30);
			emoList.put("[电视机]", R.drawable.emo31);
			emoList.put("[电影]", R.drawable.emo32);
			emoList.put("[房子]", R.drawable.emo33);
			emoList.put("[话筒]", R.drawable.emo34);
			emoList.put("[咖啡]", R.drawable.emo35);
			emoList.put("[礼花]", R.drawable.emo36);
			emoList.put("[帽子]", R.drawable.emo37);
			emoList.put("[闪电]", R.drawable.emo38);
			emoList.put("[微风]", R.drawable.emo39);
			emoList.put("[鲜花]", R.drawable.emo40);
			emoList.put("[星]", R.drawable.emo41);
			// 以下为汉字繁体
			emoList.put("[愛你]", R.drawable.emo01);
			emoList.put("[風扇]", R.drawable.emo04);
			emoList.put("[乾杯]", R.drawable.emo05);
			emoList.put("[紅牌]", R.drawable.emo10);
			emoList.put("[黃牌]", R.drawable.emo12);
			emoList.put("[蠟燭]", R.drawable.emo14);
			emoList.put("[淚]", R.drawable.emo15);
			emoList.put("[傷心]", R.drawable.emo17);
			emoList.put("[太陽]", R.drawable.emo20);
			emoList.put("[暈]", R.drawable.emo26);
			emoList.put("[豬頭]", R.drawable.emo27);
			emoList.put("[電視機]", R.drawable.emo31);
			emoList.put("[電影]", R.drawable.emo32);
			emoList.put("[話筒]", R.drawable.emo34);
			emoList.put("[禮花]", R.drawable.emo36);
			emoList.put("[閃電]", R.drawable.emo38);
			emoList.put("[微風]", R.drawable.emo39);
			emoList.put("[鮮花]", R.drawable.emo40);
			
			Context emoApp = null;
			XmlResourceParser parser = null;
			
			try{
				// The companion package is optional; when it is absent the exception is swallowed,
				// emoApp stays null, and only the built-in codes and the bundled tab file are
				// used.
				emoApp = appCtx.createPackageContext("com.veldevan.MicroBlog.Emotion", Context.CONTEXT_IGNORE_SECURITY);
			}catch (PackageManager.NameNotFoundException e) {
				
			}catch(NullPointerException e){
				
			}
			if(emoApp!=null){
				int id = emoApp.getResources().getIdentifier("emotion_list", "xml", emoApp.getPackageName());
				// getIdentifier returns 0 when the resource is missing, so parser stays null and
				// the loop is skipped.
				if(id != 0) parser = emoApp.getResources().getXml(id);
				try{
					if(parser!=null){
						while (parser.next()!= XmlPullParser.END_DOCUMENT) {
		                    switch (parser.getEventType()) {
		                        case XmlPullParser.START_TAG:
		                            if(parser.getName().trim().equals("emotion")){
		                            	// Attributes are read by position: the first is the code
		                            	// and the second an integer with a default of 0. An entry
		                            	// with code [x] and 7 is kept, while one lacking brackets
		                            	// or with 0 or less is dropped.
		                            	String ref = parser.getAttributeValue(0);
		                            	int img = parser.getAttributeIntValue(1, 0);
		                            	if(ref.startsWith("[") && ref.endsWith("]") && img > 0){
		                            		emoExtraList.put(ref, img);
		                            	}
		                            }
		                            break;
		                    }
						}
					}
				}catch (XmlPullParserException e) {
					e.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				}
				if(parser!=null) parser.close();
			}
			
			// Tabs are parsed only after both maps are filled because isEmotion below checks each
			// code against them.
			emoTabs.clear();
			parser = null;
			if(emoApp != null){
				int id = emoApp.getResources().getIdentifier("emo_tabs", "xml", emoApp.getPackageName());
				if(id != 0) parser = emoApp.getResources().getXml(id);
			}
			// Falls back to the bundled tab layout when the companion package has none.
			if(parser==null) parser = appCtx.getResources().getXml(R.xml.emo_tabs);

			EmotionClass emoTab = null;
			try{
				while (parser.next()!= XmlPullParser.END_DOCUMENT) {
					switch (parser.getEventType()) {
					case XmlPullParser.START_TAG:
						if(parser.getName().trim().equals("Tab")){
							String emoTabName = parser.getAttributeValue(0);
							// A Tab start opens a new tab named by its first attribute; the
							// Emotion elements that follow are added to it until the matching end
							// tag.
							emoTab = new EmotionClass(emoTabName);
						}else if(parser.getName().trim().equals("Emotion")){
							String emoText = parser.getAttributeValue(0);
							if(emoTab!=null && isEmotion(emoText)){
								emoTab.add(emoText);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						// Only a closed tab is appended, so a tab cut short by a parse error is
						// dropped.
						if(parser.getName().trim().equals("Tab") && emoTab!=null){
							emoTabs.add(emoTab);
						}
						break;
					}
				}
			}catch(XmlPullParserException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
			parser.close();
		}
		
		
	}
	
	public static boolean isEmotion(String emo){
		return (emoList.containsKey(emo) || emoExtraList.containsKey(emo));
	}
	
	public static Bitmap getEmotionResource(Context appCtx, String emoStr){
		Bitmap emo = null;
		// Built-in codes take precedence: a code present in both maps decodes the local drawable.
		if(emoList.containsKey(emoStr)){
			int emoResId = emoList.get(emoStr).intValue();
			emo = BitmapFactory.decodeResource(appCtx.getResources(), emoResId);
		}else if(emoExtraList.containsKey(emoStr)){
			int emoResId = emoExtraList.get(emoStr).intValue();
			Context emoApp = null;
			try {
				emoApp = appCtx.createPackageContext("com.veldevan.MicroBlog.Emotion", Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				
			}catch(NullPointerException e){
				
			}
			if(emoApp!=null){
				// The stored number becomes a drawable name in the companion package, so 7 gives
				// emo7; the package is opened again on each call.
				int resId = emoApp.getResources().getIdentifier("emo"+emoResId, "drawable", "com.veldevan.MicroBlog.Emotion");
				emo = BitmapFactory.decodeResource(emoApp.getResources(), resId);
			}
		}
		return emo;
	}
	
	/**
	 * Counts the keys of both maps, so each alternate spelling counts as a code of its own.
	 */
	public static int getCount(){ return emoList.size()+emoExtraList.size(); }
	
}
