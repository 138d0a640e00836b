/*
 * Shows one user's profile tab: initUI reads that user's stored row and newest status from the
 * local database, reads the signed-in account's relationship to the user, and fills the layout's
 * views and buttons. Refreshes and follow changes go through DataHolder.account, which is given
 * freshingFriendShipHandler to report back to; that handler shows toasts and calls initUI again so
 * the tab is rebuilt from stored data. Around each load the owner handler gets message what 3,
 * with arg1 1 to lock and arg1 0 to unlock. userId also marks whether the tab is live: once it is
 * zero after onDestroy, replies are dropped and loads stop. Taps start composing, messaging,
 * following, unfollowing, or adding the user to a local group.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.BlogTextSpan;
import com.veldevan.MicroBlog.CrTwitterPage;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.EmotionTextView;
import com.veldevan.MicroBlog.ImageLoader.ListImageLoader;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.SendMsgPage;
import com.veldevan.MicroBlog.service.SingleAccount;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;

public class InfoDisplay extends ContentDisplay
{
	/**
	 * Relationship codes held in friendShip. initUI stores the result of queryFriendShip as it is,
	 * but only UNKNOWN, NONE and FOLLOWING change the labels there and the Follow action in
	 * onClick. FIRST_LOAD means no build has yet read a relationship.
	 */
	public static final int NONE = -1;
	public static final int UNKNOWN = 0;
	public static final int FOLLOWING = 1;
	public static final int FOLLOWER = 2;
	public static final int BOTH = 3;
	public static final int FIRST_LOAD = -2;
	
	/**
	 * Codes used as Message.what for replies to freshingFriendShipHandler. USER_INFO marks a
	 * profile fetch, and ADD_FRIEND and DEL_FRIEND mark the follow calls; each code selects which
	 * toast the handler shows.
	 */
	protected static final int FRIEND_SHIP = 1;
	protected static final int USER_INFO = 2;
	protected static final int ADD_FRIEND = 3;
	protected static final int DEL_FRIEND = 4;	
	/**
	 * Each complete initUI pass overwrites this. Because it starts at FIRST_LOAD, the first pass
	 * can tell that it has never resolved a relationship, and if it finds UNKNOWN it starts a
	 * single fetch.
	 */
	int friendShip = FIRST_LOAD;
	
	int userId;
	private String userName;
	ListImageLoader imgLoader;
	
	public InfoDisplay(Context ctx, ViewGroup root, Handler handler, int user)
	{
		super(ctx, root ,handler);
		userId = user;
		imgLoader = new ListImageLoader();
		this.setLayoutResource(R.layout.userinfotab);
		
		// The handler accepts only messages whose arg1 equals the current non-zero userId, so
		// replies for a user shown earlier, or replies arriving after onDestroy, are dropped. A
		// non-null obj is read as the failure's Exception; a null obj means success.
		freshingFriendShipHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				if (userId != 0 && msg.arg1 == userId) 
				{
					if (msg.obj != null) 
					{					
						Exception e = (Exception)msg.obj;
						if (msg.what == ADD_FRIEND)
						{
							Toast.makeText(mCtx, R.string.follow_fail, Toast.LENGTH_SHORT).show();
						}
						else if (msg.what == DEL_FRIEND)
						{
							Toast.makeText(mCtx, R.string.cancel_follow_fail, Toast.LENGTH_SHORT).show();
						}
						else
						{
							// A failed user fetch re-enables the button that initUI disabled
							// during the first load; failed follow calls toast here and are
							// rebuilt below.
							Button btn = (Button) InfoDisplay.this.findViewById(R.id.Follow);
							if (btn != null)
								btn.setEnabled(true);
						}
						handleError(e);
						// A failed follow or unfollow rebuilds the tab from the unchanged stored
						// row, which gives the button back its label and enables it for a retry.
						if (msg.what != USER_INFO && rootView != null)
							initUI();
					}
					else if (userId != 0 && rootView != null)
					{
						if (msg.what == ADD_FRIEND)
						{
							Toast.makeText(mCtx, R.string.follow_success, Toast.LENGTH_SHORT).show();
						}
						else if (msg.what == DEL_FRIEND)
						{
							Toast.makeText(mCtx, R.string.cancel_follow_success, Toast.LENGTH_SHORT).show();
						}
						// Every successful reply rebuilds the tab, including USER_INFO, whose
						// rebuild reads the refreshed row and relationship from the databases.
						initUI();
					}
				}
			}

		};
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// With userId at zero, the handler ignores pending replies, fetchData does nothing, and
		// initUI only sends its unlock message.
		userId = 0;
	}

	public void changeRootView(Context ctx, ViewGroup root, Handler handler, int userId)
	{
		// friendShip keeps the previous user's value. The automatic fetch in initUI needs
		// FIRST_LOAD, so it runs for the new user only if no earlier build has set friendShip.
		super.changeRootView(ctx, root, handler);
		this.userId = userId;
	}


	/**
	 * @note fetching failure will trigger loading lock disabled;
	 */
	public void handleError(Exception e)
	{
		// The exception is not inspected. The only effect is the unlock message, what 3 with arg1
		// 0, sent to the owner handler.
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = 3;
			msg.arg1 = 0;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * @note fetching will trigger loading lock enabled;
	 */
	public void fetchData(boolean force)
	{
		// A zero userId skips both the lock and the fetch.
		if (userId != 0)
		{
			// lock loading
			if (mHandler != null)
			{
				Message msg = new Message();
				msg.what = 3;
				msg.arg1 = 1;
				mHandler.sendMessage(msg);
			}
	
			// fetch user info
			if (DataHolder.account != null)
			{
				// force is passed straight through to freshUser. USER_INFO is the reply code, so
				// in the handler a failure only re-enables Follow and unlocks, while a success
				// rebuilds through initUI.
				DataHolder.account.freshUser(mCtx.getApplicationContext(), userId, freshingFriendShipHandler, USER_INFO, force);
			}
		}
	}

	@Override
	protected void initUI()
	{
		// The unlock is sent first, whenever mHandler is set, even when no row is found or userId
		// is zero, so a lock sent by fetchData is released once the tab is rebuilt.
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = 3;
			msg.arg1 = 0;
			mHandler.sendMessage(msg);
		}
		
		if (userId != 0)
		{
			// set background
			findViewById(R.id.UserInfoFrame).setBackgroundResource(MyPreference.getSquareBackgroundResource(mCtx.getApplicationContext()));
			
			// find sub view component
			TextView nickName = (TextView) findViewById(R.id.NickName);
			TextView city = (TextView) findViewById(R.id.City);
			TextView intro = (TextView) findViewById(R.id.Introduce);
			TextView follow = (TextView) findViewById(R.id.Follower);
			TextView fance = (TextView) findViewById(R.id.Fance);
			TextView blog = (TextView) findViewById(R.id.MicroBlog);
			final ImageView picture = (ImageView) findViewById(R.id.Picture);
			Button btn = (Button) findViewById(R.id.Follow);
			EmotionTextView statusView = (EmotionTextView) findViewById(R.id.LatestStatus);
			ImageView sex = (ImageView) findViewById(R.id.Sex);
			Button atHim = (Button) findViewById(R.id.AtUser);
			Button sendMsg = (Button) findViewById(R.id.SendMsg);
			TextView friendship = (TextView) findViewById(R.id.FriendShip);
			
			// set content
			DbConnector dbReader = DbConnector.getConnector(mCtx.getApplicationContext());
			// The column indexes read below follow the order queryUser returns: 3 name, 1 city, 8
			// intro, 4, 5 and 7 counts, 2 sex flag, 9 verified, and 6 avatar URL.
			Cursor cursor = dbReader.queryUser("_id = ?", new String[]{userId + ""}, null, null, null);
			
			String imgUrl;
			// With no stored row nothing is filled and friendShip stays as it was, so no fetch is
			// started from this path.
			if (!cursor.moveToFirst())
			{	
				cursor.close();
				dbReader.close();
				return;
			}
			else
			{
				userName = cursor.getString(3);
				nickName.setText(userName);
				nickName.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
				city.setText(cursor.getString(1));
				city.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
				intro.setText(cursor.getString(8));
				intro.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
				// Each count sits under its label on a second line; for example, a count of 12
				// shows the follow_prefix text, a line break, then 12.
				follow.setText(mCtx.getString(R.string.follow_prefix) + '\n' + cursor.getInt(4));
				follow.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
				fance.setText(mCtx.getString(R.string.fance_prefix) + '\n' + cursor.getInt(5));
				fance.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
				blog.setText(mCtx.getString(R.string.twitter_prefix) + '\n' + cursor.getInt(7));
				blog.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
				// A flag of 1 picks the male icon and at_him text, 2 picks the female icon and
				// at_her, and any other value gets a transparent image and a neutral label.
				int sexFlag = cursor.getInt(2);
				if (sexFlag == 1)
				{
					sex.setImageResource(R.drawable.m_icon);
					atHim.setText(mCtx.getString(R.string.at_him));
				}
				else if (sexFlag == 2)
				{
					sex.setImageResource(R.drawable.f_icon);
					atHim.setText(mCtx.getString(R.string.at_her));
				}
				else
				{
					sex.setImageResource(R.color.VoidColor);
					atHim.setText("@TA");
				}
				atHim.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
				
				// A positive value shows the verification badge. Otherwise the background is set
				// fully transparent, which clears a badge left by an earlier build.
				if (cursor.getInt(9) > 0)
				{
					findViewById(R.id.VerifyIcon).setBackgroundResource(R.drawable.v_icon);
				}
				else
				{
					findViewById(R.id.VerifyIcon).setBackgroundColor(Color.argb(0, 0, 0, 0));
				}
				// Ordering by "_id DESC" with limit "1" takes this author's stored status with the
				// largest id. If there is none, the view gets empty text, which clears any earlier
				// status.
				Cursor tempStatus = dbReader.queryStatus("author_id = ?", new String[]{userId + ""}, null, null, "_id DESC", "1");
				if (tempStatus.moveToFirst())
				{
					statusView.setText(new BlogTextSpan(tempStatus.getString(2)));
				}
				else
				{
					statusView.setText(new BlogTextSpan(""));
				}
				tempStatus.close();
				
				atHim.setOnClickListener(this);
				sendMsg.setOnClickListener(this);
				sendMsg.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
				
				// This snapshot is taken before friendShip is recomputed, so the end of the method
				// can tell a first build from later ones.
				int oriFriendShip = friendShip;
				imgUrl = cursor.getString(6);
				cursor.close();
				dbReader.close();
				
				// set friendship
				if (DataHolder.account == null || DataHolder.account.getMyProfile() == null)
				{
					friendShip = UNKNOWN;
				}
				else
				{
					// Only the id of this SingleAccount is used, to open the signed-in account's
					// own database.
					SingleAccount sinAcc = new SingleAccount(DataHolder.account.getMyProfile(), "", "", "", "");
					UserDbConnector userReader = UserDbConnector.getUserConnector(mCtx, sinAcc.id);
					friendShip = userReader.queryFriendShip(0, userId);
					userReader.close();
				}
				
				friendship.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
				btn.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
				btn.setOnClickListener(this);
				final Button setGroup = (Button) findViewById(R.id.SetGroup);
				setGroup.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
				
				// FOLLOWER, BOTH and any other value match no branch, so the relationship label,
				// button text and group button stay as the layout or an earlier build set them.
				if (friendShip == UNKNOWN)
				{
					friendship.setText("");
					btn.setText(mCtx.getString(R.string.get_friendship));
					setGroup.setVisibility(View.GONE);
				}
				else if (friendShip == NONE)
				{
					friendship.setText(mCtx.getString(R.string.non_follow_lbl));
					btn.setText(mCtx.getString(R.string.follow_lbl));
					setGroup.setVisibility(View.GONE);
				}
				else if (friendShip == FOLLOWING)
				{
					friendship.setText(mCtx.getString(R.string.followed_lbl));
					setGroup.setVisibility(View.VISIBLE);
					setGroup.setOnClickListener(this);
					btn.setText(mCtx.getString(R.string.unfollow_lbl));
				}		
				
				// The tag records which URL this view expects. The callback below applies a late
				// download only if the view has not since been given another URL.
				picture.setTag(imgUrl);
				Drawable bitmap = imgLoader.loadDrawable(mCtx,imgUrl, new ListImageLoader.ImageCallback() 
				{
			        public void imageLoaded(Drawable imageDrawable, String imageUrl) 
			        {
			                if (imageUrl.equals(picture.getTag())) 
			                {
			                	picture.setImageDrawable(imageDrawable);	   
			                }
			        }
			    }, ListImageLoader.DOWNLOAD);
				// A null result means the image is not available yet, so the default photo is
				// shown until the callback supplies one.
				if (bitmap == null)
				{
					picture.setImageResource(R.drawable.default_photo);
				}
				else
				{
					picture.setImageDrawable(bitmap);
				}

				// Only the first build that finds no known relationship starts a fetch, and the
				// button stays disabled until the handler rebuilds the tab or re-enables it.
				// Because each successful fetch calls initUI again, later UNKNOWN results must not
				// refetch; a Follow tap starts the fetch instead.
				if (oriFriendShip == FIRST_LOAD && friendShip == UNKNOWN)
				{
					this.fetchData(false);
					btn.setEnabled(false);
				}
				else
				{
					btn.setEnabled(true);
				}
			}
		}			
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// operation part
			case R.id.AtUser:
				{
					// For example, userName x gives the draft "@x:" on the compose page.
					String defaultStr = "@" + userName + ":";
					Intent compose = new Intent(mCtx.getApplicationContext(), CrTwitterPage.class);
					compose.putExtra("default", defaultStr);
					MobclickAgent.onEvent(mCtx, "InfoClick", "at user");
					mCtx.startActivity(compose);
				}				
				break;
			case R.id.Follow:
				// UNKNOWN retries the profile fetch instead of following; for FOLLOWER, BOTH or
				// FIRST_LOAD a tap does nothing.
				if (friendShip == UNKNOWN)
				{
					this.fetchData(false);
				}
				else if (friendShip == NONE)
				{
					((Button) v).setText(mCtx.getString(R.string.under_operation));
					// The button stays disabled until the handler rebuilds the tab, on success or
					// failure.
					v.setEnabled(false);
					// DataHolder.account must be non-null here. ADD_FRIEND is the code handed over
					// for the reply, and it selects the follow toasts in the handler.
					DataHolder.account.addFriend(mCtx.getApplicationContext(), userId, freshingFriendShipHandler, ADD_FRIEND);
				}
				else if (friendShip == FOLLOWING)
				{
					((Button) v).setText(mCtx.getString(R.string.under_operation));
					v.setEnabled(false);
					// This follows the same flow as following, with DEL_FRIEND selecting the
					// unfollow toasts.
					DataHolder.account.deleteFriend(mCtx.getApplicationContext(), userId, freshingFriendShipHandler, DEL_FRIEND);
				}
				break;
			case R.id.SendMsg:			
				SendMsgPage.initialBeforeSendMsg(mCtx, userName);
				MobclickAgent.onEvent(mCtx, "InfoClick", "send  msg");
				break;
			case R.id.SetGroup:		
				if (DataHolder.account != null)
				{
					// get all group ids and names
					UserDbConnector userDbHelper = UserDbConnector.getUserConnector(mCtx.getApplicationContext(), DataHolder.account.getMyId());
					// The map goes from group name to id in the signed-in account's database. A
					// HashMap keeps no set order, so the names are listed in no particular order.
					final HashMap<String, Long> groupMap = userDbHelper.getAllGroups();
					userDbHelper.close();
					
					// get array of groups
					final String[] groups = new String[groupMap.size()];
					// groups and groupMap are final so the item listener can map a chosen position
					// back to its id; for example, which 0 reads groups[0] and looks up its id.
					groupMap.keySet().toArray(groups);
					
					// set up selection dialog
			 		new AlertDialog.Builder(mCtx)
			 		.setTitle(R.string.choose_group)
			 		.setPositiveButton(R.string.create_new_group, new DialogInterface.OnClickListener()
			 		{
						public void onClick(DialogInterface dialog, int which)
						{	
	                		// This field is the only content of the naming dialog, attached by
	                		// setView below.
	                		final EditText gname = new EditText(mCtx.getApplicationContext());
							AlertDialog.Builder crdialog = new AlertDialog.Builder(mCtx).
	                		setTitle(R.string.enter_group_name).
	                		setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener() 
	                		{
				 		    	public void onClick(DialogInterface dialog, int which)
				 		    	{
				 		    		String GroupName = gname.getText().toString();
		                    		// An empty name, or an account that signed out while the
		                    		// dialog was open, gets the invalid-name toast.
		                    		if (GroupName.length() > 0 && DataHolder.account != null)
		                    		{
		                    			UserDbConnector userDbHelper = UserDbConnector.getUserConnector(mCtx.getApplicationContext(), DataHolder.account.getMyId());
		                        		long gid = userDbHelper.insertGroup(GroupName);
		                        		// The new group's id must be positive before the user is
		                        		// added; otherwise the name is reported invalid and
		                        		// nothing is added.
		                        		if (gid > 0)
		                        		{
		                    				userDbHelper.insertGroupMember(gid, userId);
		                        			Toast.makeText(mCtx.getApplicationContext(), R.string.add_mem_succeed, Toast.LENGTH_SHORT).show();
		                        			dialog.dismiss();
		                        		}
		                        		else
		                        		{
		                        			Toast.makeText(mCtx.getApplicationContext(), R.string.invalid_group_name, Toast.LENGTH_SHORT).show();
		                        		}
		                    			userDbHelper.close();
		                    		}
		                    		else
		                    		{
		                    			Toast.makeText(mCtx.getApplicationContext(), R.string.invalid_group_name, Toast.LENGTH_SHORT).show();
		                    		}
				 		    	}
			 		    	})
	                		.setNegativeButton(R.string.cancel_lbl, null);
	                		crdialog.setView(gname);
	                		Dialog dlg = crdialog.create();
	                		dlg.show();
						}
			 		})
			 		.setNegativeButton(R.string.cancel_lbl, null)
			 		.setItems(groups, new DialogInterface.OnClickListener() 
			 		{
			 		    public void onClick(DialogInterface dialog, int which)
			 		    {
			 		    	// The chosen name is looked up again, and its id must be positive
			 		    	// before the insert. A name missing from the map shows nothing.
			 		    	if (groupMap.containsKey(groups[which]))
			 		    	{
			 		    		long gid = groupMap.get(groups[which]);
		                		if (gid > 0)
		                		{
		                			UserDbConnector userDbHelper = UserDbConnector.getUserConnector(mCtx.getApplicationContext(), DataHolder.account.getMyId());
		                    		userDbHelper.insertGroupMember(gid, userId);
		                    		userDbHelper.close();
		                    		Toast.makeText(mCtx.getApplicationContext(), R.string.add_mem_succeed, Toast.LENGTH_SHORT).show();
		                    		dialog.dismiss();
		                		}
		                		else
		                		{
		                			Toast.makeText(mCtx.getApplicationContext(), R.string.invalid_group_name, Toast.LENGTH_SHORT).show();
		                		}
			 		    	}
			 		    }
			 		})
			 		.show();
				}
				break;
			default:
				break;
		}		
	}
	
    /**
     * A no-argument Handler binds to the looper of the thread that ran the constructor, and the
     * handler's initUI rebuilds run on that thread.
     */
    Handler freshingFriendShipHandler;
}
