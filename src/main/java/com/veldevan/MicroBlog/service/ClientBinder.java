package com.veldevan.MicroBlog.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.ReplyStatus;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.Database.UserProfile;
import com.veldevan.MicroBlog.Database.UserTable;
import com.veldevan.MicroBlog.MainPage;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.twitter.Comment;
import com.veldevan.MicroBlog.twitter.DirectMessage;
import com.veldevan.MicroBlog.twitter.Friendship;
import com.veldevan.MicroBlog.twitter.Paging;
import com.veldevan.MicroBlog.twitter.Status;
import com.veldevan.MicroBlog.twitter.Twitter;
import com.veldevan.MicroBlog.twitter.TwitterException;
import com.veldevan.MicroBlog.twitter.User;
import com.veldevan.MicroBlog.twitter.Users;
import com.veldevan.MicroBlog.twitter.http.AccessToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ClientBinder {
	/**
	 * Fetch kinds used as the second part of a FetchTag. Each list has a NEW kind, which refreshes
	 * from the newest end, and a MORE kind, which loads older items, so a refresh and a load-more
	 * of the same list can run side by side.
	 */
	public static final int FOLLOWING_NEW = 1;
	public static final int FOLLOWING_MORE = 2;
	public static final int FRIENDS_STATUS_NEW = 3;
	public static final int FRIENDS_STATUS_MORE = 4;
	public static final int IN_COMMENTS_NEW = 5;
	public static final int IN_COMMENTS_MORE = 6;
	public static final int MESSAGE_NEW = 7;
	public static final int MESSAGE_MORE = 8;
	public static final int STATUSES_NEW = 9;
	public static final int STATUSES_MORE = 10;
	public static final int FOLLOWER_NEW = 11;
	public static final int FOLLOWER_MORE = 12;
	public static final int MENTION_NEW = 13;
	public static final int MENTION_MORE = 14;
	public static final int FAVOURITE_NEW = 15;
	public static final int FAVOURITE_MORE = 16;
	public static final int OUT_COMMENTS_NEW = 17;
	public static final int OUT_COMMENTS_MORE = 18;
	public static final int SEARCH_TOPIC = 19;
	public static final int SEARCH_USER = 20;
	public static final int FREE_LOOK = 21;
	public static final int HOT_TOPICS = 22;

	static String USER_PIC_FOLDER = TwitterService.APP_FOLDER + "/pic/";

	/**
	 * Shared by every binder instance. It is keyed by a user id together with one of the kind
	 * constants above, so at most one thread per list and user is registered at a time. A
	 * finishing thread removes its own entry.
	 */
	private static HashMap<FetchTag, FetchingListThread> threadMap = new HashMap<FetchTag, FetchingListThread>();
	/**
	 * Uses the same scheme for paged comment lists, keyed by status id and page.
	 */
	private static HashMap<FetchPageTag, FetchingPageListThread> pageThreadMap = new HashMap<FetchPageTag, FetchingPageListThread>();

	/**
	 * Bit values that combine with |; for example, EXPORT_MY_STATUS | EXPORT_FAVOURITE is 6.
	 */
	public static int EXPORT_MY_STATUS = 2;
	public static int EXPORT_FAVOURITE = 4;
	public static int EXPORT_MESSAGE = 8;
	public static int EXPORT_STATUS_COMMENT = 16;
	public static int EXPORT_FRIENDS = 32;
	public static int EXPORT_FANS = 64;

	/**
	 * Only forgets the registrations; running threads are not stopped. They still reply to their
	 * handler, but they no longer find themselves in the map, so they leave it untouched.
	 */
	public void clear() {
		threadMap.clear();
		pageThreadMap.clear();
	}

	public void finishReading() {
		notReadList.finishReading();
	}

	public boolean displayStatus(long id) {
		return notReadList.displayStatus(id);
	}

	public void readStatus(long id) {
		notReadList.readStatus(id);
	}

	public void clearAllStatus() {
		notReadList.clearAllStatus();
	}

	public long getLastUpdatedStatus() {
		return notReadList.getLastStatusId();
	}

	public int loadStatus(long id) {
		return notReadList.loadStatus(id);
	}

	public boolean displayComment(long id) {
		return notReadList.displayComment(id);
	}

	public int loadComment(long id) {
		return notReadList.loadComment(id);
	}

	public long getLastUpdatedComment() {
		return notReadList.getLastCommentId();
	}

	public boolean displayMention(long id) {
		return notReadList.displayMention(id);
	}

	public int loadMention(long id) {
		return notReadList.loadMention(id);
	}

	public long getLastUpdatedMention() {
		return notReadList.getLastMentionId();
	}

	public boolean displayMessage(long id) {
		return notReadList.displayMessage(id);
	}

	public int loadMessage(long id) {
		return notReadList.loadMessage(id);
	}

	public long getLastUpdatedMsg() {
		return notReadList.getLastMsgId();
	}

	/**
	 * The reply uses msgWhat with the status id under "msg.bundle.status.id", and obj is null on
	 * success or the TwitterException.
	 */
	public void freshStatusCount(final Context appCtx, final long statusId,
			final Handler freshingHandler, final int msgWhat) {
		Thread thread = new Thread() {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				try {
					twitter.count(statusId, dbHelper);
					dbHelper.close();
					// Set to null after closing so the catch block does not close it a second
					// time; the later methods follow the same pattern.
					dbHelper = null;

					Message msg = new Message();
					msg.what = msgWhat;
					Bundle bundle = new Bundle();
					bundle.putLong("msg.bundle.status.id", statusId);
					msg.obj = null;
					msg.setData(bundle);
					freshingHandler.sendMessage(msg);
				} catch (TwitterException e) {
					if (dbHelper != null)
						dbHelper.close();
					Message msg = new Message();
					msg.what = msgWhat;
					Bundle bundle = new Bundle();
					bundle.putLong("msg.bundle.status.id", statusId);
					msg.obj = e;
					msg.setData(bundle);
					freshingHandler.sendMessage(msg);
				}
			}
		};
		thread.start();
	}

	/**
	 * Replies with arg1 1 and the user id in arg2 when the name is known locally or found online.
	 * It replies with arg1 2 and arg2 0 when the lookup finds nobody or fails. The bundle always
	 * carries the name.
	 */
	public void freshUserByName(final Context appCtx, String name,
			final Handler MsgTo, final int MsgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				// LIKE with no wildcard in the argument matches the whole name. Column 0 is read
				// as the user id.
				Cursor searchName = dbHelper.queryUser("name like ?",
						new String[] { this.name }, null, null, null);
				if (searchName.moveToFirst()) {
					Message msg = new Message();
					msg.what = MsgWhat;
					Bundle data = new Bundle();
					data.putString("com.veldevan.microblog.extra_user_screenname", this.name);
					msg.setData(data);
					msg.arg1 = 1;
					msg.arg2 = searchName.getInt(0);
					searchName.close();
					dbHelper.close();
					if (MsgTo != null)
						MsgTo.sendMessage(msg);
				} else {
					searchName.close();
					try {
						User user = twitter.showUser(this.name, dbHelper);
						if (user != null) {
							Message msg = new Message();
							msg.what = MsgWhat;
							Bundle data = new Bundle();
							data.putString("com.veldevan.microblog.extra_user_screenname", this.name);
							msg.setData(data);
							msg.arg1 = 1;
							msg.arg2 = user.getId();
							if (MsgTo != null)
								MsgTo.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = MsgWhat;
							Bundle data = new Bundle();
							data.putString("com.veldevan.microblog.extra_user_screenname", this.name);
							msg.setData(data);
							msg.arg1 = 2;
							msg.arg2 = 0;
							if (MsgTo != null)
								MsgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						Message msg = new Message();
						msg.what = MsgWhat;
						Bundle data = new Bundle();
						data.putString("com.veldevan.microblog.extra_user_screenname", this.name);
						msg.setData(data);
						msg.arg1 = 2;
						msg.arg2 = 0;
						if (MsgTo != null)
							MsgTo.sendMessage(msg);
					}
					dbHelper.close();
				}
			}
		};
		// The name reaches run() through the thread's field, which is set here before start().
		thread.name = name;
		thread.start();
	}

	void freshFriendIds(final Context appCtx) {
		TwitterThread thread = new TwitterThread() {
			public void run() {
				int cursor = 0;
				UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
						appCtx, myself.getId());
				// an error ends the fetch; the ids stored so far are kept
				while (true) {
					try {
						while (true) {
							// Pages by offset: the cursor grows by the number of ids returned. For
							// example, pages of 100, 100 and 0 use cursors 0, 100 and 200, and the
							// empty page stops the loop.
							int[] newIds = twitter.getFriendsIDs(myself.getId(),
									cursor).getIds();
							if (newIds.length == 0)
								break;
							cursor += newIds.length;
							for (int i : newIds) {
								userDbHelper.insertFriendShip(0, i, true);
							}
						}
					} catch (TwitterException e) {
						handleError(handlerId, msgId, e);
					}
					userDbHelper.close();
					return;
				}
			}
		};
		thread.start();
	}

	public void clearUnreadCount(final int type) {
		new Thread() {
			public void run() {
				// Does nothing when logged out; failures are only logged.
				if (twitter == null)
					return;
				try {
					twitter.clearUnreadCount(type);
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	String MY_NAME = "";
	String MY_PASSWD = "";
	Twitter twitter = null;
	UserProfile myself = null;

	/**
	 * Returns -1 when no profile is loaded. It can return 0 when a profile exists but has no id
	 * yet.
	 */
	public int getMyId() {
		return (myself == null) ? -1 : myself.getId();
	}

	/**
	 * Reloads the profile from the user table. A missing row leaves the current profile in place,
	 * so the result can be the old object.
	 */
	public UserProfile getMyProfile(Context appCtx) {
		int myId = getMyId();
		if (myId <= 0)
			return null;

		UserProfile ret = new UserProfile();
		DbConnector dbReader = DbConnector.getConnector(appCtx);
		Cursor search_ret = dbReader.queryUser("_id = ?",
				new String[] { myId + "" }, null, null, null);
		if (search_ret.moveToFirst()) {
			UserTable.SetProfileUserFromCursor(search_ret, ret);
		}
		search_ret.close();
		dbReader.close();
		if (ret.getId() != 0) {
			myself = ret;
		}

		return myself;
	}

	private List<String> hotTopicList;

	/**
	 * Never returns null; the list stays empty until fetchHotTopicList() succeeds.
	 */
	public List<String> getHotTopicList() {
		if (hotTopicList == null)
			hotTopicList = new ArrayList<String>();
		return hotTopicList;
	}

	/**
	 * Runs once per binder. The fetching service is started 30 seconds later on a background
	 * thread, with the account name added as the intent's category.
	 */
	public void init(final Context appCtx) {
		if (!inited) {
			Log.e("Service", "verify Successfully");

			if (appCtx != null) {
				Thread initThread = new Thread() {
					public void run() {
						try {
							// An interrupt cuts the wait short, but the service is still started.
							Thread.sleep(30000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Intent srv = new Intent(appCtx, TwitterService.class);
						srv.setAction(TwitterService.FETCHING_DATA);
						srv.addCategory(MY_NAME);
						appCtx.startService(srv);
					}
				};
				initThread.start();
			}
			// Set even when appCtx is null, so a later call that does pass a context will not
			// start the service.
			inited = true;
		}
	}

	/**
	 * Creates a client with no token and no profile. While myself is null, publishStatus and
	 * publishStatusWithBmp obtain an XAuth token on each call.
	 */
	public void tmpLogin(String name, String passwd) {
		twitter = new Twitter();
		MY_NAME = name;
		MY_PASSWD = passwd;
	}

	/**
	 * Token and secret are used only when both are non-empty. Otherwise the account is authorised
	 * from name and password in freshMyProfile.
	 */
	public void login(final String name, final String passwd,
			final String tokenIn, final String secretIn, 
			final int meId, final Handler freshingHandler,
			final int msgWhat, final Context appCtx) {

		twitter = new Twitter();
		Log.d("record", "log in " + name);

		MY_NAME = name;
		MY_PASSWD = passwd;

		boolean needAuth = false;
		if (tokenIn.length() > 0 && secretIn.length() > 0) {
			twitter.setToken(tokenIn, secretIn);
		} else {
			needAuth = true;
		}

		// mkdir creates only the last level, so the parent of APP_FOLDER must already exist.
		// USER_PIC_FOLDER lies inside APP_FOLDER and is therefore created second.
		File appFolder = new File(TwitterService.APP_FOLDER);
		if (!appFolder.exists()) {
			appFolder.mkdir();
		}
		File userPicFolder = new File(USER_PIC_FOLDER);
		if (!userPicFolder.exists()) {
			userPicFolder.mkdir();
		}
		DbConnector dbReader = DbConnector.getConnector(appCtx);
		UserProfile searched_myself = new UserProfile();
		Cursor search_ret = dbReader.queryUser("_id = ?",
				new String[] { meId + "" }, null, null, null);
		if (search_ret.moveToFirst()) {
			UserTable.SetProfileUserFromCursor(search_ret, searched_myself);
		}
		search_ret.close();
		dbReader.close();
		// The resulting profile is the stored row when one exists, otherwise the profile already
		// held, otherwise an empty profile with id 0.
		if (myself == null && searched_myself.getId() != 0) {
			myself = new UserProfile();
		}
		if (myself != null && searched_myself.getId() == 0) {
			searched_myself = myself;
		}
		myself = searched_myself;

		// An id of 0 means the account is not known locally yet, so the profile is fetched online.
		// The handler then hears back from that background thread rather than from here.
		if (myself.getId() == 0 || needAuth) {
			freshMyProfile(freshingHandler, tokenIn, secretIn, msgWhat, appCtx);
		} else {
			init(appCtx);
			if (freshingHandler != null) {
				Message msgToMain = new Message();
				msgToMain.what = msgWhat;
				freshingHandler.sendMessage(msgToMain);
			}
		}
	}

	/**
	 * Only drops the client. myself and the unread state stay, so getMyId() still returns the old
	 * id.
	 */
	public void logout() {
		twitter = null;
	}
/*
 * freshData
 */
	public void freshData(final Context appCtx) {
		// Fetches friends' statuses, mentions, comments to me and messages, in that order. A
		// failure in one step is swallowed so the others still run. Then it either pokes the main
		// page or posts one notification.
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				Log.e("Service", "\n");
				Log.e("Service", "freshData" + "\n");
				Log.e("Service", "\n");
				boolean noticed = false;

				try {
					// This count is assigned, not added, so a first load leaves a negative value
					// here; the firstLoad() test below depends on that. Mentions, comments and
					// messages instead add up positive counts from round to round.
					hasNewData[3] = fetchFriendsStatuses(appCtx);
				} catch (TwitterException e) {

				}

				// When the main page is alive and showing this account, it is told directly, and
				// noticed then suppresses the notification below.
				if (hasNewData[3] > 0 && MainPage.isAlive()
						&& DataHolder.account != null&& DataHolder.account.getService() == ClientBinder.this) {
					noticed = true;
					try {
						Handler handler = MainPage.getHandler();
						if (handler != null) {
							Message msg = new Message();
							msg.what = 9;
							msg.arg1 = -1;

							handler.sendMessage(msg);
						}
					} catch (WindowManager.BadTokenException e) {
					}
				}

				int atme = 0;
				int incmt = 0;
				int newMsg = 0;

				try {
					atme = fetchMentions(appCtx);
					if (atme > 0)
						hasNewData[0] += atme;
				} catch (TwitterException e) {

				}

				if (hasNewData[0] > 0 && MainPage.isAlive()
						&& DataHolder.account != null
						&& DataHolder.account.getService() == ClientBinder.this) {
					noticed = true;
					try {
						Handler handler = MainPage.getHandler();
						if (handler != null) {
							Message msg = new Message();
							msg.what = 9;
							msg.arg1 = -1;

							handler.sendMessage(msg);
						}
					} catch (WindowManager.BadTokenException e) {
					}
				}

				try {
					incmt = fetchMyInComments(appCtx);
					if (incmt > 0)
						hasNewData[1] += incmt;
				} catch (TwitterException e) {

				}

				if (hasNewData[1] > 0 && MainPage.isAlive()
						&& DataHolder.account != null
						&& DataHolder.account.getService() == ClientBinder.this) {
					noticed = true;
					try {
						Handler handler = MainPage.getHandler();
						if (handler != null) {
							Message msg = new Message();
							msg.what = 9;
							msg.arg1 = -1;

							handler.sendMessage(msg);
						}
					} catch (WindowManager.BadTokenException e) {
					}   
				}

				try {
					newMsg = fetchMyMessages(appCtx);
					if (newMsg > 0)
						hasNewData[2] += newMsg;
				} catch (TwitterException e) {

				}

				if (hasNewData[2] > 0 && MainPage.isAlive()
						&& DataHolder.account != null
						&& DataHolder.account.getService() == ClientBinder.this) {
					noticed = true;
					try {
						Handler handler = MainPage.getHandler();
						if (handler != null) {
							Message msg = new Message();
							msg.what = 9;
							msg.arg1 = -1;

							handler.sendMessage(msg);
						}
					} catch (WindowManager.BadTokenException e) {
					}
				}

				Log.d("record", hasNewData[0] + " " + hasNewData[1] + " "
						+ hasNewData[2] + " " + hasNewData[3]);

				// A negative friends count marks a first load of the timeline. The main page gets
				// firstLoad() only when no mentions or messages arrived in the same round.
				if (hasNewData[3] < 0 && atme <= 0 && newMsg <= 0) {
					MainPage.firstLoad();
				}

				ActivityManager am = (ActivityManager) appCtx
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RecentTaskInfo> rti = am.getRecentTasks(1, 1);
				if (rti.size() > 0) {
					try {
						ComponentName comp = rti.get(0).baseIntent.getComponent();
						String top = comp.getPackageName();
						Log.d("record", top + " " + appCtx.getPackageName());
						top.equals(appCtx.getPackageName());
					} catch (NullPointerException e) {

					}
				}

				// Index 0 is the master switch. Indexes 7, 1, 3 and 5 enable friends' statuses,
				// mentions, comments and messages; 8, 2, 4 and 6 add sound to each of them in the
				// same order.
				boolean[] notifyStragty = MyPreference.getNotifyStragty(appCtx);
				if (!noticed
						&& notifyStragty[0]
						&& (hasNewData[3] > 0
								&& notifyStragty[7]
								|| hasNewData[0] > 0
								&& notifyStragty[1]
								|| hasNewData[1] > 0
								&& notifyStragty[3]
								|| hasNewData[2] > 0
								&& notifyStragty[5])) {

					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager mNotificationManager = (NotificationManager) appCtx
							.getSystemService(ns);

					int icon = R.drawable.icon;
					String tickerText = "";
					long when = System.currentTimeMillis();

					String contentTitle = "";

					// Without a loaded profile, no notification is posted.
					if (myself != null) {
						tickerText += appCtx
								.getString(R.string.new_twitter_hint);// ticker
																		// text
						tickerText += myself.getScreenName();
						contentTitle += myself.getScreenName();
						contentTitle += appCtx.getString(R.string.read_new_twitter);
						String contentText = "";// description
						// The tab that opens belongs to the first enabled category in the order
						// mentions, comments, messages, friends' statuses.
						int msgType = -1;

						if (hasNewData[0] > 0
								&& notifyStragty[1]) {
							contentText += (hasNewData[0] + ""
									+ appCtx.getString(R.string.count_of_atme));
							if (msgType < 0)
								msgType = 2;
						}
						if (hasNewData[1] > 0
								&& notifyStragty[3]) {
							contentText += (hasNewData[1] + ""
									+ appCtx.getString(R.string.count_of_cmt));
							if (msgType < 0)
								msgType = 3;
						}
						if (hasNewData[2] > 0
								&& notifyStragty[5]) {
							contentText += (hasNewData[2] + ""
									+ appCtx.getString(R.string.count_of_new_msg));
							if (msgType < 0)
								msgType = 4;
						}
						if (hasNewData[3] > 0
								&& notifyStragty[7]) {
							contentText += (appCtx.getString(R.string.new_twitter));
							if (msgType < 0)
								msgType = 1;
						}
						Notification notification = new Notification(icon,
								tickerText, when);
						Intent notificationIntent = new Intent(appCtx, MainPage.class);
						notificationIntent
								.setAction(MainPage.VIEW_UNREAD_BLOG);
						notificationIntent.addCategory(MY_NAME);
						notificationIntent.putExtra(MainPage.EXTRA_LOGIN_NAME,
								MY_NAME);
						notificationIntent.putExtra(MainPage.EXTRA_LOGIN_PASSWD,
								MY_PASSWD);
						switch (msgType) {
						case 1:
							// friends' statuses
							notificationIntent.putExtra(MainPage.CHOSEN_TAB, 0);
							notificationIntent.putExtra(MainPage.SUB_TAB, 0);
							break;
						case 2:
							// at me statuses
							notificationIntent.putExtra(MainPage.CHOSEN_TAB, 0);
							notificationIntent.putExtra(MainPage.SUB_TAB, 2);
							break;
						case 3:
							// comments to me
							notificationIntent.putExtra(MainPage.CHOSEN_TAB, 1);
							notificationIntent.putExtra(MainPage.SUB_TAB, 0);
							break;
						case 4:
							// messages
							notificationIntent.putExtra(MainPage.CHOSEN_TAB, 2);
							notificationIntent.putExtra(MainPage.SUB_TAB, 0);
							break;
						default:
							break;
						}
						notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						notificationIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// FLAG_CANCEL_CURRENT replaces the previous PendingIntent, so the extras
						// always carry this round's tab.
						PendingIntent contentIntent = PendingIntent.getActivity(
								appCtx, 0, notificationIntent,
								PendingIntent.FLAG_CANCEL_CURRENT);

						notification.setLatestEventInfo(appCtx, contentTitle,
								contentText, contentIntent);
						// -1 is Notification.STREAM_DEFAULT.
						notification.audioStreamType = -1;

						boolean needRing = false;
						// Mentions, comments and messages ring only for items fetched in this
						// round. Friends' statuses ring on the stored count, and the text above
						// shows the accumulated counts.
						if (hasNewData[3] > 0 && notifyStragty[7] && notifyStragty[8]
								|| atme > 0 && notifyStragty[1] && notifyStragty[2]
								|| incmt > 0 && notifyStragty[3] && notifyStragty[4]
								|| newMsg > 0 && notifyStragty[5] && notifyStragty[6]) {
							needRing = true;
						}
						String ringPath = MyPreference.getRingtone(appCtx);
						boolean hasVibrate = MyPreference.getVibrate(appCtx);

						Log.d("record", ringPath);
						if (needRing) {
							notification.sound = Uri.parse(ringPath);
							if (hasVibrate)
								notification.defaults |= Notification.DEFAULT_VIBRATE;
						}

						if (MyPreference.getUseLed(appCtx)) {
							// The LED blinks 300 ms on and 1000 ms off.
							notification.ledOnMS = 300;
							notification.ledOffMS = 1000;
							notification.ledARGB = MyPreference.getLedColor(appCtx);
							notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						}

						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						// The account id is used as the notification id, so each account keeps a
						// single notification that every round replaces.
						mNotificationManager.notify(getMyId(), notification);
					}
				}
			}

		};
		thread.start();
	}
/*
 * freshCommentsToStatus
 */
	public void freshCommentsToStatus(final Context appCtx, Handler MsgTo,
			int time_batch, long status_id, int page) {
		FetchingPageListThread thread = new FetchingPageListThread() {
			public void run() {
				long status_id = myTag.getStatusId();
				int cur_page = this.getPage();

				Paging paging = new Paging();
				paging.setPage(cur_page);
				paging.setCount(10);

				Message msg;
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				Log.d("record", "open");
				try {
					// The handler is checked at each step because a newer request for the same tag
					// can set it to null during the fetch. A muted thread stops at the next check
					// and deregisters itself.
					if (msgTo == null) {
						if (this.getThread() == this) {
							pageThreadMap.remove(myTag);
						}
						Log.d("record", "close 1");
						dbHelper.close();
						return;
					}
					List<Comment> comments = twitter.getCommentsOfStatus(
							status_id, paging, dbHelper);
					if (!comments.isEmpty()) {
						long cur_status_id = status_id;
						// The first comment names the status it belongs to. If that differs from
						// the requested id, the page is dropped without being stored and the
						// caller gets an exception instead.
						if (comments.get(0).getStatus() != null) {
							cur_status_id = comments.get(0).getStatus().getId();
						}
						if (cur_status_id != status_id) {
							msg = new Message();
							msg.what = this.getPage();
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.obj = new Exception(
									"wrong status id in reply returned");
							if (msgTo == null) {
								if (this.getThread() == this) {
									pageThreadMap.remove(myTag);
								}
								return;
							}
							Log.d("record", "close 2");
							dbHelper.close();
							dbHelper = null;
							msgTo.sendMessage(msg);
							return;
						}
					}

					for (int i = 0; i < comments.size(); i++) {
						// Each row records the status id and the page it came from.
						ReplyStatus entry = new ReplyStatus(
								comments.get(i).getId(), status_id,
								paging.getPage());
						dbHelper.insert(entry);
					}

					if (msgTo == null) {
						if (this.getThread() == this) {
							pageThreadMap.remove(myTag);
						}
						Log.d("record", "close 3");
						dbHelper.close();
						return;
					}

					msg = new Message();
					// Here what carries the page number rather than a list id, and arg1 is always
					// 1.
					msg.what = this.getPage();
					msg.arg2 = timeBatch;
					msg.arg1 = 1;
					msg.obj = null;
					dbHelper.close();

					Log.d("record", "close 5");
					dbHelper = null;
					if (msgTo == null) {
						if (this.getThread() == this) {
							pageThreadMap.remove(myTag);
						}
						return;
					}
					msgTo.sendMessage(msg);

				} catch (TwitterException e) {
					msg = new Message();
					msg.what = this.getPage();
					msg.arg2 = timeBatch;
					msg.arg1 = 1;
					msg.obj = e;
					if (msgTo == null) {
						if (this.getThread() == this) {
							pageThreadMap.remove(myTag);
						}
						dbHelper.close();
						return;
					}
					msgTo.sendMessage(msg);
				}
				if (this.getThread() == this) {
					pageThreadMap.remove(myTag);
				}
			}
		};
		thread.msgTo = MsgTo;
		thread.myTag = new FetchPageTag(status_id, page);
		thread.timeBatch = time_batch;
		thread.updateThreadMap();

		// Starts only when updateThreadMap() registered this object. When it joined a running
		// fetch for the same page, that thread replies to MsgTo instead.
		if (thread == thread.getThread()) {
			thread.getThread().start();
		}
	}

	public void freshSearchTopicStatus(final Context appCtx, Handler MsgTo,
			int timeBatch, String topic) {
		if (myself != null) {
			FetchingSearchListThread thread = new FetchingSearchListThread() {
				public void run() {
					String topic = searchContent;
					// A null or empty topic is answered at once with a "wrong_topic" exception,
					// and no network call is made.
					if (topic == null || topic.length() == 0) {
						Message msg = new Message();
						msg.what = 0;
						msg.arg2 = timeBatch;
						msg.arg1 = 1;
						msg.obj = new Exception("wrong_topic");
						if (msgTo == null) {
							if (this.getThread() == this) {
								threadMap.remove(myTag);
							}
							return;
						}
						msgTo.sendMessage(msg);
						if (this.getThread() == this) {
							threadMap.remove(myTag);
						}
						return;
					}
					DbConnector dbHelper = DbConnector.getConnector(appCtx);

					try {
						int topic_id = -1;
						int position = -1;
						int option = -1;
						int start_date = -1;
						int end_date = -1;
						long start_time_ms = -1l;
						long end_time_ms = -1l;
						int page = 1;
						int count = 20;

						// Always requests the first page of 20, whatever is already stored for the
						// topic.
						List<Status> statuses = twitter.searchStatus(topic,
								topic_id, position, option, start_date,
								end_date, start_time_ms, end_time_ms, page,
								count, dbHelper);

						if (statuses != null) {
							for (int i = 0; i < statuses.size(); i++) {
								dbHelper.insert(statuses.get(i).getId(), topic);
							}
						}
						dbHelper.close();

						dbHelper = null;
						if (msgTo == null) {
							if (this.getThread() == this) {
								threadMap.remove(myTag);
							}
							return;
						}
						if (msgTo == null) {
							if (this.getThread() == this) {
								threadMap.remove(myTag);
							}
							return;
						}
						// Remembered only after a fetch whose handler is still set.
						// freshMoreSearchTopicStatus compares against it to choose between a new
						// search and the next page.
						searchTopic = topic;
						if (statuses.size() > 0) {
							Message msg = new Message();
							msg.what = 0;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.obj = null;
							if (msgTo == null) {
								if (this.getThread() == this) {
									threadMap.remove(myTag);
								}
								return;
							}
							msgTo.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 0;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.obj = new Exception("no_new_data");
							if (msgTo == null) {
								if (this.getThread() == this) {
									threadMap.remove(myTag);
								}
								return;
							}
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (dbHelper != null) {
							dbHelper.close();
						}
						Message msg = new Message();
						msg.what = 0;
						msg.arg2 = timeBatch;
						msg.arg1 = 1;
						msg.obj = e;
						if (msgTo == null) {
							if (this.getThread() == this) {
								threadMap.remove(myTag);
							}
							return;
						}
						msgTo.sendMessage(msg);
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}
			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), SEARCH_TOPIC);
			thread.timeBatch = timeBatch;
			thread.searchContent = topic;
			thread.updateThreadMap();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshMoreSearchTopicStatus(final Context appCtx,
			Handler MsgTo, int timeBatch, String topic) {
		if (myself != null) {
			// A different non-null topic starts a new search. The same topic, or null, loads the
			// next page of the last search.
			if (topic != null && !topic.equals(searchTopic)) {
				freshSearchTopicStatus(appCtx, MsgTo, timeBatch, topic);
			} else {
				FetchingSearchListThread thread = new FetchingSearchListThread() {
					public void run() {
						DbConnector dbHelper = DbConnector.getConnector(appCtx);

						try {
							String topic = searchContent;
							int topic_id = -1;
							int position = -1;
							int option = -1;
							int start_date = -1;
							int end_date = -1;
							long start_time_ms = -1l;
							long end_time_ms = -1l;
							int page = 1;
							int count = 20;

							int has_before = dbHelper
									.querySearchStatusNum(topic);

							// The next page is derived from what is stored for the topic, at 20
							// per page: 19 stored gives page 2, 39 gives page 3, and fewer than 19
							// stays on page 1.
							if (has_before >= count - 1)
								page = (has_before + 1) / count + 1;

							List<Status> statuses = twitter.searchStatus(topic,
									topic_id, position, option, start_date,
									end_date, start_time_ms, end_time_ms, page,
									count, dbHelper);

							if (statuses != null) {
								for (int i = 0; i < statuses.size(); i++) {
									dbHelper.insert(statuses.get(i).getId(),
											topic);
								}
							}
							if (msgTo == null) {
								if (this.getThread() == this) {
									threadMap.remove(myTag);
								}
								dbHelper.close();
								return;
							}
							int has_new = dbHelper.querySearchStatusNum(topic);
							dbHelper.close();

							dbHelper = null;
							// Success is judged by growth of the stored row count, so a page of
							// statuses that are already stored is reported as "no_new_data".
							if (has_new - has_before > 0) {
								Message msg = new Message();
								msg.what = 0;
								msg.arg2 = timeBatch;
								msg.arg1 = 2;
								msg.obj = null;
								if (msgTo == null) {
									if (this.getThread() == this) {
										threadMap.remove(myTag);
									}
									return;
								}
								msgTo.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = 0;
								msg.arg2 = timeBatch;
								msg.arg1 = 2;
								msg.obj = new Exception("no_new_data");
								if (msgTo == null) {
									if (this.getThread() == this) {
										threadMap.remove(myTag);
									}
									return;
								}
								msgTo.sendMessage(msg);
							}
						} catch (TwitterException e) {
							dbHelper.close();
							Message msg = new Message();
							msg.what = 0;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.obj = e;
							if (msgTo == null) {
								if (this.getThread() == this) {
									threadMap.remove(myTag);
								}
								return;
							}
							msgTo.sendMessage(msg);
						}
						if (this.getThread() == this) {
							threadMap.remove(myTag);
						}
					}
				};
				thread.msgTo = MsgTo;
				thread.myTag = new FetchTag(myself.getId(), SEARCH_TOPIC);
				thread.timeBatch = timeBatch;
				thread.searchContent = topic;
				thread.updateThreadMap();
				if (thread == thread.getThread()) {
					thread.getThread().start();
				}
			}
		}
	}

	public void freshSearchNameUser(final Context appCtx, Handler MsgTo,
			int timeBatch, String name) {
		if (myself != null) {
			FetchingSearchListThread thread = new FetchingSearchListThread() {
				public void run() {
					String name = searchContent;
					// A null or empty name is answered at once with a "wrong_name" exception, and
					// no network call is made.
					if (name == null || name.length() == 0) {
						Message msg = new Message();
						msg.what = 0;
						msg.arg2 = timeBatch;
						msg.arg1 = 1;
						msg.obj = new Exception("wrong_name");
						if (msgTo == null) {
							if (this.getThread() == this) {
								threadMap.remove(myTag);
							}
							return;
						}
						msgTo.sendMessage(msg);
						if (this.getThread() == this) {
							threadMap.remove(myTag);
						}
						return;
					}
					DbConnector dbHelper = DbConnector.getConnector(appCtx);
					try {
						int province = 1;
						int city = -1;
						int gender = 1;
						int age_start = -1;
						int age_end = -1;
						int only_me = -1;
						String key_words = null;
						int type_up = 2;
						int page = 1;
						int count = 10;

						int has_before = dbHelper.querySearchUserNum(name);
						// At 10 per page: 9 stored gives page 2, 25 gives page 3, and fewer than 9
						// stays on page 1. Even this first search goes on after rows already
						// stored for the same name.
						if (has_before >= count - 1)
							page = (has_before + 1) / count + 1;

						List<User> users = twitter.searchUser(name, province,
								city, gender, age_start, age_end, only_me,
								key_words, type_up, page, count, dbHelper);
						if (users != null) {
							for (int i = 0; i < users.size(); i++) {
								dbHelper.insert(users.get(i).getId(), name);
							}
						}

						if (msgTo == null) {
							if (this.getThread() == this) {
								threadMap.remove(myTag);
							}
							dbHelper.close();
							return;
						}
						// Remembered for freshMoreSearchNameUser, which starts a new search when
						// the name differs.
						searchName = name;
						int has_new = dbHelper.querySearchUserNum(name);
						dbHelper.close();

						dbHelper = null;
						// Unlike the load-more variant, this tests the total stored for the name,
						// so results stored earlier for the name also count as success.
						if (has_new > 0) {
							Message msg = new Message();
							msg.what = 0;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.obj = null;
							if (msgTo == null) {
								if (this.getThread() == this) {
									threadMap.remove(myTag);
								}
								return;
							}
							msgTo.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 0;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.obj = new Exception("no_new_data");
							if (msgTo == null) {
								if (this.getThread() == this) {
									threadMap.remove(myTag);
								}
								return;
							}
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						dbHelper.close();
						Message msg = new Message();
						msg.what = 0;
						msg.arg2 = timeBatch;
						msg.arg1 = 1;
						msg.obj = e;
						if (msgTo == null) {
							if (this.getThread() == this) {
								threadMap.remove(myTag);
							}
							return;
						}
						msgTo.sendMessage(msg);
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}
			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), SEARCH_USER);
			thread.timeBatch = timeBatch;
			thread.searchContent = name;
			thread.updateThreadMap();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshMoreSearchNameUser(final Context appCtx, Handler MsgTo,
			int timeBatch, String name) {
		if (myself != null) {
			// A different non-null name starts a new search. The same name, or null, loads the
			// next page of the last search.
			if (name != null && !name.equals(searchName))
				freshSearchNameUser(appCtx, MsgTo, timeBatch, name);
			else {
				FetchingSearchListThread thread = new FetchingSearchListThread() {
					public void run() {
						DbConnector dbHelper = DbConnector.getConnector(appCtx);
						try {
							String name = searchContent;
							int province = 1;
							int city = -1;
							int gender = 1;
							int age_start = -1;
							int age_end = -1;
							int only_me = -1;
							String key_words = null;
							int type_up = 2;
							int page = 1;
							int count = 10;

							int has_before = dbHelper
									.querySearchUserNum(name);
							if (has_before >= count - 1)
								page = (has_before + 1) / count + 1;

							List<User> users = twitter.searchUser(name,
									province, city, gender, age_start,
									age_end, only_me, key_words, type_up, page,
									count, dbHelper);
							if (users != null) {
								for (int i = 0; i < users.size(); i++) {
									dbHelper.insert(users.get(i).getId(), name);
								}
							}

							if (msgTo == null) {
								if (this.getThread() == this) {
									threadMap.remove(myTag);
								}
								dbHelper.close();
								return;
							}
							int has_new = dbHelper.querySearchUserNum(name);
							dbHelper.close();

							dbHelper = null;
							if (has_new - has_before > 0) {
								Message msg = new Message();
								msg.what = 0;
								msg.arg2 = timeBatch;
								msg.arg1 = 2;
								msg.obj = null;
								if (msgTo == null) {
									if (this.getThread() == this) {
										threadMap.remove(myTag);
									}
									return;
								}
								msgTo.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = 0;
								msg.arg2 = timeBatch;
								msg.arg1 = 2;
								msg.obj = new Exception("no_new_data");
								if (msgTo == null) {
									if (this.getThread() == this) {
										threadMap.remove(myTag);
									}
									return;
								}
								msgTo.sendMessage(msg);
							}
						} catch (TwitterException e) {
							dbHelper.close();
							Message msg = new Message();
							msg.what = 0;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.obj = e;
							if (msgTo == null) {
								if (this.getThread() == this) {
									threadMap.remove(myTag);
								}
								return;
							}
							msgTo.sendMessage(msg);
						}
						if (this.getThread() == this) {
							threadMap.remove(myTag);
						}
					}
				};
				thread.msgTo = MsgTo;
				thread.myTag = new FetchTag(myself.getId(), SEARCH_USER);
				thread.timeBatch = timeBatch;
				thread.searchContent = name;
				thread.updateThreadMap();
				if (thread == thread.getThread()) {
					thread.getThread().start();
				}
			}
		}
	}

	/**
	 * The reply uses what to name the list and arg1 2 for a load-more (1 for a refresh), while
	 * arg2 returns the caller's batch number unchanged. obj is null when rows arrived,
	 * Exception("no_new_data") when none did, or the TwitterException on failure. The other list
	 * fetches below follow the same scheme.
	 */
	public void freshMoreCommentsByMe(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchMoreCommentsByMe(appCtx);
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData > 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), OUT_COMMENTS_MORE);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			// After updateThreadExist() this object is the registered entry, so the check passes
			// and the new fetch starts.
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshCommentsByMe(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchCommentsByMe(appCtx);
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData > 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}
			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), OUT_COMMENTS_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshFreeLookStatus(final Context appCtx, Handler MsgTo, int timeBatch) {
		FetchingListThread thread = new FetchingListThread() {
			public void run() {
				try {
					int hasNewData = fetchPublicTimeline(appCtx);
					if (msgTo != null) {
						Message msg = new Message();
						if (hasNewData > 0)
							msg.obj = null;
						else
							msg.obj = new Exception("no_new_data");
						msg.arg2 = timeBatch;
						msg.arg1 = 1;
						msg.what = 0;
						msgTo.sendMessage(msg);
					}
				} catch (TwitterException e) {
					if (msgTo != null) {
						Message msg = new Message();
						msg.obj = e;
						msg.arg2 = timeBatch;
						msg.arg1 = 1;
						msg.what = 0;
						msgTo.sendMessage(msg);
					}
				}
				if (this.getThread() == this) {
					threadMap.remove(myTag);
				}
			}
		};
		thread.msgTo = MsgTo;
		// Works without a loaded profile; logged-out fetches register under id -1.
		int tag_id = -1;
		if(myself != null) tag_id = myself.getId();
		thread.myTag = new FetchTag(tag_id, FREE_LOOK);
		thread.timeBatch = timeBatch;
		thread.updateThreadExist();
		if (thread == thread.getThread()) {
			thread.getThread().start();
		}
	}

	public void freshMoreMyFavourites(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchMoreFavourite(appCtx);
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData > 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 3;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 3;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), FAVOURITE_MORE);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshMyFavourites(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchFavourite(appCtx);
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData > 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 3;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 3;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), FAVOURITE_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshMoreMyStatuses(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchMoreMine(appCtx);
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData > 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), STATUSES_MORE);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshMyStatuses(final Context appCtx, Handler MsgTo,
			int time_batch) {

		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchMine(appCtx);
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData > 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), STATUSES_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshMoreMyMentions(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchMoreMentions(appCtx);
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData > 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 2;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 2;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), MENTION_MORE);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshMyMentions(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchMentions(appCtx);
						if (msgTo != null) {
							// Only a positive count is stored, and only while a handler is set. A
							// negative first-load count still sets obj to null, because the test
							// below is != 0.
							if (hasNewData > 0)
								ClientBinder.this.hasNewData[0] = hasNewData;
							Message msg = new Message();
							if (hasNewData != 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 2;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 2;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), MENTION_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshMyFollowings(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						boolean hasNewData = fetchUserFollowings(appCtx,
								myTag.getUid());
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), FOLLOWING_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshMoreMyFollowings(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						boolean hasNewData = fetchMoreUserFollowings(appCtx,
								myTag.getUid());
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), FOLLOWING_MORE);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshMyFollowers(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						boolean hasNewData = fetchUserFollowers(appCtx,
								myTag.getUid());
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), FOLLOWER_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshMoreMyFollowers(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						boolean hasNewData = fetchMoreUserFollowers(appCtx, myTag.getUid());
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), FOLLOWER_MORE);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshFriendsStatuses(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchFriendsStatuses(appCtx);
						if (msgTo != null) {
							// Same rule as freshMyMentions: only a positive count is stored, and a
							// negative first-load count still counts as data.
							if (hasNewData > 0)
								ClientBinder.this.hasNewData[3] = hasNewData;
							Message msg = new Message();
							if (hasNewData != 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), FRIENDS_STATUS_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshMoreFriendsStatuses(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchMoreFriendsStatuses(appCtx);
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData > 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), FRIENDS_STATUS_MORE);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshCommentsToMe(final Context appCtx, Handler MsgTo,
			int time_batch) {

		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchMyInComments(appCtx);
						if (msgTo != null) {
							Message msg = new Message();
							// Same rule: only a positive count is stored, and any non-zero result
							// is reported as data.
							if (hasNewData > 0)
								ClientBinder.this.hasNewData[1] = hasNewData;
							if (hasNewData != 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), IN_COMMENTS_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshMoreCommentsToMe(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchMoreMyInComments(appCtx);
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData > 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), IN_COMMENTS_MORE);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshMessages(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchMyMessages(appCtx);
						if (msgTo != null) {
							// Same rule: only a positive count is stored. The -2 for sent-only
							// messages is reported as data but is not stored.
							if (hasNewData > 0)
								ClientBinder.this.hasNewData[2] = hasNewData;

							Message msg = new Message();
							if (hasNewData != 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), MESSAGE_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	public void freshMoreMessages(final Context appCtx, Handler MsgTo,
			int time_batch) {
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchMoreMyMessages(appCtx);
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData > 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), MESSAGE_MORE);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshStatusesFromFriend(final Context appCtx, int userId,
			Handler MsgTo, int time_batch) {
		{
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						boolean hasNewData = fetchStatusesFromFriend(appCtx,
								myTag.getUid());
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			// Keyed by the friend's id with STATUSES_NEW, so passing one's own id shares the slot
			// with freshMyStatuses.
			thread.myTag = new FetchTag(userId, STATUSES_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshMoreStatusesFromFriend(final Context appCtx, int userId,
			Handler MsgTo, int time_batch) {
		{
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						boolean hasNewData = fetchMoreStatusesFromFriend(appCtx,
								myTag.getUid());
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(userId, STATUSES_MORE);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshUserFollowings(final Context appCtx, int uid,
			Handler MsgTo, int time_batch) {
		{
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						boolean hasNewData = fetchUserFollowings(appCtx,
								myTag.getUid());
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(uid, FOLLOWING_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshMoreUserFollowings(final Context appCtx, int uid,
			Handler MsgTo, int time_batch) {
		FetchingListThread thread = new FetchingListThread() {
			public void run() {
				try {
					boolean hasNewData = fetchMoreUserFollowings(appCtx, myTag.getUid());
					if (msgTo != null) {
						Message msg = new Message();
						if (hasNewData)
							msg.obj = null;
						else
							msg.obj = new Exception("no_new_data");
						msg.arg2 = timeBatch;
						msg.arg1 = 2;
						msg.what = 0;
						msgTo.sendMessage(msg);
					}
				} catch (TwitterException e) {
					if (msgTo != null) {
						Message msg = new Message();
						msg.obj = e;
						msg.arg2 = timeBatch;
						msg.arg1 = 2;
						msg.what = 0;
						msgTo.sendMessage(msg);
					}
				}
				if (this.getThread() == this) {
					threadMap.remove(myTag);
				}
			}

		};
		thread.msgTo = MsgTo;
		thread.myTag = new FetchTag(uid, FOLLOWING_MORE);
		thread.timeBatch = time_batch;
		thread.updateThreadExist();
		if (thread == thread.getThread()) {
			thread.getThread().start();
		}
	}

	public void freshUserFollowers(final Context appCtx, int uid,
			Handler MsgTo, int time_batch) {
		{
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						boolean hasNewData = fetchUserFollowers(appCtx,
								myTag.getUid());
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(uid, FOLLOWER_NEW);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}

	}

	public void freshMoreUserFollowers(final Context appCtx, int uid,
			Handler MsgTo, int time_batch) {
		{
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						boolean hasNewData = fetchMoreUserFollowers(appCtx, myTag.getUid());
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 2;
							msg.what = 1;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}

			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(uid, FOLLOWER_MORE);
			thread.timeBatch = time_batch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}

	/**
	 * The reply uses msgWhat with arg1 set to feedbackId, and obj is null or the TwitterException.
	 */
	public void publishStatus(final Context appCtx, final int feedbackId,
			final String contentToPub, final float lati, final float longi,
			final Handler MsgTo, final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				try {
					// Needed after tmpLogin(), which leaves the client without a token. The token
					// obtained is set on the shared client.
					if (myself == null)
						twitter.setOAuthAccessToken(twitter.getXAuthAccessToken(MY_NAME, MY_PASSWD));
					twitter.updateStatus(contentToPub, lati,
							longi, dbHelper);
					dbHelper.close();
					dbHelper = null;

					if (MsgTo != null) {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.arg1 = feedbackId;
						msg.obj = null;
						MsgTo.sendMessage(msg);
					}
				} catch (TwitterException e) {
					if (dbHelper != null)
						dbHelper.close();
					if (MsgTo != null) {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.obj = e;
						msg.arg1 = feedbackId;
						MsgTo.sendMessage(msg);
					}
				}
			}
		};
		thread.start();
	}

	public void publishStatusWithBmp(final Context appCtx, final int feedbackId,
			final String contentToPub, final float lati, final float longi,
			final Bitmap imgBmp, final Handler MsgTo, final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				try {
					// Same per-call authorisation as publishStatus while no profile is loaded.
					if (myself == null)
						twitter.setOAuthAccessToken(twitter.getXAuthAccessToken(MY_NAME, MY_PASSWD));
					twitter.uploadStatus(contentToPub, imgBmp,
							lati, longi, dbHelper);

					dbHelper.close();

					dbHelper = null;

					if (MsgTo != null) {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.obj = null;
						msg.arg1 = feedbackId;
						MsgTo.sendMessage(msg);
					}
				} catch (TwitterException e) {
					if (dbHelper != null)
						dbHelper.close();
					if (MsgTo != null) {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.obj = e;
						msg.arg1 = feedbackId;
						MsgTo.sendMessage(msg);
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Returns false when there is no profile id or no matching row. Fields are copied into the
	 * existing object, so everything holding myself sees the update.
	 */
	public boolean updateMySelf(DbConnector dbReader) {
		boolean ret = true;
		if (myself == null || myself.getId() == 0)
			return false;
		Cursor search_ret = dbReader.queryUser("_id = ?",
				new String[] { myself.getId() + "" }, null, null, null);
		if (search_ret.moveToFirst()) {
			UserTable.SetProfileUserFromCursor(search_ret, myself);
		} else
			ret = false;
		search_ret.close();
		return ret;
	}

	Thread updateHeadThread = null;

	public void updateUserHeadBmp(final Context appCtx, final Bitmap bmp,
			final Handler MsgTo, final int MsgWhat) {
		// Only one upload runs at a time; a call made while one is running is dropped without a
		// reply.
		if (updateHeadThread == null) {
			updateHeadThread = new Thread() {
				public void run() {
					DbConnector dbHelper = DbConnector.getConnector(appCtx);

					try {
						twitter.uploadProfileImage(bmp, dbHelper);
						updateMySelf(dbHelper);
						if (MsgTo != null) {
							Message msg = new Message();
							msg.what = MsgWhat;
							msg.arg1 = 1;
							MsgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (MsgTo != null) {
							Message msg = new Message();
							msg.what = MsgWhat;
							msg.obj = e;
							msg.arg1 = 2;
							MsgTo.sendMessage(msg);
						}
					}
					dbHelper.close();

					// Cleared at the end so the next call can start an upload. The reply's arg1 is
					// 1 for success and 2 for failure.
					updateHeadThread = null;
				}
			};
			updateHeadThread.start();
		}
	}

	/**
	 * Needs a loaded profile, because myself.getId() selects the per-account database.
	 */
	public void deleteFriend(final Context appCtx, final int userid,
			final Handler MsgTo, final int MsgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
						appCtx, myself.getId());
				try {

					User user = twitter.destroyFriendship(userid + "", dbHelper);
					userDbHelper.removeFriend(user.getId());

					if (MsgTo != null) {
						Message msg = new Message();
						msg.what = MsgWhat;
						msg.arg1 = userid;
						MsgTo.sendMessage(msg);
					}

					MainPage.followingChanged = true;
					if (MainPage.isAlive() && MainPage.getHandler() != null) {
						Message msgToMain = new Message();
						msgToMain.what = 16;
						msgToMain.arg1 = 12;

						MainPage.getHandler().sendMessage(msgToMain);
					}

				} catch (TwitterException e) {
					if (MsgTo != null) {
						Message msg = new Message();
						msg.what = MsgWhat;
						msg.arg1 = userid;
						msg.obj = e;
						MsgTo.sendMessage(msg);
					}
				}
				dbHelper.close();

				userDbHelper.close();
			}
		};
		thread.start();
	}
/**
 * add friend
 */
	public void addFriend(final Context appCtx, final int userid,
			final Handler MsgTo, final int MsgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
						appCtx, myself.getId());
				try {
					User user = twitter.createFriendship(userid + "", dbHelper);
					// The new friend is stored both in the followings list, at position 0, and as
					// a friendship flag.
					userDbHelper.insertFriend(0, user.getId(), 0);
					userDbHelper.insertFriendShip(0, user.getId(), true);
					dbHelper.close();
					dbHelper = null;

					userDbHelper.close();
					userDbHelper = null;
					if (MsgTo != null) {
						Message msg = new Message();
						msg.what = MsgWhat;
						msg.arg1 = userid;
						MsgTo.sendMessage(msg);
					}

					MainPage.followingChanged = true;
					if (MainPage.isAlive() && MainPage.getHandler() != null) {
						Message msgToMain = new Message();
						msgToMain.what = 16;
						msgToMain.arg1 = 11;

						MainPage.getHandler().sendMessage(msgToMain);
					}
				} catch (TwitterException e) {
					if (dbHelper != null)
						dbHelper.close();
					if (userDbHelper != null)
						userDbHelper.close();
					if (MsgTo != null) {
						Message msg = new Message();
						msg.what = MsgWhat;
						msg.arg1 = userid;
						msg.obj = e;
						MsgTo.sendMessage(msg);
					}
				}
			}
		};
		thread.start();
	}

	public void Comment(final Context appCtx, final long statusId,
			final String content, final Handler msgTo, final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				try {

					twitter.updateComment(id, -1L, this.content, dbHelper);

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 1;
					dbHelper.close();
					dbHelper = null;
					if (msgTo != null) {
						msgTo.sendMessage(msg);
					}
					// The comments to me are refreshed after the success reply has already been
					// sent.
					fetchMyInComments(appCtx);
				} catch (TwitterException e) {
					if (dbHelper != null)
						dbHelper.close();

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 2;
					// On failure, obj carries the unsent text back to the caller.
					msg.obj = this.content;
					if (msgTo != null)
						msgTo.sendMessage(msg);
				}
			}
		};
		thread.id = statusId;
		thread.content = content;
		thread.start();
	}

	public void reply(final Context appCtx, final long statusId,
			final long cmtId, final String content, final Handler msgTo,
			final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				try {

					// The maxId field carries the id of the comment being replied to.
					twitter.reply(id, maxId, this.content, dbHelper);

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 1;
					dbHelper.close();

					dbHelper = null;
					if (msgTo != null) {
						msgTo.sendMessage(msg);
					}
					fetchMyInComments(appCtx);
				} catch (TwitterException e) {
					if (dbHelper != null)
						dbHelper.close();

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 2;
					msg.obj = this.content;
					if (msgTo != null)
						msgTo.sendMessage(msg);
				}
			}
		};
		thread.id = statusId;
		thread.maxId = cmtId;
		thread.content = content;
		thread.start();
	}

	public void addToFavourite(final Context appCtx, final long statusId,
			final Handler msgTo, final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				try {

					twitter.createFavorite(id, dbHelper);

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 1;
					dbHelper.close();

					dbHelper = null;
					if (msgTo != null) {
						msgTo.sendMessage(msg);
					}
					fetchFavourite(appCtx);
				} catch (TwitterException e) {
					if (dbHelper != null)
						dbHelper.close();

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 2;
					if (msgTo != null)
						msgTo.sendMessage(msg);
				}
			}
		};
		thread.id = statusId;
		thread.start();
	}

	public void deleteComment(final Context appCtx, final long commentId,
			final Handler msgTo, final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
						appCtx, myself.getId());
				try {

					twitter.destroyComment(id, dbHelper);
					userDbHelper.removeComment(id);

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 1;
					dbHelper.close();

					userDbHelper.close();
					if (msgTo != null) {
						msgTo.sendMessage(msg);
					}
				} catch (TwitterException e) {
					if (dbHelper != null)
						dbHelper.close();
					// A 400 status is handled like success: the local row is removed and arg1 1 is
					// sent.
					if (e.getStatusCode() == 400) {
						userDbHelper.removeComment(id);

						Message msg = new Message();
						msg.what = msgWhat;
						msg.arg1 = 1;
						if (msgTo != null) {
							msgTo.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.arg1 = 2;
						if (msgTo != null)
							msgTo.sendMessage(msg);
					}
					if (userDbHelper != null)
						userDbHelper.close();
				}
			}
		};
		thread.id = commentId;
		thread.start();
	}

	public void deleteFavourite(final Context appCtx, final long statusId,
			final Handler msgTo, final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
						appCtx, myself.getId());

				try {
					twitter.destroyFavorite(id, dbHelper);
					userDbHelper.removeFavourite(id);

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 1;
					dbHelper.close();
					userDbHelper.close();

					dbHelper = null;
					userDbHelper = null;
					if (msgTo != null) {
						msgTo.sendMessage(msg);
					}
				} catch (TwitterException e) {
					if (dbHelper != null)
						dbHelper.close();
					if (e.getStatusCode() == 400) {
						userDbHelper.removeFavourite(id);

						Message msg = new Message();
						msg.what = msgWhat;
						msg.arg1 = 1;
						if (msgTo != null) {
							msgTo.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.arg1 = 2;
						if (msgTo != null)
							msgTo.sendMessage(msg);
					}
					if (userDbHelper != null)
						userDbHelper.close();
				}
			}
		};
		thread.id = statusId;
		thread.start();
	}

	public void deleteMessage(final Context appCtx, final long directMsgId,
			final Handler msgTo, final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
						appCtx, myself.getId());

				try {
					// Called with a null connector, unlike the other deletions.
					twitter.destroyDirectMessage(id, null);
					userDbHelper.removeMessage(id, appCtx);
					userDbHelper.close();
					userDbHelper = null;

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 1;
					if (msgTo != null) {
						msgTo.sendMessage(msg);
					}
				} catch (TwitterException e) {
					if (e.getStatusCode() == 400) {
						userDbHelper.removeMessage(id, appCtx);

						Message msg = new Message();
						msg.what = msgWhat;
						msg.arg1 = 1;
						if (msgTo != null) {
							msgTo.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.arg1 = 2;
						if (msgTo != null)
							msgTo.sendMessage(msg);
					}
					if (userDbHelper != null)
						userDbHelper.close();
				}
			}
		};
		thread.id = directMsgId;
		thread.start();
	}

	public void deleteStatus(final Context appCtx, final long statusId,
			final Handler msgTo, final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
						appCtx, myself.getId());
				try {

					twitter.destroyStatus(id, dbHelper);
					userDbHelper.removeStatus(id);
					dbHelper.close();
					userDbHelper.close();
					dbHelper = null;
					userDbHelper = null;

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 1;
					if (msgTo != null) {
						msgTo.sendMessage(msg);
					}
				} catch (TwitterException e) {
					if (userDbHelper != null)
						userDbHelper.close();
					if (dbHelper != null)
						dbHelper.close();
					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 2;
					if (msgTo != null)
						msgTo.sendMessage(msg);
				}
			}
		};
		thread.id = statusId;
		thread.start();
	}

	public void updateProfile(final Context appCtx, String name,
			String gender, String province, String city, String description,
			final Handler msgTo, final int msgWhat) {
		final String userName = name;
		final String userGender = gender;
		final String userProvince = province;
		final String userCity = city;
		final String userDescription = description;
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				try {
					twitter.updateProfile(userName, userGender, userProvince,
							userCity, userDescription, dbHelper);
					updateMySelf(dbHelper);
					dbHelper.close();
					dbHelper = null;

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 1;
					if (msgTo != null) {
						msgTo.sendMessage(msg);
					}
				} catch (TwitterException e) {
					if (dbHelper != null)
						dbHelper.close();
					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 2;
					if (msgTo != null)
						msgTo.sendMessage(msg);
				}
			}
		};
		thread.start();
	}

	public void sendMessage(final Context appCtx, String name, String msg,
			final Handler msgTo, final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				try {
					Cursor searchName = dbHelper.queryUser("name like ?",
							new String[] { this.name }, null, null, null);
					// 0 means the receiver is not known locally, so the user is then looked up
					// online by name.
					int recverId = 0;
					if (searchName.moveToFirst()) {
						recverId = searchName.getInt(0);
					}
					searchName.close();

					if (recverId == 0) {
						User user = twitter.showUser(this.name, dbHelper);
						recverId = user.getId();
					}

					twitter.sendDirectMessage(recverId + "", content, dbHelper);
					dbHelper.close();

					dbHelper = null;

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 1;
					if (msgTo != null) {
						msgTo.sendMessage(msg);
					}
				} catch (TwitterException e) {
					dbHelper.close();

					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 2;
					// On failure, obj carries the message text back to the caller.
					msg.obj = this.content;
					if (msgTo != null)
						msgTo.sendMessage(msg);
				}
			}
		};
		thread.content = msg;
		thread.name = name;
		thread.start();
	}

	public void publishRepost(final Context appCtx, final long statusId,
			final String content, final int alsoCmt, final Handler msgTo,
			final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {

				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				try {

					twitter.retweetStatus(id, this.content, alsoCmt, dbHelper);

					Message msg = new Message();
					dbHelper.close();
					dbHelper = null;

					msg.what = msgWhat;
					msg.arg1 = 1;
					if (msgTo != null) {
						msgTo.sendMessage(msg);
					}

				} catch (TwitterException e) {
					if (dbHelper != null)
						dbHelper.close();
					Message msg = new Message();
					msg.what = msgWhat;
					msg.arg1 = 2;
					msg.obj = this.content;
					if (msgTo != null)
						msgTo.sendMessage(msg);
				}
			}
		};
		thread.id = statusId;
		thread.content = content;
		thread.start();
	}

	public void freshMyProfile(final Handler freshingHandler, final String tokenIn,
			final String secretIn, final int msgWhat, final Context appCtx) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {

				try {
					String passwd = MY_PASSWD;

					String token;
					String secret;
					// A supplied token and secret are used as they are. Otherwise an XAuth token
					// is obtained from name and password and set on the client.
					if (tokenIn.length() != 0 && secretIn.length() != 0) {
						token = tokenIn;
						secret = secretIn;
					} else {
						AccessToken accesstoken = twitter.getXAuthAccessToken(MY_NAME,
								MY_PASSWD);

						twitter.setOAuthAccessToken(accesstoken);
						token = accesstoken.getToken();
						secret = accesstoken.getTokenSecret();
						// Once a token exists, the password is saved as an empty string, so later
						// logins rely on the token.
						if (token.length() > 0 && secret.length() > 0)
							passwd = "";
					}

					fetchMyProfile(appCtx);

					// The handler hears of success before KeepUserName saves the account.
					if (freshingHandler != null) {
						Message msgToMain = new Message();
						msgToMain.what = msgWhat;
						freshingHandler.sendMessage(msgToMain);
					}
					TwitterAccount.KeepUserName(appCtx, MY_NAME, passwd, myself,
							token, secret);

				} catch (TwitterException e) {
					e.printStackTrace();
					if (freshingHandler != null) {
						Message msgToMain = new Message();
						msgToMain.what = msgWhat;
						msgToMain.obj = e;
						freshingHandler.sendMessage(msgToMain);
					}
				}
			}
		};
		thread.start();
	}

	public void freshUserProfile(final Context appCtx, final int userid,
			final Handler freshingHandler, final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
						appCtx, myself.getId());
				try {
					twitter.showUser(userid, dbHelper);
					// Friendship data is stored only for other users. Element 1 of
					// showFriendships() is used: its isFollowedBy goes to list 0 and its
					// isFollowing goes to list 1.
					if (userid != myself.getId()) {

						Friendship target = twitter
								.showFriendships(userid)[1];
						if (target.isFollowedBy())
							userDbHelper.insertFriendShip(0, target.getId(),
									true);
						else
							userDbHelper.insertFriendShip(0, target.getId(),
									false);
						if (target.isFollowing())
							userDbHelper.insertFriendShip(1, target.getId(),
									true);
						else
							userDbHelper.insertFriendShip(1, target.getId(),
									false);
					}

					dbHelper.close();
					userDbHelper.close();

					dbHelper = null;
					userDbHelper = null;

					if (freshingHandler != null) {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.arg1 = userid;
						freshingHandler.sendMessage(msg);
					}
				} catch (TwitterException e) {
					if (userDbHelper != null)
						userDbHelper.close();
					if (dbHelper != null)
						dbHelper.close();
					if (freshingHandler != null) {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.obj = e;
						msg.arg1 = userid;
						freshingHandler.sendMessage(msg);
					}
				}
			}
		};
		thread.start();
	}

	public void freshUserFriendShip(final Context appCtx, final int userid,
			final Handler freshingHandler, final int msgWhat) {
		TwitterThread thread = new TwitterThread(-1, -1) {
			public void run() {
				DbConnector dbHelper = DbConnector.getConnector(appCtx);
				UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
						appCtx, myself.getId());
				try {
					Cursor searchName = dbHelper.queryUser("_id = ?",
							new String[] { userid + "" }, null, null, null);
					if (!searchName.moveToFirst()) {
						searchName.close();
						twitter.showUser(userid, dbHelper);
					} else {
						searchName.close();
					}
					if (userid != myself.getId()) {

						Friendship target = twitter
								.showFriendships(userid)[1];
						if (target.isFollowedBy())
							userDbHelper.insertFriendShip(0, target.getId(),
									true);
						else
							userDbHelper.insertFriendShip(0, target.getId(),
									false);
						if (target.isFollowing())
							userDbHelper.insertFriendShip(1, target.getId(),
									true);
						else
							userDbHelper.insertFriendShip(1, target.getId(),
									false);
					}

					userDbHelper.close();
					dbHelper.close();

					userDbHelper = null;
					dbHelper = null;

					if (freshingHandler != null) {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.arg1 = userid;
						freshingHandler.sendMessage(msg);
					}
				} catch (TwitterException e) {
					if (userDbHelper != null) {
						userDbHelper.close();
					}
					dbHelper.close();

					if (freshingHandler != null) {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.obj = e;
						msg.arg1 = userid;
						freshingHandler.sendMessage(msg);
					}
				} catch (NullPointerException e) {
					// A NullPointerException is turned into a TwitterException reply, so the
					// handler always gets an answer.
					if (userDbHelper != null) {
						userDbHelper.close();
					}
					if (dbHelper != null) {
						dbHelper.close();
					}

					if (freshingHandler != null) {
						Message msg = new Message();
						msg.what = msgWhat;
						msg.obj = new TwitterException("Null Pointer");
						msg.arg1 = userid;
						freshingHandler.sendMessage(msg);
					}
				}
			}
		};
		thread.start();
	}

	public void freshHotTopicList(Handler MsgTo,int timeBatch){
		
		if (myself != null) {
			FetchingListThread thread = new FetchingListThread() {
				public void run() {
					try {
						int hasNewData = fetchHotTopicList();
						if (msgTo != null) {
							Message msg = new Message();
							if (hasNewData > 0)
								msg.obj = null;
							else
								msg.obj = new Exception("no_new_data");
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					} catch (TwitterException e) {
						if (msgTo != null) {
							Message msg = new Message();
							msg.obj = e;
							msg.arg2 = timeBatch;
							msg.arg1 = 1;
							msg.what = 0;
							msgTo.sendMessage(msg);
						}
					}
					if (this.getThread() == this) {
						threadMap.remove(myTag);
					}
				}
			};
			thread.msgTo = MsgTo;
			thread.myTag = new FetchTag(myself.getId(), HOT_TOPICS);
			thread.timeBatch = timeBatch;
			thread.updateThreadExist();
			if (thread == thread.getThread()) {
				thread.getThread().start();
			}
		}
	}
	private static final String HotTopicListUrl = "http://topics.example/searchkey/";
	/**
	 * Returns 0 when logged out. The cached list is replaced only by a non-empty result. The count
	 * returned is half the number of entries, for example 5 for 10.
	 */
	private int fetchHotTopicList() throws TwitterException {
		List<String> ret = null;
		if(twitter == null)
			return 0;
		else
			ret = twitter.getListFromTxt(HotTopicListUrl);
		if(ret!=null && ret.size()>0)
			hotTopicList = ret;
		return ret == null ? 0 : ret.size()/2;
	}

	private int fetchMoreCommentsByMe(Context appCtx) throws TwitterException {
		int ret = 0;
		Paging paging = new Paging();
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		// The stored bound is the limit for older items: maxId since_id - 1 asks for items below
		// it, 10 at a time. 0 means nothing is stored yet, so the call falls back to a refresh.
		long since_id = userDbHelper.queryMaxComment(1);
		if (since_id == 0) {
			userDbHelper.close();

			dbHelper.close();
			ret = fetchCommentsByMe(appCtx);
		} else {
			paging.setMaxId(since_id - 1);
			paging.setCount(10);

			try {
				List<Comment> newComments = twitter.getCommentsByMe(paging,
						dbHelper);
				for (int i = 0; i < newComments.size(); i++) {
					userDbHelper.insertComment(1,
							newComments.get(i).getId());
				}
				ret = newComments.size();
			} catch (TwitterException e) {
				userDbHelper.close();
				dbHelper.close();
				throw e;
			}

			userDbHelper.close();
			dbHelper.close();
		}
		return ret;
	}

	private int fetchCommentsByMe(Context appCtx) throws TwitterException {
		int ret = 0;
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		long since_id = userDbHelper.querySinceComment(1);
		try {
			if (since_id == 0) {
				Paging paging = new Paging();
				paging.setCount(10);
				List<Comment> newComments = twitter.getCommentsByMe(paging,
						dbHelper);
				ret = newComments.size();
				for (int i = 0; i < newComments.size(); i++) {
					userDbHelper.insertComment(1,
							newComments.get(i).getId());
				}
			} else {
				int pageSize = 20;
				Paging paging = new Paging();
				// since_id - 1 makes the stored newest item come back with the page, and it is
				// then counted out of ret. If it did not come back although fewer than 19 items
				// arrived, it is inserted again. For example, 5 items without it give ret 5 and
				// the re-insert; 5 items including it give ret 4 and no re-insert.
				paging.setSinceId(since_id - 1);
				paging.setCount(pageSize);
				List<Comment> newComments = twitter.getCommentsByMe(paging,
						dbHelper);
				ret = newComments.size();
				for (int i = 0; i < newComments.size(); i++) {
					if (newComments.get(i).getId() == since_id)
						ret--;
					userDbHelper.insertComment(1,
							newComments.get(i).getId());
				}

				if (ret == newComments.size() && ret > 0 && ret < pageSize - 1) {
					userDbHelper.insertComment(1, since_id);
				}
			}

		} catch (TwitterException e) {
			userDbHelper.close();
			dbHelper.close();
			throw e;
		}
		userDbHelper.close();
		dbHelper.close();
		return ret;
	}

	private int fetchMoreMine(Context appCtx) throws TwitterException {
		int ret = 0;
		Paging paging = new Paging();

		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		long since_id = userDbHelper.queryMaxStatus(1);
		if (since_id == 0) {
			userDbHelper.close();

			dbHelper.close();
			ret = fetchMine(appCtx);
		} else {
			paging.setMaxId(since_id - 1);
			paging.setCount(10);

			try {
				List<Status> statuses = twitter.getUserTimeline(paging,
						dbHelper);
				for (int i = 0; i < statuses.size(); i++) {
					userDbHelper.insertStatus(1, statuses.get(i).getId());
				}
				ret = statuses.size();
			} catch (TwitterException e) {
				userDbHelper.close();
				dbHelper.close();
				throw e;
			}

			userDbHelper.close();
			dbHelper.close();
		}
		return ret;
	}

	private int fetchMine(Context appCtx) throws TwitterException {
		int ret = 0;
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		long since_id = userDbHelper.querySinceStatus(1);
		try {
			if (since_id == 0) {
				Paging paging = new Paging();
				paging.setCount(10);
				List<Status> statuses = twitter.getUserTimeline(paging,
						dbHelper);
				for (int i = 0; i < statuses.size(); i++) {
					userDbHelper.insertStatus(1, statuses.get(i).getId());
				}
				ret = statuses.size();
			} else {
				int pageSize = 20;
				Paging paging = new Paging();
				// Uses the same since_id - 1 rule as fetchCommentsByMe: the echoed stored id is
				// not counted, and it is re-inserted when it is missing from a page of fewer than
				// 19.
				paging.setSinceId(since_id - 1);
				paging.setCount(pageSize);
				List<Status> statuses = twitter.getUserTimeline(paging,
						dbHelper);
				ret = statuses.size();
				for (int i = 0; i < statuses.size(); i++) {
					if (statuses.get(i).getId() == since_id)
						ret--;
					userDbHelper.insertStatus(1, statuses.get(i).getId());
				}

				if (ret == statuses.size() && ret > 0 && ret < pageSize - 1) {
					userDbHelper.insertStatus(1, since_id);
				}
			}

		} catch (TwitterException e) {
			userDbHelper.close();
			dbHelper.close();
			throw e;
		}
		userDbHelper.close();
		dbHelper.close();
		return ret;
	}

	private int fetchMoreMentions(Context appCtx) throws TwitterException {
		int ret = 0;
		Paging paging = new Paging();

		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		long since_id = userDbHelper.queryMaxStatus(2);
		if (since_id == 0) {
			userDbHelper.close();

			dbHelper.close();
			ret = fetchMentions(appCtx);
		} else {
			paging.setMaxId(since_id - 1);
			paging.setCount(10);

			try {
				List<Status> statuses = twitter.getMentions(paging, dbHelper);
				for (int i = 0; i < statuses.size(); i++) {
					userDbHelper.insertStatus(2, statuses.get(i).getId());
				}
				ret = statuses.size();
			} catch (TwitterException e) {
				userDbHelper.close();
				dbHelper.close();
				throw e;
			}
			userDbHelper.close();
			dbHelper.close();
		}
		return ret;
	}

	private int fetchMentions(Context appCtx) throws TwitterException {
		int ret = 0;
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		long since_id = userDbHelper.querySinceStatus(2);
		try {
			// Returns the number of new items, or minus the number fetched on a first load.
			if (since_id != 0) {
				int pageSize = 20;
				Paging paging = new Paging();
				paging.setSinceId(since_id - 1);
				paging.setCount(pageSize);
				List<Status> statuses = twitter.getMentions(paging, dbHelper);
				ret = statuses.size();
				for (int i = 0; i < statuses.size(); i++) {
					long status_id = statuses.get(i).getId();
					if (status_id != since_id)
						loadMention(status_id);
					else
						ret--;
					userDbHelper.insertStatus(2, status_id);
				}

				if (ret == statuses.size() && ret > 0 && ret < pageSize - 1) {
					userDbHelper.insertStatus(2, since_id);
				}
			} else {
				Paging paging = new Paging();
				paging.setCount(10);
				List<Status> statuses = twitter.getMentions(paging, dbHelper);
				// On a first load this is negative, for example -10 for 10 mentions. All of them
				// are marked read, and the unread marker is set from the last item of the page.
				ret = -statuses.size();
				if (statuses.size() != 0) {
					notReadList.updateMention(
							statuses.get(statuses.size() - 1).getId());
					for (int i = 0; i < statuses.size(); i++) {
						long status_id = statuses.get(i).getId();
						notReadList.readStatus(status_id);
						userDbHelper.insertStatus(2, status_id);
					}
				}
			}

		} catch (TwitterException e) {
			userDbHelper.close();
			dbHelper.close();
			throw e;
		}

		userDbHelper.close();
		dbHelper.close();
		return ret;
	}

	private int fetchMoreFavourite(Context appCtx) throws TwitterException {
		int ret = 0;

		int pageSize = 20;

		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		int nowHave = userDbHelper.queryFavorCount();

		if (nowHave == 0) {
			ret = fetchFavourite(appCtx);
		} else {
			// The next page is derived from the stored count at 20 per page: 25 stored gives page
			// 2, 45 gives page 3.
			int nextPage = nowHave / pageSize;
			if (nextPage * pageSize == nowHave)
				nextPage++;

			nextPage++;
			DbConnector dbHelper = DbConnector.getConnector(appCtx);
			try {
				List<Status> statuses = twitter.getFavorites(nextPage, dbHelper);
				for (int i = 0; i < statuses.size(); i++) {
					userDbHelper.insertStatus(3, statuses.get(i).getId());
				}

				// The result is the growth of the stored favourite count, not the size of the
				// page.
				ret = userDbHelper.queryFavorCount() - nowHave;
			} catch (TwitterException e) {
				userDbHelper.close();
				dbHelper.close();
				throw e;
			}

			userDbHelper.close();
			dbHelper.close();
		}
		return ret;
	}

	private int fetchFavourite(Context appCtx) throws TwitterException {
		int ret = 0;
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		try {
			List<Status> statuses = twitter.getFavorites(dbHelper);
			ret = statuses.size();
			for (int i = 0; i < statuses.size(); i++) {
				userDbHelper.insertStatus(3, statuses.get(i).getId());
			}

		} catch (TwitterException e) {
			userDbHelper.close();
			dbHelper.close();
			throw e;
		}
		dbHelper.close();
		userDbHelper.close();
		return ret;
	}

	private boolean fetchUserFollowings(Context appCtx, int uid)
			throws TwitterException {
		boolean ret = true;

		int[] friends_id = twitter.getFriendsIDs(uid).getIds();
		// ret is false only when the id list is empty. The page request below always asks for 12,
		// whatever pageSize is.
		int pageSize = 20;

		if (pageSize > friends_id.length)
			pageSize = friends_id.length;
		if (pageSize == 0)
			ret = false;
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				uid);
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		try {
			Users newlist = twitter.getFriendsByCursor(uid, null, 0L, 12L,
					dbHelper);
			for (int k = 0; k < newlist.getList().size(); k++) {
				// Positions start at 1, in the order the list was returned.
				userDbHelper.insertFriend(0, newlist.getList().get(k).getId(),
						k + 1);
			}

			// Friendship flags are written only when the list is the own account's.
			if (uid == myself.getId())
				for (int i : friends_id) {
					userDbHelper.insertFriendShip(0, i, true);
				}
		} catch (TwitterException e) {
			userDbHelper.close();
			dbHelper.close();
			throw e;
		}

		dbHelper.close();

		userDbHelper.close();

		return ret;
	}

	private boolean fetchUserFollowers(Context appCtx, int uid)
			throws TwitterException {
		boolean ret = true;

		int[] followers_id = twitter.getFollowersIDs(uid).getIds();
		// Asks for up to 12, or fewer when the account has fewer followers; 0 makes ret false.
		int pageSize = 12;
		if (pageSize > followers_id.length)
			pageSize = followers_id.length;
		if (pageSize == 0)
			ret = false;

		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				uid);
		try {
			Users newlist = twitter.getFollowersByCursor(uid, null, 0L,
					pageSize, dbHelper);
			for (int k = 0; k < newlist.getList().size(); k++) {
				userDbHelper.insertFriend(1, newlist.getList().get(k).getId(),
						k + 1);
			}
		} catch (TwitterException e) {
			userDbHelper.close();
			dbHelper.close();
			throw e;
		}
		dbHelper.close();
		userDbHelper.close();
		return ret;
	}

	private boolean fetchMoreUserFollowings(Context appCtx, int uid)
			throws TwitterException {
		boolean ret = false;
		long pageSize = 12;

		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				uid);
		// Continues after the highest stored position. For example, with 12 stored, the new rows
		// get positions 13 to 24.
		int cur_cursor = userDbHelper.getMaxFriendCursor(0);
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		try {

			Users newUser = twitter.getFriendsByCursor(uid, null, cur_cursor,
					pageSize, dbHelper);

			if (newUser.getList().size() > 0)
				ret = true;
			for (int k = 0; k < newUser.getList().size(); k++) {
				int id = newUser.getList().get(k).getId();
				userDbHelper.insertFriend(0, id, k + cur_cursor + 1);
				if (uid == myself.getId()) {
					userDbHelper.insertFriendShip(0, id, true);
				}
			}
		} catch (TwitterException e) {
			userDbHelper.close();
			dbHelper.close();
			throw e;
		}

		dbHelper.close();
		userDbHelper.close();
		return ret;
	}

	private boolean fetchMoreUserFollowers(Context appCtx, int uid)
			throws TwitterException {
		boolean ret = false;
		long pageSize = 12;

		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				uid);
		int cur_cursor = userDbHelper.getMaxFriendCursor(1);
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		try {

			Users newUser = twitter.getFollowersByCursor(uid, null, cur_cursor,
					pageSize, dbHelper);

			if (newUser.getList().size() > 0)
				ret = true;
			for (int k = 0; k < newUser.getList().size(); k++) {
				userDbHelper.insertFriend(1, newUser.getList().get(k).getId(),
						k + cur_cursor + 1);
			}
		} catch (TwitterException e) {
			userDbHelper.close();
			dbHelper.close();
			throw e;
		}
		dbHelper.close();
		userDbHelper.close();
		return ret;
	}

	private int fetchFriendsStatuses(Context appCtx) throws TwitterException {
		// Throws when logged out, unlike the other fetches, which use the client directly.
		if (twitter == null)
			throw new TwitterException("no login");
		int ret = 0;
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		long since_id = userDbHelper.querySinceStatus(0);
		try {
			if (since_id == 0) {
				Paging paging = new Paging();
				paging.setCount(10);
				List<Status> statuses = twitter.getFriendsTimeline(paging,
						dbHelper);
				// A first load (nothing stored yet) returns minus the number fetched and marks
				// every item read, so only later arrivals count as unread. For example, 10
				// statuses give -10.
				ret = -statuses.size();
				if (statuses.size() != 0) {
					notReadList.updateStatus(
							statuses.get(statuses.size() - 1).getId());
				}
				for (int i = 0; i < statuses.size(); i++) {

					long status_id = statuses.get(i).getId();
					notReadList.readStatus(status_id);
					userDbHelper.insertStatus(0, status_id);
				}
			} else {
				int pageSize = 20;
				Paging paging = new Paging();
				paging.setSinceId(since_id - 1);
				paging.setCount(pageSize);
				List<Status> statuses = twitter.getFriendsTimeline(paging,
						dbHelper);
				ret = statuses.size();
				for (int i = 0; i < statuses.size(); i++) {
					long status_id = statuses.get(i).getId();
					// The stored newest status comes back because of since_id - 1; it is counted
					// out and not marked unread. Every other id is loaded into the unread list.
					if (status_id != since_id)
						loadStatus(status_id);
					else
						ret--;
					userDbHelper.insertStatus(0, status_id);
				}

				if (ret == statuses.size() && ret > 0 && ret < pageSize - 1) {
					userDbHelper.insertStatus(0, since_id);
				}
			}
		} catch (TwitterException e) {
			userDbHelper.close();
			dbHelper.close();
			throw e;
		}
		userDbHelper.close();
		dbHelper.close();
		return ret;
	}

	private int fetchMoreFriendsStatuses(Context appCtx) throws TwitterException {
		int ret = 0;
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		long since_id = userDbHelper.queryMaxStatus(0);
		if (since_id == 0) {
			userDbHelper.close();

			dbHelper.close();
			ret = fetchFriendsStatuses(appCtx);
		} else {
			Paging paging = new Paging();
			paging.setMaxId(since_id - 1);
			paging.setCount(10);

			try {
				List<Status> statuses = twitter.getFriendsTimeline(paging,
						dbHelper);
				for (int i = 0; i < statuses.size(); i++) {
					userDbHelper.insertStatus(0, statuses.get(i).getId());
				}
				ret = statuses.size();
			} catch (TwitterException e) {
				userDbHelper.close();
				dbHelper.close();
				throw e;
			}

			userDbHelper.close();
			dbHelper.close();
		}
		return ret;
	}

	private int fetchMyInComments(Context appCtx) throws TwitterException {
		List<Comment> newComments;
		int ret = 0;
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		long since_id = userDbHelper.querySinceComment(0);
		try {
			if (since_id == 0) {
				int pageSize = 10;
				Paging paging = new Paging();
				paging.setCount(pageSize);
				newComments = twitter.getCommentsToMe(paging, dbHelper);
				ret = -newComments.size();
				if (newComments.isEmpty())
					return 0;
				notReadList.updateComment(
						newComments.get(-ret - 1).getId());
				for (int i = 0; i < newComments.size(); i++) {
					Comment cmt = newComments.get(i);
					long status_id = cmt.getId();
					notReadList.readComment(status_id);
					userDbHelper.insertComment(0,
							status_id);
				}
			} else {
				int pageSize = 10;
				Paging paging = new Paging();
				paging.setSinceId(since_id - 1);
				paging.setCount(pageSize);
				newComments = twitter.getCommentsToMe(paging, dbHelper);
				for (int i = 0; i < newComments.size(); i++) {
					Comment cmt = newComments.get(i);
					long status_id = cmt.getId();
					// Here only ids above the stored newest count as new, not every id that
					// differs from it.
					if (status_id > since_id) {
						loadComment(status_id);
						ret++;
					}
					userDbHelper.insertComment(0, status_id);
				}

				if (ret == newComments.size() && ret > 0 && ret < pageSize - 1) {
					userDbHelper.insertComment(0, since_id);
				}
			}
		} catch (TwitterException e) {
			userDbHelper.close();
			dbHelper.close();
			throw e;
		}
		dbHelper.close();
		userDbHelper.close();

		return ret;
	}

	private int fetchMoreMyInComments(Context appCtx) throws TwitterException {
		List<Comment> newComments;
		int ret = 0;

		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		long since_id = userDbHelper.queryMaxComment(0);
		if (since_id == 0) {
			ret = fetchMyInComments(appCtx);
		} else {
			Paging paging = new Paging();
			paging.setMaxId(since_id - 1);
			paging.setCount(10);
			DbConnector dbHelper = DbConnector.getConnector(appCtx);
			try {
				newComments = twitter.getCommentsToMe(paging, dbHelper);
				if (newComments.isEmpty())
					return 0;
				for (int i = 0; i < newComments.size(); i++) {
					Comment cmt = newComments.get(i);
					long status_id = cmt.getId();
					userDbHelper.insertComment(0, status_id);
					ret++;
				}
			} catch (TwitterException e) {
				userDbHelper.close();
				dbHelper.close();
				throw e;
			}
			dbHelper.close();
			userDbHelper.close();
		}
		return ret;
	}

	private int fetchMyMessages(Context appCtx) throws TwitterException {
		List<DirectMessage> rcvMsgs, sendMsgs;
		int ret = 0;
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		UserDbConnector userDbHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		long maxId = userDbHelper.querySinceMessage();
		try {
			if (maxId != 0) {
				int pageSize = 50;
				Paging paging = new Paging();
				// Both lists are requested from one below the stored newest id, 50 at a time, so
				// that id itself comes back and can be recognised.
				paging.setSinceId(maxId - 1);
				paging.setCount(pageSize);
				rcvMsgs = twitter.getDirectMessages(paging, dbHelper);
				sendMsgs = twitter.getSentDirectMessages(paging, dbHelper);
				// Only received messages are counted. When none arrived but sent ones did, -2 is
				// returned: callers testing != 0 see data, while freshData, which adds only
				// positive counts, does not notify.
				ret = rcvMsgs.size();
				if (ret == 0 && sendMsgs.size() > 0)
					ret = -2;
				// Set when the oldest item of either list is the stored newest id. That means the
				// fetch reached back to what is already stored.
				boolean hasCatchUp = false;
				int[] currentPos = new int[2];// 0 receive, 1 send
				currentPos[0] = currentPos[1] = 0;
				long newestRcvId = 0;
				if (rcvMsgs.size() > 0) {
					if (rcvMsgs.get(rcvMsgs.size() - 1).getId() == maxId)
						hasCatchUp = true;

					newestRcvId = rcvMsgs.get(0).getId();
				}
				if (sendMsgs.size() > 0) {
					if (sendMsgs.get(sendMsgs.size() - 1).getId() == maxId)
						hasCatchUp = true;
					// Picks the list that holds the newest message, taking index 0 as the newest
					// of each list. That message is written first with the catch-up flag, and the
					// loops below skip it by starting at index 1 of its list.
					if (sendMsgs.get(0).getId() > newestRcvId)
						currentPos[1] = 1;
					else
						currentPos[0] = 1;
				} else {
					if (newestRcvId != 0)
						currentPos[0] = 1;
				}

				// the newest message carries the catch-up flag
				if (currentPos[0] > 0) {
					long msgId = rcvMsgs.get(0).getId();

					userDbHelper.insertMessage(msgId, rcvMsgs.get(0).getSender()
							.getId(), hasCatchUp);
					if (msgId != maxId) {
						loadMessage(msgId);
					} else
						ret--;

				} else if (currentPos[1] > 0) {
					long msgId = sendMsgs.get(0).getId();

					userDbHelper.insertMessage(msgId, sendMsgs.get(0).getRecipient()
							.getId(), hasCatchUp);
					if (msgId != maxId) {
						loadMessage(msgId);
						// Own sent messages are marked displayed at once, so they never count as
						// unread.
						notReadList.displayMessage(msgId);
					}
				}

				for (int i = currentPos[0]; i < rcvMsgs.size(); i++) {
					long msgId = rcvMsgs.get(i).getId();
					userDbHelper.insertMessage(msgId, rcvMsgs.get(i).getSender().getId(),
							false);
					if (msgId != maxId) {
						loadMessage(msgId);
					} else
						ret--;
				}

				for (int i = currentPos[1]; i < sendMsgs.size(); i++) {
					long msgId = sendMsgs.get(i).getId();
					userDbHelper.insertMessage(msgId, sendMsgs.get(i).getRecipient()
							.getId(), false);
					if (msgId != maxId) {
						loadMessage(msgId);
						notReadList.displayMessage(msgId);
					}
				}
			} else {

				rcvMsgs = twitter.getDirectMessages(dbHelper);
				sendMsgs = twitter.getSentDirectMessages(dbHelper);
				// On a first load both lists are fetched at their default size, and the result is
				// minus their combined size. The unread marker takes the larger of the two last
				// ids.
				ret = -rcvMsgs.size() - sendMsgs.size();
				if (rcvMsgs.size() + sendMsgs.size() > 0) {
					long max = -1;
					if (rcvMsgs.size() > 0)
						max = rcvMsgs.get(rcvMsgs.size() - 1).getId();
					if (sendMsgs.size() > 0) {
						long m = sendMsgs.get(sendMsgs.size() - 1).getId();
						if (m > max)
							max = m;
					}
					notReadList.updateMessage(max);

					for (int i = 0; i < rcvMsgs.size(); i++) {
						long msgId = rcvMsgs.get(i).getId();
						userDbHelper.insertMessage(msgId, rcvMsgs.get(i).getSender().getId(),
								false);
						notReadList.displayMessage(msgId);
					}
					// the sent messages belong to the same fetch, so they keep its branch
					for (int i = 0; i < sendMsgs.size(); i++) {
						long msgId = sendMsgs.get(i).getId();
						userDbHelper.insertMessage(msgId, sendMsgs.get(i).getRecipient()
								.getId(), true);
						notReadList.displayMessage(msgId);

					}

				}
			}
		} catch (TwitterException e) {
			userDbHelper.close();
			dbHelper.close();
			throw e;
		}

		userDbHelper.close();
		dbHelper.close();
		return ret;
	}

	private int fetchMoreMyMessages(Context appCtx) throws TwitterException {
		int ret = 0;
		if (myself != null) {
			int uid = myself.getId();
			DbConnector dbHelper = DbConnector.getConnector(appCtx);
			// The stored bound is the limit: maxId - 1 pages below it, 20 per list. The result is
			// the sum of both lists.
			long maxId = dbHelper.queryMaxMessage(uid, appCtx);
			if (maxId == 0) {
				ret = fetchMyMessages(appCtx);
			} else {

				Paging paging = new Paging();
				paging.setCount(20);
				paging.setMaxId(maxId - 1);

				UserDbConnector userDbHelper = UserDbConnector.getUserConnector(
						appCtx, myself.getId());

				try {
					List<DirectMessage> rcvMsgs = twitter.getDirectMessages(
							paging, dbHelper);
					List<DirectMessage> sendMsgs = twitter.getSentDirectMessages(
							paging, dbHelper);

					for (int i = 0; i < rcvMsgs.size(); i++) {
						long msgId = rcvMsgs.get(i).getId();
						userDbHelper.insertMessage(msgId, rcvMsgs.get(i).getSender().getId(),
								false);
					}

					for (int i = 0; i < sendMsgs.size(); i++) {
						long msgId = sendMsgs.get(i).getId();
						userDbHelper.insertMessage(msgId, sendMsgs.get(i).getRecipient()
								.getId(), false);
					}
					ret = rcvMsgs.size() + sendMsgs.size();
				} catch (TwitterException e) {
					userDbHelper.close();
					dbHelper.close();
					throw e;
				}
				userDbHelper.close();

				dbHelper.close();

			}
		}
		return ret;
	}

	private boolean fetchStatusesFromFriend(Context appCtx, int userId)
			throws TwitterException {
		boolean ret = true;
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		int size = 0;
		Paging paging = new Paging();
		paging.setCount(10);
		try {
			List<Status> statuses = twitter.getUserTimeline(userId + "", paging,
					dbHelper);
			size = statuses.size();
		} catch (TwitterException e) {
			dbHelper.close();
			throw e;
		}
		if (size == 0)
			ret = false;
		dbHelper.close();
		return ret;
	}

	private boolean fetchMoreStatusesFromFriend(Context appCtx, int userId)
			throws TwitterException {
		boolean ret = true;
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		long since_id = 0;
		// The smallest stored id for this author (ascending order, limit 1) is the bound, and
		// older statuses are fetched below it. With nothing stored, the call falls back to the
		// first page.
		Cursor query_ret = dbHelper.queryStatus("author_id = ?",
				new String[] { userId + "" }, null, null, "_id ASC", "1");
		if (query_ret.moveToFirst()) {
			since_id = query_ret.getLong(0);
		}
		if (since_id == 0) {
			ret = fetchStatusesFromFriend(appCtx, userId);
		} else {
			Paging paging = new Paging();
			paging.setMaxId(since_id - 1);
			paging.setCount(10);

			int size = 0;
			try {
				List<Status> statuses = twitter.getUserTimeline(userId + "",
						paging, dbHelper);
				size = statuses.size();
			} catch (TwitterException e) {
				dbHelper.close();
				throw e;
			}
			if (size < 1)
				ret = false;
			dbHelper.close();
		}
		return ret;
	}

	private boolean fetchMyProfile(Context appCtx) throws TwitterException {
		Log.d("record", "fetch my profile");
		boolean ret = true;

		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		User newGuy = null;
		try {
			newGuy = twitter.verifyCredentials(dbHelper);
		} catch (TwitterException e) {
			dbHelper.close();
			throw e;
		}
		if (newGuy != null) {
			// A verified account whose id differs from the loaded profile's id is not adopted.
			// false is returned and myself is kept.
			if (myself != null && myself.getId() != 0
					&& myself.getId() != newGuy.getId()) {
				ret = false;
			} else {
				if (myself == null) {
					myself = new UserProfile();
				}
				// The first time an id becomes known, the delayed service start in init() is
				// scheduled.
				if (myself.getId() == 0) {
					myself.setId(newGuy.getId());
					if (appCtx != null) {
						init(appCtx);
					}
				}
				updateMySelf(dbHelper);
			}
			dbHelper.close();
		} else {
			dbHelper.close();
			ret = false;
		}

		return ret;
	}

	public int fetchPublicTimeline(Context appCtx) throws TwitterException {
		List<Status> statuses = null;
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		try {
			if (twitter != null) {
				statuses = twitter.getPublicTimeline(dbHelper);

				if (statuses != null) {
					for (int i = 0; i < statuses.size(); i++) {
						dbHelper.insert(statuses.get(i).getId());
					}
				}
			} else {
				// With no session, a temporary client built from the stored name and password
				// makes the call and is dropped after a successful fetch.
				twitter = new Twitter(MY_NAME, MY_PASSWD);
				statuses = twitter.getPublicTimeline(dbHelper);
				if (statuses != null) {
					for (int i = 0; i < statuses.size(); i++) {
						dbHelper.insert(statuses.get(i).getId());
					}
				}
				twitter = null;
			}
		} catch (TwitterException e) {
			dbHelper.close();
			throw e;
		}

		dbHelper.close();
		return statuses != null ? statuses.size() : 0;
	}

	// Twitter Import && Export
	boolean continueFlag = true;

	/**
	 * Clearing the flag stops an export at its next check, which happens between pages, between
	 * images and between export steps.
	 */
	public void setContinueFlag(boolean flag) {
		continueFlag = flag;
	}

	List<DirectMessage> myExportMessages = new ArrayList<DirectMessage>();

	// myself download infor list
	List<String> thumbnails = new ArrayList<String>();
	List<String> originals = new ArrayList<String>();

	HashMap<String, String> picFolderMap = new HashMap<String, String>();

	/**
	 * The order matters: the status and favourite exports fill the image lists that
	 * downloadAllImage() works through, and the URL-to-path map is written last.
	 */
	public void exportData(int item) {
		continueFlag = true;
		// prepare
		exportPath = TwitterService.APP_FOLDER + "export/" + myself.getName()
				+ "/";
		File folder = new File(exportPath);
		if (!folder.exists())
			folder.mkdirs();
		currentPicFolder = getExportPicFolder();

		exportMyStatus(item);
		// an aborted export keeps the earlier favourites, profile and picture map
		if (!continueFlag)
			return;

		exportFavourite(item);

		exportMyProfile(item);

		downloadAllImage();
		Log.e("ExportData", "PIC NUM:" + picFolderMap.keySet().size());

		// The map is written even when the downloads were stopped, and then holds the images
		// handled so far.
		String picPathMapFile = exportPath + TwitterImport.MY_PIC_PATH_MAP;
		try {
			ObjectOutputStream fd = new ObjectOutputStream(
					new FileOutputStream(new File(picPathMapFile)));
			fd.writeObject(picFolderMap);
			fd.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return;
	}

	int picFolderNumLimit = 1000;
	int currentPicFolderPicNum = 0;
	String currentPicFolder = "";

	/**
	 * Returns the first of pics0, pics1, and so on that is missing (and is created here) or holds
	 * at most 1000 entries. For example, pics0 with 1001 files and no pics1 yields a new pics1.
	 */
	String getExportPicFolder() {
		for (int i = 0;; i++) {
			File folder = new File(exportPath + "pics" + String.valueOf(i));
			if (!folder.exists()) {
				folder.mkdirs();
				return folder.getAbsolutePath() + "/";
			}
			String[] files = folder.list();
			if (files.length > picFolderNumLimit)
				continue;
			return folder.getAbsolutePath() + "/";
		}
	}

	void recordDownloadingImage(Status status) {
		// get image
		if (status.getThumbnail_pic() != null)
			thumbnails.add(status.getThumbnail_pic());
		if (status.getOriginal_pic() != null)
			originals.add(status.getOriginal_pic());
		// if retweeted, get image
		if (status.isRetweet()) {
			Status retweet = status.getRetweetedStatus();
			if (retweet.getThumbnail_pic() != null)
				thumbnails.add(retweet.getThumbnail_pic());
			if (retweet.getOriginal_pic() != null)
				originals.add(retweet.getOriginal_pic());
		}
	}

	void downloadAllImage() {
		Log.e("ExportModule", "downlaoding" + thumbnails.size() + " "
				+ originals.size());
		for (String url : thumbnails) {
			if (!continueFlag)
				return;
			downloadImage(url);
		}
		for (String url : originals) {
			if (!continueFlag)
				return;
			downloadImage(url);
		}
	}

	/**
	 * A file already in the current folder is only mapped. The folder switches after 1000
	 * downloads counted in this run; files left in it by earlier runs are not counted.
	 */
	void downloadImage(String url) {
		String picName = TwitterService.getImageName(url);
		String picPath = currentPicFolder + picName;
		File downloadedPicPath = new File(TwitterService.getImagePath(url));
		File picFile = new File(picPath);
		if (picFile.exists()) {
			picFolderMap.put(url, picPath);
			return;
		}
		if (currentPicFolderPicNum >= picFolderNumLimit) {
			currentPicFolderPicNum = 0;
			currentPicFolder = getExportPicFolder();
		}
		if (picFolderMap.containsKey(url)) {
			picFolderMap.put(url, picPath);
			return;
		}

		currentPicFolderPicNum++;
		// A copy already in the app's image store is used before the network.
		if(downloadedPicPath.exists()){
			copyPicFile(downloadedPicPath.getAbsolutePath(), picPath);
		}else{
			downloadFile(url, picPath);
		}
		picFolderMap.put(url, picPath);
	}

	boolean copyPicFile(String from, String to) {
		Log.e("Copy file", from + "->" + to);
		File filefrom = new File(from);
		File fileto = new File(to);
		try {
			FileInputStream in = new FileInputStream(filefrom);
			FileOutputStream out=new FileOutputStream(fileto);
			byte[] buf=new byte[1024];
			int len;
			while((len=in.read(buf))>0){
			    out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		}catch(Exception ex) {
			ex.printStackTrace();
		    return false;
		}
	}
	
	/**
	 * Failures are only logged, and the caller maps the path either way.
	 */
	public void downloadFile(String url, String path) {
		Log.e("download file", url + "->" + path);
		try {
			URL address = new URL(url);
			InputStream in = (InputStream) address.getContent();
			File file = new File(path);
			if (!file.exists())
				file.createNewFile();
			FileOutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[5000];
			int len;
			while (true) {
				len = in.read(buffer);
				if (len > 0) {
					output.write(buffer, 0, len);
				} else {
					break;
				}
			}
			output.close();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
			if (e1.getMessage() != null && e1.getMessage().toLowerCase().indexOf("space") >= 0)
				getExportPicFolder();
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}
	}

	String exportPath = null;

	/**
	 * The new archive is written to tmpStatus and renamed over the old file at the end. The old
	 * file is deleted once its contents have been copied into the new one.
	 */
	public void exportMyStatus(int item) {
		/*
		 * fetch newest
		 */

		Log.e("ExportMyStatus", "Begin!!");

		long start = 0;
		String fileName = exportPath + TwitterImport.MY_STATUS;// is correspond
																// to my list
		String tmpFileName = exportPath + "tmpStatus";
		try {
			int statusCnt = 0;
			File file = new File(fileName);
			File tmpFile = new File(tmpFileName);
			ObjectOutputStream fd = new ObjectOutputStream(
					new FileOutputStream(tmpFileName));

			Paging paging = new Paging();
			paging.setMaxId(start);
			paging.setCount(20);

			Status oldFirst = null;
			if (file.exists()) {
				Log.e("export module", "there is the old my status file!");
				ObjectInputStream oldFd = new ObjectInputStream(
						new FileInputStream(fileName));
				List<Status> statuses;
				try {
					// The first object of the previous archive is its newest status. Newer
					// statuses are fetched page by page until one is not newer than it.
					oldFirst = (Status) oldFd.readObject();
					Log.e("export module", "read old first status"
							+ oldFirst.getId());
					boolean fetchMoreFlag = true;
					while (fetchMoreFlag && continueFlag) {
						try {
							statuses = twitter.getUserTimeline(paging, null);
							Log.e("export module", "download from net"
									+ statuses.size());
							if (statuses.isEmpty())
								fetchMoreFlag = false;
							for (Status status : statuses) {
								fd.writeObject(status);
								recordDownloadingImage(status);
								// The status that stops the scan is written as well and stands in
								// for oldFirst, which is then not written again.
								paging.setMaxId(status.getId() - 1);
								if (!status.getCreatedAt().after(
										oldFirst.getCreatedAt())) {
									Log.e("export module",
											"find in the old file!");
									fetchMoreFlag = false;
									break;
								}
							}

						} catch (TwitterException e) {
							e.printStackTrace();
							continueFlag = false;
						}
					}
					// an export aborted before it reached the old first status keeps it
					if (fetchMoreFlag) {
						fd.writeObject(oldFirst);
						recordDownloadingImage(oldFirst);
					}
					boolean readMoreFlag = true;
					// Copies the rest of the old archive. The IOException at the end of the stream
					// ends the copy. Paging follows the copied ids, so the loop below continues
					// with statuses older than the whole archive.
					while (readMoreFlag) {
						try {
							Status status = (Status) oldFd.readObject();
							fd.writeObject(status);
							recordDownloadingImage(status);
							paging.setMaxId(status.getId() - 1);
							Log.e("import module", "copy one from ori!");
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							Log.e("import module", "copy end");
							oldFd.close();

							file.delete();
							readMoreFlag = false;
							e.printStackTrace();
						}
					}
				} catch (ClassNotFoundException e2) {
					oldFd.close();
					file.delete();
					e2.printStackTrace();
				}
			}
			// After that it fetches still older statuses, 200 per page, until an empty page
			// arrives or an error clears continueFlag.
			paging.setCount(200);
			while (continueFlag) {
				try {
					List<Status> statuses = twitter.getUserTimeline(paging, null);
					Log.e("ExportMyStatus", "Get " + statuses.size()
							+ " statuses");
					statusCnt += statuses.size();
					for (Status status : statuses) {
						fd.writeObject(status);
						recordDownloadingImage(status);
					}
					if (statuses.isEmpty()) {
						Log.e("ExportMyStatus", "Total Get Status Num" + statusCnt);
						break;
					}
					paging.setMaxId(statuses.get(statuses.size() - 1).getId() - 1);
				} catch (TwitterException e) {
					e.printStackTrace();
					continueFlag = false;
				}
			}

			fd.close();
			tmpFile.renameTo(file);

			Log.e("Export My status", "Get " + picFolderMap.keySet().size()
					+ " downloaded!");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void exportFavourite(int item) {
		Log.e("ExportMyFavourite", "Begin!!");
		int page = 1;
		String file = exportPath + TwitterImport.MY_FAVOURITE;// is correspond
																// to my list
		try {

			int favouriteCnt = 0;
			ObjectOutputStream fd = new ObjectOutputStream(
					new FileOutputStream(file));

			Paging paging = new Paging();
			paging.setPage(page);
			// Pages from 1 until an empty page arrives. An error clears continueFlag, which also
			// makes downloadAllImage() return at once.
			while (continueFlag) {
				try {
					List<Status> statuses = twitter.getFavorites(page, null);

					Log.e("ExportMyFavourite", "Get " + statuses.size()
							+ " statuses");
					favouriteCnt += statuses.size();
					for (Status status : statuses) {
						fd.writeObject(status);
						recordDownloadingImage(status);
					}
					if (statuses.isEmpty()) {
						fd.close();
						Log.e("ExportFavourite", "Total get Favourite Num:" + favouriteCnt);
						return;
					}
					page++;
					paging.setPage(page);
				} catch (TwitterException e) {
					e.printStackTrace();
					continueFlag = false;
				}
			}
			fd.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	void exportMyProfile(int item) {
		String path = exportPath + TwitterImport.MY_PROFILE;
		try {
			try {
				// Refreshes the profile first through the active account's context. A failed
				// refresh leaves the loaded profile to be written.
				fetchMyProfile(DataHolder.account.appCtx);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			ObjectOutputStream fd = new ObjectOutputStream(
					new FileOutputStream(new File(path)));
			fd.writeObject(myself);
			fd.close();
			downloadImage(myself.getProfileImageUrl());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void exportMessage(int item) {
	}

	public void exportFriends(int item) {
	}

	public void exportFans(int item) {
	}

	public void onQuitDetailStatus() {

	}

	public void onQuitDetailUser() {

	}

	/**
	 * Seeds each unread marker with the newest stored id of its list, so only later items count as
	 * unread.
	 */
	public void initNotRead(Context appCtx) {
		UserDbConnector userDb = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		long maxStatus = userDb.querySinceStatus(0);
		notReadList.updateStatus(maxStatus);

		long maxAtme = userDb.querySinceStatus(2);
		notReadList.updateMention(maxAtme);

		long maxInCmt = userDb.querySinceComment(0);
		notReadList.updateComment(maxInCmt);

		long maxMessage = userDb.querySinceMessage();
		notReadList.updateMessage(maxMessage);

		userDb.close();
	}

	public void addTopic(String topic, Context appCtx) {
		UserDbConnector userHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		userHelper.insertTopic(topic);
		userHelper.close();
	}

	public void removeTopic(String topic, Context appCtx) {
		UserDbConnector userHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		userHelper.deleteTopic(topic);
		userHelper.close();
	}

	public List<String> getTopicList(Context appCtx) {
		UserDbConnector userHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		List<String> ret = userHelper.queryTopicList();
		userHelper.close();

		return ret;
	}

	public boolean isInterestedIn(String topic, Context appCtx) {
		UserDbConnector userHelper = UserDbConnector.getUserConnector(appCtx,
				myself.getId());
		boolean ret = userHelper.queryTopic(topic);
		userHelper.close();
		return ret;
	}

	// unread list
	private NotBeenReadList notReadList = new NotBeenReadList();

	boolean inited = false;

	int[] hasNewData = new int[4];// 0 for attme,1 for incomments, 2 for msg, 3
									// for twitter

	public List<Long> unreadStatusList() {
		return notReadList.unreadStatusList();
	}

	/**
	 * The last topic and name searched successfully; they decide between a new search and the next
	 * page.
	 */
	String searchTopic = "";
	String searchName = "";

	class FetchingListThread extends SingleInstanceThread<FetchTag> {

		Handler msgTo;
		FetchTag myTag;
		int timeBatch;

		boolean isThreadExist() {
			return threadMap.containsKey(myTag);
		}

		/**
		 * Joins a fetch that is already running instead of starting another. The existing thread
		 * takes over this caller's handler and batch number. This object is never started, because
		 * getThread() keeps returning the existing thread.
		 */
		void overwriteThreadExist() {
			if (isThreadExist()) {
				FetchingListThread existed = threadMap.get(myTag);
				existed.msgTo = this.msgTo;
				existed.timeBatch = this.timeBatch;
			} else {
				threadMap.put(myTag, this);
			}
		}

		/**
		 * Makes this thread the one registered for its tag. A thread already running under the tag
		 * keeps running but its handler is set to null, so it finishes its fetch and stores the
		 * rows without sending a reply. Only the newest caller hears back.
		 */
		void updateThreadExist() {
			if (isThreadExist()) {
				threadMap.get(myTag).msgTo = null;
			}
			threadMap.put(myTag, this);
		}

		/**
		 * The callers start a thread only when getThread() returns that same thread, meaning it is
		 * the map entry for its tag. Each run() also checks this before removing the entry at its
		 * end, so a superseded thread never removes the thread that replaced it.
		 */
		@Override
		Thread getThread() {
			return threadMap.get(myTag);
		}
	}

	class FetchingPageListThread extends SingleInstanceThread<FetchPageTag> {

		Handler msgTo;
		FetchPageTag myTag;
		int timeBatch;

		public int getPage() {
			return myTag.getPage();
		}

		boolean isThreadExist() {
			return pageThreadMap.containsKey(myTag);
		}

		void overwriteThreadExist() {
			if (isThreadExist()) {
				FetchingPageListThread existed = pageThreadMap.get(myTag);
				existed.msgTo = this.msgTo;
				existed.timeBatch = this.timeBatch;
			} else {
				pageThreadMap.put(myTag, this);
			}
		}

		void updateThreadExist() {
			if (isThreadExist()) {
				pageThreadMap.get(myTag).msgTo = null;
			}
			pageThreadMap.put(myTag, this);
		}

		/**
		 * The same page under the same tag joins the running fetch. A different page mutes the old
		 * thread and takes its place. With no entry yet, the thread simply registers itself.
		 */
		public void updateThreadMap() {
			if (isThreadExist()) {
				FetchingPageListThread existed = pageThreadMap.get(myTag);
				if (existed.getPage() == this.getPage()) {
					this.overwriteThreadExist();
				} else {
					this.updateThreadExist();
				}
			} else {
				pageThreadMap.put(myTag, this);
			}
		}

		@Override
		Thread getThread() {
			return pageThreadMap.get(myTag);
		}
	}

	class FetchingSearchListThread extends FetchingListThread {

		String searchContent;

		public String getSearchContent() {
			return searchContent;
		}

		boolean isThreadExist() {
			return threadMap.containsKey(myTag);
		}

		/**
		 * A repeated search for the same text joins the running search. Different text mutes the
		 * old search, so only results for the newest text are reported. The registered thread's
		 * search text must not be null here, or equals() throws.
		 */
		public void updateThreadMap() {
			if (isThreadExist()) {
				FetchingSearchListThread existed = (FetchingSearchListThread) threadMap
						.get(myTag);

				if (existed.getSearchContent().equals(getSearchContent())) {
					this.overwriteThreadExist();
				} else {
					this.updateThreadExist();
				}
			} else {
				threadMap.put(myTag, this);
			}
		}

		@Override
		Thread getThread() {
			return threadMap.get(myTag);
		}
	}
}
