package com.veldevan.MicroBlog.ListViewAdapter;

import android.content.Context;

import com.veldevan.MicroBlog.twitter.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The status list shown with the fast-scroll thumb, which the list view turns on for it; rows and
 * clicks are those of BlogListAdapter.
 */
public class FastScrollBlogListAdapter extends BlogListAdapter
{

	public FastScrollBlogListAdapter(Context context, ArrayList<HashMap<String, ?>> data, int resource, String[] from,
			int[] to, List<Status> dataList, int mode)
	{
		// Every argument is passed through unchanged, so the rows and clicks are exactly those of
		// BlogListAdapter.
		super(context, data, resource, from, to, dataList, mode);
	}
}
