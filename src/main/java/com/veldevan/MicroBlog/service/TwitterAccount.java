/*
 * Keeps one live session object per login name in a static pool and forwards nearly every
 * timeline, profile, comment, message, topic and friendship request to a ClientBinder that does
 * the work. Most requests take a Handler and a message code so that results come back
 * asynchronously. A second static map caches stored account rows from the DbConnector account
 * table: LoadUserList fills it, and KeepUserName and removeUserCached keep it in step with the
 * database. LoginUser is the entry point; it fetches or creates the pooled account, records the
 * caller's binding id, calls connect and, for positive ids, broadcasts a widget update. Many
 * forwarding methods assume connect or tmpLogin has already created the binder, and only some
 * check for null.
 */
package com.veldevan.MicroBlog.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.veldevan.MicroBlog.Communication.ListFetchDataHandler;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.Database.UserProfile;
import com.veldevan.MicroBlog.widget.TwitterWidgetProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TwitterAccount {

	/**
	 * Guards LoadUserList so the account table is read only while this flag is false; this class
	 * never clears it, so after the first load UserList changes only through KeepUserName and
	 * removeUserCached.
	 */
	static boolean AccountLoaded = false;

	/**
	 * Live accounts keyed by login name; LoginUser adds entries and logout removes them, so every
	 * caller logging in with the same name shares one object.
	 */
	private static HashMap<String, TwitterAccount> UserPool = new HashMap<String, TwitterAccount>(); 
	/**
	 * Stored account rows keyed by SingleAccount.loginName, independent of whether that account is
	 * logged in.
	 */
	public static HashMap<String, SingleAccount> UserList = 
		new HashMap<String, SingleAccount>();

	private String name = null;
	private String passwd = null;
	/**
	 * Token and secret are reloaded from the account row on every connect attempt and reset to
	 * empty when no row matches the login.
	 */
	private String token = "";
	private String secret = "";
	private ClientBinder service = null; 
	/**
	 * Caller binding ids in ascending order without duplicates, kept so by the insertion loop in
	 * LoginUser.
	 */
	private ArrayList<Integer> bindingClients = new ArrayList<Integer>();

	/**
	 * Set only when the binder reports a positive user id after login; verifyConnection recomputes
	 * it from the binder.
	 */
	private boolean connected = false;

	public Context appCtx;

	/**
	 * Returns the binder's new-data count for the given slot, or 0 before any binder exists; item
	 * must be a valid index into that array.
	 */
	public int hasNewData(int item) {
		if (service == null) {
			return 0;
		}
		return service.hasNewData[item];
	}
	public List<Long> unreadStatusList() {
		return service.unreadStatusList();
	}
	
	/**
	 * Slots 0, 1 and 2 map to unread-counter kinds 2, 1 and 3 on the binder, and the counter is
	 * cleared only when the slot count is positive. For example, readData(2) with a count of 5
	 * calls clearUnreadCount(3), then zeroes slot 2. Any other valid slot is only zeroed locally.
	 */
	public void readData(int item) {
		if (service != null) {
			if (service.hasNewData[item] > 0) {
				switch (item) {
				case 0: 
					service.clearUnreadCount(2);
					break;
				case 1:
					service.clearUnreadCount(1);
					break;
				case 2:
					service.clearUnreadCount(3);
					break;
				}
			}
			service.hasNewData[item] = 0;
		}
	}
	public boolean isInterestedIn(String topic, Context appCtx) {
		if (service != null) {
			return service.isInterestedIn(topic, appCtx);
		}
		return false;
	}
	
	public void addTopicToMyList(String topic, Context appCtx) {
		if (service != null) {
			service.addTopic(topic, appCtx);
		}
	}
	public List<String> getMyTopicList(Context appCtx) {
		return (service != null) ? 
				service.getTopicList(appCtx) : new ArrayList<String>();
	}
	/**
	 * Uses the stored application context rather than taking one as a parameter, unlike
	 * addTopicToMyList and getMyTopicList.
	 */
	public void delTopicFromMyList(String topic) {
		if (service != null) {
			this.service.removeTopic(topic, appCtx);
		}
	}
	
	public void finishReading() {
		if (service != null) {
			service.finishReading();
		}
	}
	
	/**
	 * This and the following display, load and last-updated accessors dereference the binder
	 * directly, so connect or tmpLogin must have run first.
	 */
	public boolean displayStatus(long statusInDbId) {
		return service.displayStatus(statusInDbId);
	}
	
	public void readStatus(long statusId) {
		service.readStatus(statusId);
	}
	
	public void clearAllStatus() {
		if (service != null) {
			service.clearAllStatus();
		}
	}
	
	public boolean displayComment(long cmtInDbId) {
		return service.displayComment(cmtInDbId);
	}
	
	public long getLastUpdatedStatus() {
		return service.getLastUpdatedStatus();
	}
	
	public long getLastUpdatedComment() {
		return service.getLastUpdatedComment();
	}
	
	public int loadStatus(long statusInDbId) {
		return service.loadStatus(statusInDbId);
	}
	
	public int loadComment(long cmtInDbId) {
		return service.loadComment(cmtInDbId);
	}
	
	public boolean displayMention(long cmtInDbId) {
		return service.displayMention(cmtInDbId);
	}
	
	public int loadMention(long cmtInDbId) {
		return service.loadMention(cmtInDbId);
	}
	
	public long getLastUpdatedMention() {
		return service.getLastUpdatedMention();
	}
	
	public boolean displayMessage(long msgInDbId) {
		return service.displayMessage(msgInDbId);
	}
	
	public int loadMessage(long msgInDbId) {
		return service.loadMessage(msgInDbId);
	}
	
	public long getLastUpdatedMsg() {
		return service.getLastUpdatedMsg();
	}

	/**
	 * Keeps the application context rather than the caller's, so the long-lived pooled object does
	 * not hold a shorter-lived context; a null context leaves appCtx null until LoginUser sets it.
	 */
	public TwitterAccount(String name, String password, Context appCtx) {
		if (appCtx != null) {
			this.appCtx = appCtx.getApplicationContext();
		}
		this.name = name;
		this.passwd = password;
	}

	public String getName() {
		return name;
	}

	public String getPasswd() {
		return passwd;
	}
	
	public ClientBinder getService() {
		return service;
	}

	public static HashMap<String, TwitterAccount> getUserPool() {
		return UserPool;
	}

	/**
	 * Clears the cache or recreates it if null, then turns each account row into a SingleAccount
	 * keyed by its loginName; when two rows share a login name, the later row read wins.
	 */
	public static void LoadUserList(Context appCtx) {
		if (!AccountLoaded) {
			if (UserList != null) {
				UserList.clear();
			} else {
				UserList = new HashMap<String, SingleAccount>();
			}
			DbConnector dbReader = DbConnector.getConnector(appCtx);
			Cursor c = dbReader.queryAccount(null, null);
			while (c.moveToNext()) {
				SingleAccount acc = new SingleAccount(c);
				UserList.put(acc.loginName, acc);
			}
			c.close();
			dbReader.close();
			
			AccountLoaded = true;
		}
	}

	/**
	 * Stores an account only when the login is non-empty and the profile exists with a nonzero id.
	 * For example, login "a" with an empty password, a token and an empty secret fails the
	 * credential check and stores nothing.
	 */
	public static void KeepUserName(Context appCtx, String login, String psswd, 
			UserProfile me,
			String token, String secret) {
		if (login == null || login.length() == 0 || me == null || me.getId() == 0) {
			return ;
		}
		// at least one of password or (token + secret) must be present
		if (!((psswd != null && psswd.length() != 0) || 
				(token != null && token.length() != 0 && 
						secret != null && secret.length() != 0))) {
			return ;
		}
		// The row goes to the database first, the per-user connector for the new row's id is
		// opened and closed, and the cache is updated last.
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		SingleAccount acc = new SingleAccount(me, login, psswd, token, secret);

		dbHelper.insert(acc);
		dbHelper.close();

		UserDbConnector userDb = UserDbConnector.getUserConnector(appCtx, acc.id);
		userDb.close();

		UserList.put(login, acc);
	}
	
	/**
	 * Deletes the stored row and the cache entry only; an entry for the same name in UserPool and
	 * its binder stay live.
	 */
	public static void removeUserCached(Context appCtx, String meLogin) {
		DbConnector dbHelper = DbConnector.getConnector(appCtx);
		dbHelper.removeAccount(meLogin);
		dbHelper.close();
		
		UserList.remove(meLogin);
	}

	public static void IntervalUpdated() {
		String[] keyset = new String[TwitterAccount.UserPool.size()];
		TwitterAccount.UserPool.keySet().toArray(keyset);
		for (int i = 0; i < keyset.length; ++i) {
		}
	}

	/**
	 * Reports true as soon as any bound id is zero or above; an empty list or one holding only
	 * negative ids gives false.
	 */
	public boolean isBindingToWidget() {
		for (int i = 0; i < bindingClients.size(); ++i) {
			if (bindingClients.get(i) >= 0) {
				return true;
			}
		}
		return false;
	}

	public void clearThread() {
		if (service != null) {
			service.clear();
		}
	}

	/**
	 * Password and application context are overwritten on every call, even for an account already
	 * in the pool.
	 */
	public static TwitterAccount LoginUser(Context ctx,
			int bindingId, 
			String name, String password,
			Handler freshingHandler, int msgWhat) {
		TwitterAccount account = TwitterAccount.UserPool.get(name);
		if (account == null) {
			account = new TwitterAccount(name, password, ctx);
			TwitterAccount.UserPool.put(name, account);
		}
		account.passwd = password;
		account.appCtx = ctx.getApplicationContext();
		// put the caller client in the sorted binding list
		int i = 0;
		// Walks the ascending list until it reaches the first id greater than bindingId, which
		// leaves i at the insertion point. For example, with [-1, 3, 7] and id 5, i stops at 2 and
		// the list becomes [-1, 3, 5, 7]; with id 3 the match at index 1 returns early without a
		// duplicate insert. An empty list gives i = 0.
		for (; i < account.bindingClients.size(); ++i) {
			if (account.bindingClients.get(i) > bindingId) {
				break;
			}
			if (account.bindingClients.get(i) == bindingId) {
				account.connect(freshingHandler, msgWhat);
				// Only positive ids trigger a widget update broadcast, addressed to
				// TwitterWidgetProvider for that single id; zero and negative ids skip it.
				if (bindingId > 0) {
					Intent updateIntent = new Intent(ctx.getApplicationContext(), 
							TwitterWidgetProvider.class);
					updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, 
							new int[] {bindingId} );
					ctx.sendBroadcast(updateIntent);
				}
				return account;
			}
		}
		// Reached only when bindingId was not already present, so the new id is inserted at the
		// position found above.
		account.bindingClients.add(i, bindingId);
		account.connect(freshingHandler, msgWhat);
		if (bindingId > 0) {
			Intent updateIntent = new Intent(ctx.getApplicationContext(), 
					TwitterWidgetProvider.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, 
					new int[] {bindingId} );
			ctx.sendBroadcast(updateIntent);
		}
		return account;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * The binder is created lazily and kept across calls, so a failed login can be retried on the
	 * same binder by calling connect again.
	 */
	public void connect(Handler freshingHandler, int msgWhat) {
		if (service == null) {
			service = new ClientBinder();
		}
		// With an empty or null name and no connection, nothing is done and no message is posted
		// to the handler.
		if (!connected && this.name != null && this.name.length() > 0) {
			DbConnector dbReader = DbConnector.getConnector(this.appCtx);
			int meId = 0;
			// Column 0 of the account row supplies the user id and columns 5 and 6 the token and
			// secret; with no matching row, login runs with id 0 and empty credentials.
			Cursor cursor = dbReader.queryAccount("login = ?", new String[] {this.name});
			this.token = "";
			this.secret = "";
			if (cursor.moveToFirst()) {
				meId = cursor.getInt(0);
				this.token = cursor.getString(5);
				this.secret = cursor.getString(6);
			}
			cursor.close();
			dbReader.close();
			
			service.login(this.name, this.passwd, 
					token, secret, meId, 
					freshingHandler, msgWhat, appCtx);
			
			// connected depends on the id the binder holds right after login returns; if that is
			// not positive, the flag stays false.
			if (service.getMyId() > 0) {
				connected = true;
			}
		} else if (connected && freshingHandler != null) {
			Message msg = new Message();
			msg.what = msgWhat;
			freshingHandler.sendMessage(msg);
		}
	}

	/**
	 * Requires an existing binder, and recomputes the flag from the binder's current user id, for
	 * example after a login that finished later.
	 */
	public void verifyConnection() {
		if (service.getMyId() > 0) {
			connected = true;
		} else {
			connected = false;
		}
	}

	/**
	 * Drops the binder and the pool entry but leaves connected and bindingClients as they are on
	 * this instance; a later LoginUser with the same name builds a new account.
	 */
	public void logout() {
		service = null;
		TwitterAccount.UserPool.remove(name);
	}

	public static TwitterAccount getAccountByLoginName(String name) {
		return TwitterAccount.UserPool.get(name);
	}

	/**
	 * Passes the token and secret loaded by the most recent connect.
	 */
	public void freshMyProfile(Handler handler, int msgWhat) {
		service.freshMyProfile(handler, token, secret, msgWhat, appCtx);
	}

	/**
	 * Returns null when there is no binder or when the profile the binder reads has id 0.
	 */
	public UserProfile getMyProfileInDb(Context appCtx) {
		if (service == null) {
			return null;
		}
		UserProfile me = service.getMyProfile(appCtx);
		if (me.getId() == 0) {
			return null;
		}
		return me;
	}
	
	/**
	 * Reads the binder's cached profile field rather than querying the database, and treats a
	 * missing profile and a zero id alike as null.
	 */
	public UserProfile getMyProfile() {
		if (service == null) {
			return null;
		}
		UserProfile me = service.myself;
		if (me == null) {
			return null;
		}
		if (me.getId() == 0) {
			return null;
		}
		return me;
	}

	/**
	 * Returns 0 before a binder exists, matching the binder's own value for an account that is not
	 * logged in.
	 */
	public int getMyId() {
		return (service != null) ? service.getMyId() : 0;
	}

	public void updateUserProfile(Context appCtx,
			String updateName, String gender, 
			String province, String address,
			String description, 
			Handler handler,
			int retMsgWhat) {
		service.updateProfile(appCtx, updateName, gender, province, address, description,
				handler, retMsgWhat);
	}

	public void updateUserHeadBmp(Context appCtx, Bitmap bmp, 
			Handler freshingHandler, int msgWhat) {
		service.updateUserHeadBmp(appCtx, bmp, freshingHandler, msgWhat);
	}

	/**
	 * The flag chooses between refreshing the user's profile and refreshing the friendship
	 * relation with that user.
	 */
	public void freshUser(Context appCtx,
			int userId, 
			Handler freshingHandler, int msgWhat, boolean freshProfile) {
		if (freshProfile) {
			service.freshUserProfile(appCtx, userId, freshingHandler, msgWhat);
		} else {
			service.freshUserFriendShip(appCtx, userId, freshingHandler, msgWhat);
		}
	}

	public void publishStatus(Context appCtx,
			int feedbackId,
			String statusContent, float lati, float longi,
			Handler MsgTo, int msgWhat) {
		service.publishStatus(appCtx, 
				feedbackId, statusContent, lati, longi, MsgTo, msgWhat);
	}

	/**
	 * The bitmap overload is routed to a separate binder call that uploads the image with the
	 * status.
	 */
	public void publishStatus(Context appCtx,
			int feedbackId,
			String statusContent, float lati, float longi, 
			Bitmap bmp,
			Handler MsgTo, int msgWhat) {
		service.publishStatusWithBmp(appCtx, 
				feedbackId, statusContent, lati, longi, bmp, MsgTo, msgWhat);
	}

	public void deleteStatus(Context appCtx,
			long statusId, 
			Handler handler, int msgWhat) {
		service.deleteStatus(appCtx,statusId, handler, msgWhat);
	}

	public void freshFriendsStatuses(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshFriendsStatuses(appCtx, MsgTo, timeBatch);
	}

	public void freshMoreFriendsStatuses(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMoreFriendsStatuses(appCtx, MsgTo, timeBatch);
	} 

	public void freshMyStatuses(Context appCtx, 
			Handler MsgTo, int timeBatch) {
		service.freshMyStatuses(appCtx, MsgTo, timeBatch);
	}

	public void freshMoreMyStatuses(Context appCtx, 
			Handler MsgTo, int timeBatch) {
		service.freshMoreMyStatuses(appCtx, MsgTo, timeBatch);
	}

	public void freshStatusesFromFriend(Context appCtx,
			int friendId, 
			ListFetchDataHandler fetchHandler, int msgId) {
		service.freshStatusesFromFriend(appCtx, friendId, fetchHandler, msgId);
	}

	public void freshMoreStatusesFromFriend(Context appCtx,
			int friendId, 
			ListFetchDataHandler fetchHandler, int msgId) {
		service.freshMoreStatusesFromFriend(appCtx, friendId, fetchHandler, msgId);
	}

	public void addToFavourite(Context appCtx,
			long statusId, 
			Handler handler, 
			int msgWhat) {
		service.addToFavourite(appCtx, statusId, handler, msgWhat);
	}

	public void deleteFavourite(Context appCtx,
			long statusId, 
			Handler handler, 
			int msgWhat) {
		service.deleteFavourite(appCtx, statusId, handler, msgWhat);
	}

	public void freshFavourites(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMyFavourites(appCtx, MsgTo, timeBatch);
	}

	public void freshMoreFavourites(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMoreMyFavourites(appCtx, MsgTo, timeBatch);
	}

	//---------------- non-service functions --------------
	private static final String USER_PIC_FOLDER = "/sdcard/TwitterForSina/pic/";

	public static String getImagePath(String URL) {
		// local file name is the url without scheme, with '/' replaced by '_'
		String ret = URL.toLowerCase().replace("http://", "").replace('/', '_');
		return USER_PIC_FOLDER + ret;

	}

	public void freshStatusCount(Context appCtx,
			long statusId,
			Handler freshingHandler, int msgWhat) {
		service.freshStatusCount(appCtx,
				statusId, freshingHandler, msgWhat);
	}

	public void freshFreeLookStatus(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshFreeLookStatus(appCtx, MsgTo, timeBatch);
	}

	public void freshSearchTopicStatus(Context appCtx,
			Handler MsgTo, int timeBatch,
			String topic) {
		service.freshSearchTopicStatus(appCtx, MsgTo, timeBatch, topic);
	}

	public void freshMoreSearchTopicStatus(Context appCtx,
			Handler MsgTo, int timeBatch,
			String topic) {
		service.freshMoreSearchTopicStatus(appCtx, MsgTo, timeBatch, topic);
	}


	public void Comment(Context appCtx,
			long status,
			String reply,
			Handler handler,
			int msgWhat) {
		service.Comment(appCtx, status, reply, handler, msgWhat);
	}

	public void deleteComment(Context appCtx,
			long commentId,
			Handler handler,
			int msgWhat) {
		service.deleteComment(appCtx, commentId, handler, msgWhat);
	}

	public void freshCommentsToMe(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshCommentsToMe(appCtx, MsgTo, timeBatch);
	}

	public void freshMoreCommentsToMe(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMoreCommentsToMe(appCtx, MsgTo, timeBatch);
	}

	public void freshCommentsByMe(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshCommentsByMe(appCtx, MsgTo, timeBatch);
	}

	public void freshMoreCommentsByMe(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMoreCommentsByMe(appCtx, MsgTo, timeBatch);
	}

	public void freshCommentsToStatus(Context appCtx,
			Handler MsgTo, int timeBatch,
			long statusId, int page) {
		service.freshCommentsToStatus(appCtx, MsgTo, timeBatch, statusId, page);
	}

	public void publishRepost(Context appCtx,
			long statusId, String reason, int repostTo,
			Handler handler, int msgWhat) {
		service.publishRepost(appCtx, statusId, reason, repostTo, handler, msgWhat);
	}

	public void freshMentions(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMyMentions(appCtx, MsgTo, timeBatch);
	}

	public void freshMoreMentions(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMoreMyMentions(appCtx, MsgTo, timeBatch);
	}

	public void freshSearchNameUser(Context appCtx,
			Handler MsgTo, int timeBatch,
			String name) {
		service.freshSearchNameUser(appCtx, MsgTo, timeBatch, name);
	}

	public void freshMoreSearchNameUser(Context appCtx,
			Handler MsgTo, int timeBatch,
			String name) {
		service.freshMoreSearchNameUser(appCtx, MsgTo, timeBatch, name);
	}

	public void addFriend(Context appCtx,
			int id,
			Handler MsgTo, int msgWhat) {
		service.addFriend(appCtx, id, MsgTo, msgWhat);
	}

	public void deleteFriend(Context appCtx,
			int id,
			Handler MsgTo, int msgWhat) {
		service.deleteFriend(appCtx, id, MsgTo, msgWhat);
	}

	public void freshMyFollowings(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMyFollowings(appCtx, MsgTo, timeBatch);
	}

	public void freshMoreMyFollowings(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMoreMyFollowings(appCtx, MsgTo, timeBatch);
	}

	public void freshHotTopicList(Handler MsgTo, int timeBatch) {
		service.freshHotTopicList(MsgTo, timeBatch);
	}

	public List<String> getHotTopicList() {
		return service.getHotTopicList();
	}

	public void freshMyFollowers(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMyFollowers(appCtx, MsgTo, timeBatch);
	}

	public void freshMoreMyFollowers(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMoreMyFollowers(appCtx, MsgTo, timeBatch);
	}

	public void freshUserFollowings(Context appCtx,
			int userId,
			Handler MsgTo, int timeBatch) {
		service.freshUserFollowings(appCtx, userId, MsgTo, timeBatch);
	}

	public void freshMoreUserFollowings(Context appCtx,
			int userId,
			Handler MsgTo, int timeBatch) {
		service.freshMoreUserFollowings(appCtx, userId, MsgTo, timeBatch);
	}

	public void freshUserFollowers(Context appCtx,
			int userId,
			Handler MsgTo, int timeBatch) {
		service.freshUserFollowers(appCtx, userId, MsgTo, timeBatch);
	}

	public void freshMoreUserFollowers(Context appCtx,
			int userId,
			Handler MsgTo, int timeBatch) {
		service.freshMoreUserFollowers(appCtx, userId, MsgTo, timeBatch);
	}

	public void sendMessage(Context appCtx,
			String recipientName,
			String message,
			Handler MsgTo, int timeBatch) {
		service.sendMessage(appCtx, recipientName, message, MsgTo, timeBatch);
	}

	public void deleteMessage(Context appCtx,
			long msgId, 
			Handler MsgTo, int timeBatch) {
		service.deleteMessage(appCtx, msgId, MsgTo, timeBatch);
	}

	public void freshMessages(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMessages(appCtx, MsgTo, timeBatch);
	}

	public void freshMoreMessages(Context appCtx,
			Handler MsgTo, int timeBatch) {
		service.freshMoreMessages(appCtx, MsgTo, timeBatch);
	}

	public void freshUserByName(Context appCtx,
			String name, 
			Handler MsgTo, int timeBatch) {
		service.freshUserByName(appCtx, name, MsgTo, timeBatch);
	}

	/**
	 * Uses the stored application context, so LoginUser or the constructor must have set it.
	 */
	public void freshData() {
		service.freshData(appCtx);
	}

	public void reply(Context appCtx,
			long replyTo, long cmtId,
			String reply, 
			Handler MsgTo, int timeBatch) {
		service.reply(appCtx, replyTo, cmtId, reply, MsgTo, timeBatch);
	}

	public void clearData(Handler MsgTo, int timeBatch) {
	}

	//------------- data import & export --------------
	public void exportData(int item) {
		service.exportData(item);
	}

	public void setContinueFlag(boolean continueFlag) {
		service.setContinueFlag(continueFlag);
	}

	/**
	 * Reads the binder's field directly, while setContinueFlag goes through a setter.
	 */
	public boolean getContinueFlag() {
		return service.continueFlag;
	}

	/**
	 * Always replaces any existing binder with a new one, so state held by the earlier binder is
	 * no longer reachable from here; connected and the pool are left unchanged.
	 */
	public void tmpLogin() {
		service = new ClientBinder();
		service.tmpLogin(name, passwd);
	}
	//------------------------- on/off events -----------------------
	
	public void onQuitDetailStatus() {
		// This and the other event hooks below do nothing when no binder exists yet.
		if (service != null) {
			service.onQuitDetailStatus();
		}
	}
	
	public void onQuitDetailUser() {
		if (service != null) {
			service.onQuitDetailUser();
		}
	}
	
	public void initNotRead(Context appCtx) {
		if (service != null) {
			service.initNotRead(appCtx);
		}
	}
	
}
