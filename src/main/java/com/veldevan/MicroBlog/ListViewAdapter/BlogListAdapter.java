/*
 * Adapts microblog statuses, held as one map per row, to the blogline layout for several
 * timelines, on top of DataListAdapter's binding. getView lets the base class bind the mapped
 * fields, then marks unread rows, folds or unfolds the text, routes Picture, Forward and Reply
 * clicks to onClick, and shows the retweet frame only for retweets. The row position is stored as
 * the tag of the Content view. onClick reads it back to find the row's map, and recycling reads it
 * to drop expanded positions that have left the screen. setLastClickedPos expands a row, which
 * takes effect the next time getView draws it.
 */
package com.veldevan.MicroBlog.ListViewAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.veldevan.MicroBlog.BlogTextSpan;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.EmotionTextView;
import com.veldevan.MicroBlog.ForwardPage;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.ReplyPage;
import com.veldevan.MicroBlog.twitter.Status;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BlogListAdapter extends DataListAdapter<Status>
{

	/**
	 * Chooses the unread check in getView: only MODE_FRIENDS and MODE_ATME consult the account,
	 * and every other mode treats rows as read.
	 */
	private int mMode;// 0 => Friend time line, 1 => My blog list, 2 => At me,
						// 3 => Fav, 4 => User Blog List
	public static final int MODE_FRIENDS = 0;
	public static final int MODE_MINE = 1;
	public static final int MODE_ATME = 2;
	public static final int MODE_FAVOURITE = 3;
	public static final int MODE_USERS = 4;

	public static final String BLOG_COMPOSER_PIC_URL = "blog_composer_pic_url";
	public static final String BLOG_COMPOSER_NAME = "blog_composer_name";
	public static final String BLOG_POST_DATE = "blog_post_date";
	public static final String BLOG_VERIFIED = "blog_verified";
	public static final String BLOG_TEXT = "blog_text";
	public static final String BLOG_RETWEET_TEXT = "blog_retweet_text";
	public static final String BLOG_THUMB_PIC = "blog_thumb_pic";
	public static final String BLOG_RETWEET_THUMB_PIC = "blog_retweet_thumb_pic";

	// blog data source keys
	static final String[] hashKeys = { BLOG_COMPOSER_PIC_URL, BLOG_COMPOSER_NAME, BLOG_POST_DATE, BLOG_VERIFIED,
			BLOG_TEXT, BLOG_RETWEET_TEXT, BLOG_THUMB_PIC, BLOG_RETWEET_THUMB_PIC };

	// blog views UI id
	static final int[] viewIds = { R.id.Picture, R.id.Composer, R.id.PostDate, R.id.VerifyIcon, R.id.Content,
			R.id.RetweetContent, R.id.Media, R.id.RetweetMedia };
	public static final int LONG_CLICK_ADD_FAVOUR = 0;
	public static final int LONG_CLICK_REMOVE_FAVOUR = 1;
	public static final int LONG_CLICK_VIEW_RETWEET = 2;
	public static final int LONG_CLICK_VIEW_IMG = 3;
	public static final int LONG_CLICK_REFRESH_IMG = 4;
	public static final int LONG_CLICK_DEL_STATUS = 5;
	
	/**
	 * Positions the user has expanded; these rows ignore the line limit. Entries are keyed by list
	 * position, so getView removes them when the row scrolls out of view.
	 */
	private HashSet<Integer> lastClickedPos = new HashSet<Integer>(); 

	/**
	 * The resource, from and to arguments are ignored. The layout, keys and view ids are fixed to
	 * the blog row ones with the slot background, and dataList keeps the Status objects alongside
	 * the maps in data.
	 */
	public BlogListAdapter(Context context, ArrayList<HashMap<String, ?>> data, int resource, String[] from, int[] to,
			List<Status> dataList, int mode)
	{
		super(context, data, R.layout.blogline, hashKeys, viewIds, SLOT_BG);
		mMode = mode;
		mData = dataList;
	}

	@Override
	public void clear()
	{
		super.clear();
		// Expanded positions refer to rows of the old data, so they are dropped with it.
		lastClickedPos.clear();
	}

	/**
	 * 返回指定位置上的data map
	 */
	public HashMap<String, ?> getDataMap(int position)
	{
		// mDatas is null after clear, so callers get null rather than an exception.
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
		if(convertView != null)
		{
			// A recycled row still carries, in its Content tag, the position it showed last.
			final int oriPos = (Integer)convertView.findViewById(R.id.Content).getTag();
			final ListView list = (ListView)parent;
			int firstPos = list.getFirstVisiblePosition();
			int lastPos = list.getLastVisiblePosition();
			// The old row counts as out of view when it lies above the first visible position, or
			// below the last one while the new position is inside the range. For example, with 10
			// to 20 visible, a view that showed 25 and is reused for 12 drops 25, so row 25 is
			// drawn folded again later.
			if(oriPos < firstPos || (position <= lastPos && oriPos > lastPos))
			{
				lastClickedPos.remove(oriPos);
			}
			
		}
		HashMap<String, ?> curData = getDataMap(position);
		// Base binding runs first, so the settings below override whatever it set on the same
		// views.
		View v = super.getView(position, convertView, parent);
		if (curData != null)
		{
			// The maps must carry id and retweet_id as Long values; these keys are not in hashKeys
			// and are read directly here and in onClick.
			final long blog_id = (Long) curData.get("id");
			boolean beenRead = true;
			if (mMode == MODE_FRIENDS)
			{
				beenRead = DataHolder.account.displayStatus(blog_id);
			}
			else if (mMode == MODE_ATME)
			{
				beenRead = DataHolder.account.displayMention(blog_id);
			}

			final int ellipRead = MyPreference.getEllipRead(appCtx);
			View unReadSign = v.findViewById(R.id.ReadSign);

			if (beenRead)
			{
				unReadSign.setVisibility(View.INVISIBLE);
			}
			else
			{
				// An unread row shows the sign on this draw and is then reported to the account
				// through readStatus.
				unReadSign.setVisibility(View.VISIBLE);
				DataHolder.account.readStatus(blog_id);
			}

			EmotionTextView content = (EmotionTextView) v.findViewById(R.id.Content);
			EmotionTextView retweetCnt = (EmotionTextView) v.findViewById(R.id.RetweetContent);
			// Text is cut to the preferred line count only when the row is read, the preference is
			// positive and the row is not expanded; otherwise -1 is passed.
			if (beenRead && ellipRead > 0 && !lastClickedPos.contains(position))
			{
				content.setMaxLine(ellipRead);
				retweetCnt.setMaxLine(ellipRead);
			}
			else
			{
				content.setMaxLine(-1);
				retweetCnt.setMaxLine(-1);
			}

			// All three buttons route to this adapter's onClick, which identifies the row through
			// the Content tag set below.
			v.findViewById(R.id.Picture).setOnClickListener(this);
			Button forward = (Button) v.findViewById(R.id.Forward);
			forward.setOnClickListener(this);
			forward.setTextColor(MyPreference.getNameColor(appCtx));
			Button reply = (Button) v.findViewById(R.id.Reply);
			reply.setOnClickListener(this);
			reply.setTextColor(MyPreference.getNameColor(appCtx));

			// 转发区域
			final View retFrame = v.findViewById(R.id.RetweetFrame);

			// A positive retweet_id marks a status that quotes another; zero or less hides the
			// frame and its space.
			if ((Long) curData.get("retweet_id") > 0)
			{
				// 展现转发区域
				retFrame.setVisibility(View.VISIBLE);
			}
			else
			{
				retFrame.setVisibility(View.GONE);
			}

			// 保存该View所在位置
			content.setTag(position);
		}
		return v;
	}

	/**
	 * Adds a position to the expanded set; repeated calls for the same position change nothing.
	 */
	public void setLastClickedPos(int lastClickedPos)
	{
		this.lastClickedPos.add(lastClickedPos);
	}

	@Override
	public void onClick(View v)
	{
		// Each clickable view must sit directly under the container that holds Content, since the
		// row is found through the clicked view's parent.
		View parentView = (View) v.getParent();
		int pos = (Integer) parentView.findViewById(R.id.Content).getTag();
		switch (v.getId())
		{
		case R.id.Picture:
			// author_id is stored as Integer, unlike id and retweet_id, which are Long.
			DataHolder.viewUserDetail(actCtx, (Integer) mDatas.get(pos).get("author_id"));
			MobclickAgent.onEvent(actCtx, "BlogClick", "picture");
			break;
		case R.id.Forward:
			String retweetText = "";
			HashMap<String, ?> data = mDatas.get(pos);
			long blog_id = (Long) data.get("id");
			long retweet_id = (Long) data.get("retweet_id");
			if (retweet_id > 0)
			{
				retweetText = ((BlogTextSpan) data.get("blog_retweet_text")).toString();
				// Keeps only the text after the first colon, so name:hello becomes hello; with no
				// colon, indexOf gives -1 and the whole text is kept.
				int atPos = retweetText.indexOf(":");
				retweetText = retweetText.substring(atPos + 1);
			}
			String text = ((BlogTextSpan) data.get("blog_text")).toString();
			String composerName = (String) data.get("blog_composer_name");
			ForwardPage.InitialBeforeForward(actCtx, blog_id, retweet_id, text, retweetText, composerName);
			MobclickAgent.onEvent(actCtx, "BlogClick", "fwd");
			break;
		case R.id.Reply:
			HashMap<String, ?> reply_data = mDatas.get(pos);

			boolean reply_ifRetweet = false;

			if ((Long) reply_data.get("retweet_id") > 0)
			{
				reply_ifRetweet = true;
			}
			String reply_text = ((BlogTextSpan) reply_data.get("blog_text")).toString();

			long reply_blog_id = (Long) reply_data.get("id");
			String reply_composerName = (String) reply_data.get("blog_composer_name");

			// A reply to a blog passes -1 as the comment id and empty comment fields, with the
			// retweet flag taken from retweet_id.
			ReplyPage.InitialBeforeReply(actCtx, reply_blog_id, -1L, reply_text, "", reply_composerName, "",
					reply_ifRetweet);
			MobclickAgent.onEvent(actCtx, "BlogClick", "reply");
			break;
		}
	}
}
