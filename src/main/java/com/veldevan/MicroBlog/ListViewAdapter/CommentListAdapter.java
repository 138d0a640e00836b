/*
 * Adapts comments, held as one map per row, to the cmtslot layout on top of DataListAdapter's
 * binding, for comments received or sent. getView binds the row, shows the unread sign only in
 * MODE_IN, stores the row position as the Content tag and routes Picture, StatusFrame and Reply
 * clicks to onClick. onClick reads that tag back to find the row's map. It then opens the user
 * page or the commented status, or a reply page filled in from the local status table.
 */
package com.veldevan.MicroBlog.ListViewAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.ReplyPage;
import com.veldevan.MicroBlog.twitter.Comment;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentListAdapter extends DataListAdapter<Comment>
{
	/**
	 * Only MODE_IN asks the account whether a comment was shown; MODE_OUT rows always count as
	 * read.
	 */
	private int mMode;// 0 => Comment to me, 1 => Comment to others,
	public static final int MODE_IN = 0;
	public static final int MODE_OUT = 1;

	public static final String CMT_COMPOSER_PIC_URL = "cmt_composer_pic_url";
	public static final String CMT_COMPOSER_NAME = "cmt_composer_name";
	public static final String CMT_POST_DATE = "cmt_post_date";
	public static final String CMT_VERIFIED = "cmt_verified";
	public static final String CMT_BLOG_TEXT = "cmt_blog_text";
	public static final String CMT_TEXT = "cmt_text";

	// comment data source keys
	static final String[] hashKeys = { CMT_COMPOSER_PIC_URL, CMT_COMPOSER_NAME, CMT_POST_DATE, CMT_VERIFIED,
			CMT_BLOG_TEXT, CMT_TEXT };

	// comment views UI id
	static final int[] viewIds = { R.id.Picture, R.id.Composer, R.id.PostDate, R.id.VerifyIcon, R.id.ContentStatus,
			R.id.Content };

	/**
	 * resource, from and to are ignored in favour of the comment layout, keys and view ids;
	 * dataList keeps the Comment objects behind the maps.
	 */
	public CommentListAdapter(Context context, ArrayList<HashMap<String, ?>> data, int resource, String[] from,
			int[] to, List<Comment> dataList, int mode)
	{
		super(context, data, R.layout.cmtslot, hashKeys, viewIds, SLOT_BG);
		mMode = mode;
		mData = dataList;
	}

	/**
	 * 返回指定位置上的data map
	 */
	public HashMap<String, ?> getDataMap(int position)
	{
		// mDatas is null after clear, and then null is returned for any position.
		if (mDatas == null)
		{
			return null;
		}
		if (position < 0 || position >= mDatas.size())
		{
			return null;
		}
		return mDatas.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		HashMap<String, ?> curData = getDataMap(position);
		if (curData != null)
		{
			v = super.getView(position, convertView, parent);
			final long comment_id = (Long) curData.get("id");
			boolean beenRead = true;
			if (mMode == MODE_IN)
			{
				// No read mark is recorded here, so the sign depends only on what displayComment
				// returns.
				beenRead = DataHolder.account.displayComment(comment_id);
			}

			if (beenRead)
			{
				v.findViewById(R.id.ReadSign).setVisibility(View.INVISIBLE);
			}
			else
			{
				v.findViewById(R.id.ReadSign).setVisibility(View.VISIBLE);
			}

			v.findViewById(R.id.Picture).setOnClickListener(this);
			v.findViewById(R.id.StatusFrame).setOnClickListener(this);
			Button reply = (Button) v.findViewById(R.id.Reply);
			reply.setOnClickListener(this);
			reply.setTextColor(MyPreference.getNameColor(appCtx));
			// onClick finds the row through this position tag, so it is set on every bind of a row
			// that has data.
			v.findViewById(R.id.Content).setTag(position);
		}
		return v;
	}

	@Override
	public void onClick(View v)
	{
		int pos = 0;
		switch (v.getId())
		{
		case R.id.Reply:
			pos = (Integer) ((View) v.getParent()).findViewById(R.id.Content).getTag();
			HashMap<String, ?> cmt = getDataMap(pos);
			// status_id must be a Long naming the commented status; it is the key for the local
			// lookup below.
			long statusId = (Long) cmt.get("status_id");
			DbConnector dbReader = DbConnector.getConnector(appCtx);
			// Looks up the status locally by _id. Column 12 is taken as the author name and column
			// 2 as the text, and a positive column 1 marks a retweet.
			Cursor cursor = dbReader.queryStatus("_id = ?", new String[] { statusId + "" }, null, null, null);

			String statusAuthName = "";
			String blogText = "";
			boolean isRetweet = false;
			// With no matching row, the reply opens with an empty author and text and no retweet
			// flag.
			if (cursor.moveToFirst())
			{
				statusAuthName = cursor.getString(12);
				blogText = cursor.getString(2);
				if (cursor.getLong(1) > 0)
				{
					isRetweet = true;
				}
			}
			// Cursor and connector are closed before the reply page opens, whether or not a row
			// was found.
			cursor.close();
			dbReader.close();

			ReplyPage.InitialBeforeReply(actCtx,  statusId, (Long) cmt.get("id"), blogText, (String) cmt
					.get("cmt_text"), statusAuthName, (String) cmt.get("cmt_composer_name"), isRetweet);
			MobclickAgent.onEvent(actCtx, "CmtClick", "reply");
			break;
		case R.id.Picture:
			pos = (Integer) ((View) v.getParent()).findViewById(R.id.Content).getTag();
			// author_id is read as Integer, while id and status_id are Long.
			DataHolder.viewUserDetail(actCtx, (Integer) mDatas.get(pos).get("author_id"));
			MobclickAgent.onEvent(actCtx, "CmtClick", "picture");
			break;
		case R.id.StatusFrame:
			pos = (Integer) ((View) v.getParent()).findViewById(R.id.Content).getTag();
			DataHolder.viewBlogDetail(actCtx, (Long) mDatas.get(pos).get("status_id"));
			MobclickAgent.onEvent(actCtx, "CmtClick", "status");
			break;
		}
	}
}
