package com.veldevan.MicroBlog.ListViewAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.Database.UserTable;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.twitter.User;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid of users, three to a row. Each row map holds "user_line", an array of three user maps
 * (UserTable.setHashMapFromCursor) whose unused slots are null. A tap on a user opens the user's
 * page; in a group (mode 2 with a group id) a long press asks, then removes the user from the
 * group and tells the feedback handler, which reloads the group.
 */
public class UserListAdapter extends DataListAdapter<User> implements View.OnLongClickListener
{
	/**
	 * Only in this mode, and only with a group id above 0, do cells get the long press that
	 * removes a member.
	 */
	public static final int MODE_GROUP = 2;

	// the cells of a friends_line row, in the order of user_line
	static final int[] cellIds = { R.id.View01, R.id.View02, R.id.View03 };

	private int mMode;
	private long mGroupId;
	private Handler mFeedback;

	public UserListAdapter(Context context, ArrayList<HashMap<String, ?>> data, int resource, String[] from,
			int[] to, List<User> dataList, int mode, long groupId, Handler feedback)
	{
		// The cells are filled in getView, so nothing is bound by key.
		super(context, data, resource, new String[0], new int[0], NONE_BG);
		mMode = mode;
		mGroupId = groupId;
		mFeedback = feedback;
		// The user list is not passed to super; it is stored here.
		mData = dataList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		// The array must hold at least cellIds.length entries; slots for missing users are null.
		HashMap<String, ?>[] line = (HashMap<String, ?>[]) mDatas.get(position).get("user_line");
		for (int i = 0; i < cellIds.length; i++)
		{
			View cell = v.findViewById(cellIds[i]);
			HashMap<String, ?> user = line[i];
			// The cell is tagged with its user for the click listeners.
			cell.setTag(user);
			if (user == null)
			{
				// INVISIBLE rather than GONE keeps the cell's space, so the users of a short last
				// row stay in their own columns.
				cell.setVisibility(View.INVISIBLE);
				continue;
			}
			cell.setVisibility(View.VISIBLE);
			cell.setBackgroundResource(MyPreference.getSquareBackgroundResource(appCtx));
			cell.setOnClickListener(this);
			if (mMode == MODE_GROUP && mGroupId > 0)
			{
				cell.setOnLongClickListener(this);
			}
			TextView name = (TextView) cell.findViewById(R.id.PersonName);
			name.setText((String) user.get(UserTable.UserName));
			name.setTextColor(MyPreference.getNameColor(appCtx));
			// The adapter's binder loads the picture as it loads the composers' pictures.
			ImageView pic = (ImageView) cell.findViewById(R.id.PersonPic);
			try
			{
				// An address that does not parse shows the default photo instead.
				getViewBinder().setViewValue(pic, new URL((String) user.get(UserTable.UserImg)), null);
			}
			catch (MalformedURLException e)
			{
				pic.setImageResource(R.drawable.default_photo);
			}
		}
		return v;
	}

	@Override
	public void onClick(View v)
	{
		HashMap<?, ?> user = (HashMap<?, ?>) v.getTag();
		if (user != null)
		{
			// The id must be stored as an Integer; any other boxed type throws ClassCastException.
			DataHolder.viewUserDetail(actCtx, (Integer) user.get(UserTable.UserId));
		}
	}

	@Override
	public boolean onLongClick(View v)
	{
		final HashMap<?, ?> user = (HashMap<?, ?>) v.getTag();
		if (user == null)
		{
			// An empty cell does not consume the long press.
			return false;
		}
		new AlertDialog.Builder(actCtx).setTitle(R.string.del_mem_title)
				.setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The connection is opened for this one delete and closed straight after.
						UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
								DataHolder.account.getMyId());
						userDbHelper.deleteGroupMember(mGroupId, (Integer) user.get(UserTable.UserId));
						userDbHelper.close();
						if (mFeedback != null)
						{
							// Message 0 tells the owner to reload the group, which drops the
							// removed user from the grid.
							mFeedback.sendEmptyMessage(0);
						}
					}
				}).setNegativeButton(R.string.cancel_lbl, null).show();
		// Consuming the long press keeps a click from following it.
		return true;
	}
}
