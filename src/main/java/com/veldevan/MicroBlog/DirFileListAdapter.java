/*
 * Extends SimpleAdapter to bind each row's fileName text, then sets the name color and icon from
 * the row's fileType. Type 0 is a gray placeholder with a blank icon, type 1 a directory, and any
 * other value a file.
 */
package com.veldevan.MicroBlog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DirFileListAdapter extends SimpleAdapter
{
	ArrayList<HashMap<String, Object>> list_data;
	public DirFileListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		// The cast requires the caller to pass an ArrayList of HashMap; any other list type fails
		// here with a ClassCastException.
		list_data=(ArrayList<HashMap<String, Object>>)data;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View ret=super.getView(position, convertView, parent);
		
		// Every row map must hold an Integer under fileType, or unboxing fails here.
		int fileType=(Integer)list_data.get(position).get("fileType");
		
		TextView filename=(TextView)ret.findViewById(R.id.FileName);
		ImageView fileicon=(ImageView)ret.findViewById(R.id.FileIcon);
		
		// Each branch sets both color and icon because convertView may be a recycled row still
		// styled for another type.
		if(fileType==0)
		{
			filename.setTextColor(Color.GRAY);
			fileicon.setImageResource(R.color.VoidColor);
		}
		else if(fileType==1)
		{
			filename.setTextColor(Color.WHITE);
			fileicon.setImageResource(R.drawable.dir_icon);
		}
		else
		{
			filename.setTextColor(Color.WHITE);
			fileicon.setImageResource(R.drawable.default_pic);
		}
		
		return ret;
	}
}
