package com.veldevan.MicroBlog.ListViewAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.twitter.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Status rows for a reader who is not signed in (the public timeline). The rows are those of
 * BlogListAdapter, but forward and reply are hidden and taps do nothing, since every action needs
 * a signed-in account.
 */
public class UnloginBlogListAdapter extends BlogListAdapter
{

	public UnloginBlogListAdapter(Context context, ArrayList<HashMap<String, ?>> data, int resource, String[] from,
			int[] to, List<Status> dataList, int mode)
	{
		super(context, data, resource, from, to, dataList, mode);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		// This runs on every call, since a recycled row may come back from the parent with these
		// buttons shown.
		v.findViewById(R.id.Forward).setVisibility(View.GONE);
		v.findViewById(R.id.Reply).setVisibility(View.GONE);
		return v;
	}

	/**
	 * Left empty, so a tap that BlogListAdapter would handle does nothing here.
	 */
	@Override
	public void onClick(View v)
	{
	}
}
