/*
 * Colors each file row's name and sets its icon from the integer stored under "fileType" in that
 * row's map: 0 gives gray text and a blank color icon, 1 gives white text and a directory icon,
 * and any other value gives white text and a default picture.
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

class FileListAdapter extends SimpleAdapter {

	ArrayList<HashMap<String,Object>> list_data;
	
	public FileListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		// The cast means the caller must pass an ArrayList of HashMaps, or construction throws
		// ClassCastException.
		list_data = (ArrayList<HashMap<String,Object>>)data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = super.getView(position, convertView, parent);
		// Unboxing throws NullPointerException if a row has no "fileType" entry.
		int fileType = (Integer) list_data.get(position).get("fileType");
		TextView filename = (TextView) ret.findViewById(R.id.FileName);
		ImageView fileicon = (ImageView) ret.findViewById(R.id.FileIcon);
		
		if (fileType == 0) {
			filename.setTextColor(Color.GRAY);
			fileicon.setImageResource(R.color.VoidColor);
		} else if (fileType == 1) {
			filename.setTextColor(Color.WHITE);
			fileicon.setImageResource(R.drawable.dir_icon);
		} else {
			filename.setTextColor(Color.WHITE);
			fileicon.setImageResource(R.drawable.default_pic);
		}
		return ret;
	}	

}
