/*
 * Holds one tab's name and the ordered emotion codes that belong to it.
 */
package com.veldevan.MicroBlog;

import java.util.ArrayList;

public class EmotionClass {
	String tabName;
	ArrayList<String> emotions;
	
	public EmotionClass(String name){
		tabName = name;
		emotions = new ArrayList<String>();
	}
	
	public void add(String emotion){
		emotions.add(emotion);
	}
	
	public ArrayList<String> getEmotions(){
		return emotions;
	}
}
