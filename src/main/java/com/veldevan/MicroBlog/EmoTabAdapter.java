/*
 * Supplies one button per emotion tab, taking the tab list from EmotionDefine.getTabs and
 * highlighting the tab whose index is stored in chosen. Callers move the highlight with setChosen,
 * but the change only shows once the views are drawn again.
 */
package com.veldevan.MicroBlog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

public class EmoTabAdapter extends BaseAdapter {
	
	Context appCtx;
	ArrayList<EmotionClass> data;
	/**
	 * Index of the highlighted tab; starts at the first tab.
	 */
	int chosen=0;
	
	public EmoTabAdapter(Context ctx){
		appCtx = ctx.getApplicationContext();
		data = EmotionDefine.getTabs(appCtx);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null, which getView guards against.
		if(position<data.size()){
			return data.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void setChosen(int p){
		chosen = p;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button v;
		if(convertView!=null){
			v = (Button)convertView;
		}else{
			v = new Button(appCtx);
			v.setTextSize(18.0f);
			
			// Buttons are clickable by default; turning that off leaves touches to the containing
			// list so its item clicks fire.
			v.setClickable(false);
		}
		
		v.setTag(Integer.valueOf(position));
		// The selected tab gets the drawable background and the others a fully transparent colour,
		// which also clears a highlight left on a recycled button.
		if(chosen==position)
			v.setBackgroundResource(R.drawable.blog_btn_bg);
		else
			v.setBackgroundColor(Color.argb(0, 0, 0, 0));
		
		EmotionClass emo = (EmotionClass)getItem(position);
		if(emo!=null){
			v.setText(emo.tabName);
			v.setTextColor(Color.WHITE);
			v.setPadding(20, 10, 20, 10);
		}
		
		return v;
	}
	
	public int getChosen(){ return chosen; }
	
}
