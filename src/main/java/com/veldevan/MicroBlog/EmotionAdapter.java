/*
 * Feeds the emotion codes of one tab into a list or grid, each cell showing the code text beside
 * its icon.
 */
package com.veldevan.MicroBlog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EmotionAdapter extends BaseAdapter{
	
	Context actCtx;
	ArrayList<String> emoStrList;
	
	EmotionAdapter(Context ctx, EmotionClass emo){
		actCtx=ctx;
		// Keeps the tab's own list, not a copy, so later adds to that tab appear here.
		emoStrList= emo.getEmotions();
	}

	@Override
	public int getCount() {
		return emoStrList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions yield an empty string instead of throwing.
		if(position<emoStrList.size())
			return emoStrList.get(position);
		else return "";
	}

	@Override
	public long getItemId(int position) {
		return (long)position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout view;
		// New cells inflate emotion_item into a fresh RelativeLayout; recycled cells are reused as
		// they are, with only their text and icon replaced.
		if(convertView==null){
			view = new RelativeLayout(actCtx.getApplicationContext());
			View.inflate(actCtx.getApplicationContext(), R.layout.emotion_item, view);
		}else{
			view = (RelativeLayout)convertView;
		}
		
		TextView emo = (TextView) view.findViewById(R.id.EmoStr);
		emo.setText(emoStrList.get(position));
		
		ImageView emoIcon = (ImageView)view.findViewById(R.id.EmoIcon);
		// The bitmap is null when the code is in neither map or the extra package can't be opened,
		// which leaves the icon empty.
		emoIcon.setImageBitmap(EmotionDefine.getEmotionResource(actCtx.getApplicationContext(), emoStrList.get(position)));
		
		return view;
	}

}
