/*
 * Keeps one SQLite database per account ("UserDB_<id>"), holding lists of ids for the timeline,
 * own posts, mentions, favourites, incoming and outgoing comments, message threads, followings and
 * followers, along with follow flags, saved topics and user groups. Callers get a shared,
 * reference-counted instance from getUserConnector, and each call must be matched by one close;
 * the last close shuts the database and drops it from the static registry. Write methods record
 * ids page by page as they are fetched. Read methods turn the top branch of a table into an id
 * list string such as "( 7,5 )" or into a Java list. clearBranch trims every table and reports the
 * ids still held, while removeAllTmp deletes database files that belong to no account.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.veldevan.MicroBlog.service.SingleAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * In every list table, rows are grouped into numbered branches. The highest branch holds the run
 * of items fetched most recently without a gap, and lower branches hold older runs that may be cut
 * off from it. Readers look only at the highest branch. An insert opens a new branch when its id
 * is newer than everything stored. It merges the top branch into the one below once an inserted id
 * reaches that branch's newest id.
 */
public class UserDbConnector extends SQLiteOpenHelper
{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so the switch
	 * there needs a case for each older version.
	 */
	private static final int dbVERSION = 7;
	/**
	 * removeAllTmp rebuilds these same names from the account list to decide which database files
	 * to keep.
	 */
	private static final String dbNamePre = "UserDB_"; 
	
	/**
	 * Page size for status, comment and message selections: how many ids below since are added on
	 * update, or how many of the newest are taken when since is 0.
	 */
	public static final int StatusPageContain = 10;
	/**
	 * Page size for friend selections, counted in sequence order rather than by id.
	 */
	public static final int UserPageContain = 12;
	
	/**
	 * Open connectors by account id. getUserConnector adds entries, and close removes one only
	 * when its count reaches zero.
	 */
	private static HashMap<Integer, UserDbConnector> users = new HashMap<Integer, UserDbConnector>();
	/**
	 * Monitor guarding the users map and every change to count, so getting and closing from
	 * different threads agree on when an instance is shared or finished.
	 */
	private static byte[] lock = new byte[0];
	
	/**
	 * The six id lists below are chosen by a type argument in the status methods (0 timeline, 1
	 * MyList, 2 AtMeList, 3 Favourite) and in the comment methods (0 InComment, 1 OutComment).
	 */
	private LongIdTable StatusList = new LongIdTable("StatusList");
	private LongIdTable MyList = new LongIdTable("MyList");
	private LongIdTable AtMeList = new LongIdTable("AtmeList");
	private LongIdTable Favourite = new LongIdTable("FavorList");
	private LongIdTable InComment = new LongIdTable("InCmtList");
	private LongIdTable OutComment = new LongIdTable("OutCmtList");

	/**
	 * One row per conversation, keyed for lookup by user_id, with a count column and a branch.
	 * insertMessage keeps _id at the newest message id it has seen for that user.
	 */
	private MsgThreadTable MessageList = new MsgThreadTable("MsgList");
	
	/**
	 * Friend lists order their rows by a sequence column, because _id here is a user id and says
	 * nothing about list position.
	 */
	private FriendListTable Followings = new FriendListTable("FollowingList");
	private FriendListTable Followers = new FriendListTable("FollowerList");
	
	/**
	 * Holds one rel_exist flag per user id, written by insertFriendShip and removeFriend and read
	 * by queryFriendShip.
	 */
	private FriendRelationTable FollowingIdList = new FriendRelationTable("FollowingIdList");
	private FriendRelationTable FollowerIdList = new FriendRelationTable("FollowerIdList");
	
	private TopicTable TopicList = new TopicTable("TopicList");
	
	private GroupTable GroupList = new GroupTable("GroupList");
	private GroupMemberTable GroupMemList = new GroupMemberTable("GroupMemList");
	
	/**
	 * Account id, which is also the key in users and the suffix of the database name.
	 */
	int myId;
	/**
	 * Set only by the SingleAccount constructor.
	 */
	Context appCtx;
	/**
	 * Every write method returns without doing anything when this is false.
	 */
	boolean canWrite;
	/**
	 * Reference count of outstanding getUserConnector calls, changed only under lock. The database
	 * closes when it drops to 0.
	 */
	int count;
	/**
	 * Set to null by the final close, after which write methods return early.
	 */
	SQLiteDatabase db;
	
	
	/**
	 * Deletes every file in the app's databases directory whose name is not "UserDB_<id>" for a
	 * stored account or exactly "PocketDb". Names must match exactly, so any other file in that
	 * directory is removed too, whatever its suffix.
	 */
	public static void removeAllTmp(DbConnector dbHelper, Context ctx)
	{
		// The first column of each account row is read as the account id that forms the database
		// name.
		Cursor cAc = dbHelper.queryAccount(null, null);
		HashMap<String, Integer> accSet = new HashMap<String, Integer>();
		// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and only
		// "PocketDb" is kept.
		cAc.moveToFirst();
		while(!cAc.isAfterLast())
		{
			int id = cAc.getInt(0);
			accSet.put(dbNamePre + id, 0);
			cAc.moveToNext();
		}
		accSet.put("PocketDb", 0);
		cAc.close();
		File dbPath = new File("/data/data/" + ctx.getPackageName() + "/databases");
		if(dbPath.exists() && dbPath.isDirectory())
		{
			String[] dbArray = dbPath.list();
			// File.list returns null when the directory cannot be read; in that case nothing is
			// deleted.
			if(dbArray != null)
			{
				for(int i = 0; i < dbArray.length; i++)
				{
					if(!accSet.containsKey(dbArray[i]))
					{
						new File("/data/data/" + ctx.getPackageName() + "/databases/" + dbArray[i]).delete();
						Log.d("record", "delete db " + dbArray[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Built this way, count stays 0 and canWrite false, so every write method is a no-op on the
	 * instance.
	 */
	private UserDbConnector(Context context, int id)
	{
		super(context, dbNamePre + id, null, dbVERSION);
		myId = id;
		canWrite = false;
		db = getReadableDatabase();
	}
	/**
	 * With write true the instance starts holding one reference. This is the form getUserConnector
	 * uses.
	 */
	private UserDbConnector(Context context, boolean write, int id)
	{
		super(context, dbNamePre + id, null, dbVERSION);
		myId = id;
		canWrite = write;
		if(write)
		{
			db = getWritableDatabase();
			count = 1;
		}
		else 
			db = getReadableDatabase();
	}
	/**
	 * Returns the registered instance for this account and adds a reference, or creates a writable
	 * one with count 1. Either way the caller owes one close. The lookup and the insert happen
	 * under lock, so two threads asking for the same id share one instance.
	 */
	public static UserDbConnector getUserConnector(Context context, int id)
	{
		UserDbConnector ret;
		synchronized (lock) 
		{
			ret = users.get(id);
			if(ret != null)
				ret.count++;//already open, share it
			else
			{
				ret =  new UserDbConnector(context, true, id);
				users.put(id, ret);
			}
			return ret;
		}
	}
	private UserDbConnector(Context context, SingleAccount acc)
	{
		super(context, dbNamePre + acc.id, null, dbVERSION);
		myId = acc.id;
		appCtx = context.getApplicationContext();
		canWrite = false;
		db = getReadableDatabase();
	}
	/**
	 * A null account maps to id 0, so it uses the database "UserDB_0".
	 */
	public static UserDbConnector getUserConnector(Context context, SingleAccount acc)
	{
		if(acc != null)
			return UserDbConnector.getUserConnector(context, acc.id);
		else
			return UserDbConnector.getUserConnector(context, 0);
	}
	
	public int getMyId()
	{
		return myId;
	}
	
	/**
	 * Creates all fourteen tables on a fresh database. A table added later must also be created in
	 * onUpgrade, or existing installs will never get it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		StatusList.CreateIfNoExists(db);
		MyList.CreateIfNoExists(db);
		AtMeList.CreateIfNoExists(db);
		Favourite.CreateIfNoExists(db);
		InComment.CreateIfNoExists(db);
		OutComment.CreateIfNoExists(db);
		MessageList.CreateIfNoExists(db);
		Followings.CreateIfNoExists(db);
		Followers.CreateIfNoExists(db);
		FollowingIdList.CreateIfNoExists(db);
		FollowerIdList.CreateIfNoExists(db);
		TopicList.CreateIfNoExists(db);
		GroupList.CreateIfNoExists(db);
		GroupMemList.CreateIfNoExists(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The cases have no breaks on purpose, so an old version runs every later step. For
		// example, oldVersion 4 creates the two id-relation tables, the topic table and both group
		// tables. CreateIfNoExists keeps any repeated step harmless.
		switch(oldVersion)
		{
		case 1:
			InComment.CreateIfNoExists(db);
			OutComment.CreateIfNoExists(db);
		case 2:
			MessageList.CreateIfNoExists(db);
		case 3:
			Followings.CreateIfNoExists(db);
			Followers.CreateIfNoExists(db);
		case 4:
			FollowingIdList.CreateIfNoExists(db);
			FollowerIdList.CreateIfNoExists(db);
		case 5:
			TopicList.CreateIfNoExists(db);
		case 6:
			GroupList.CreateIfNoExists(db);
			GroupMemList.CreateIfNoExists(db);
		}
	}
	
	/**
	 * Reports whether the top branch holds any id older than since. Such ids can be paged in from
	 * the database without fetching. A type outside 0–3 falls back to the timeline.
	 */
	public boolean hasMoreStatusInDb(int type, long since)
	{
		LongIdTable t = StatusList;
		switch(type)
		{
		case 0:
			t = StatusList;
			break;
		case 1:
			t = MyList;
			break;
		case 2:
			t = AtMeList;
			break;
		case 3:
			t = Favourite;
		}
		
		// A distinct query on branch, sorted descending with limit 1, yields the top branch
		// number. It yields nothing for an empty table, which leaves maxBranch at 0.
		Cursor cBranch = db.query(true, t.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		if(maxBranch <= 0)
			return false;
		
		// The branch number is concatenated into the SQL while since is bound as an argument.
		// maxBranch is an int read from the table, so only digits are spliced in.
		Cursor cCount = db.query(t.tableName, new String[] {"count(*)"}, "_id < ? and branch = " + maxBranch,
				new String[] { "" + since }, null, null, null);
		if(cCount.moveToFirst() && cCount.getInt(0) > 0)
		{
			cCount.close();
			return true;
		}
		else
		{
			cCount.close();
			return false;
		}
	}
	
	/**
	 * Same check as hasMoreStatusInDb for comments: type 0 is incoming, 1 is outgoing, and any
	 * other value is incoming.
	 */
	public boolean hasMoreCommentInDb(int type, long since)
	{
		LongIdTable t = InComment;
		switch(type)
		{
		case 0:
			t = InComment;
			break;
		case 1:
			t = OutComment;
			break;
		}
		
		Cursor cBranch = db.query(true, t.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		if(maxBranch <= 0)
			return false;
		
		Cursor cCount = db.query(t.tableName, new String[] {"count(*)"}, "_id < ? and branch = " + maxBranch,
				new String[] { "" + since }, null, null, null);
		if(cCount.moveToFirst() && cCount.getInt(0) > 0)
		{
			cCount.close();
			return true;
		}
		else
		{
			cCount.close();
			return false;
		}
	}
	
	/**
	 * Same check for message threads, comparing since against each thread's _id in the top branch.
	 */
	public boolean hasMoreMessageInDb(long since)
	{
		MsgThreadTable t = MessageList;
		Cursor cBranch = db.query(true, t.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		if(maxBranch <= 0)
			return false;
		
		Cursor cCount = db.query(t.tableName, new String[] {"count(*)"}, "_id < ? and branch = " + maxBranch,
				new String[] { "" + since }, null, null, null);
		if(cCount.moveToFirst() && cCount.getInt(0) > 0)
		{
			cCount.close();
			return true;
		}
		else
		{
			cCount.close();
			return false;
		}
	}
	
	/**
	 * Here since is a user id. The method finds that user's sequence in the top branch and reports
	 * whether any row sits after it. It returns false when the user is not in the top branch.
	 */
	public boolean hasMoreFriendsInDb(int type, int since)
	{
		FriendListTable t = Followings;
		switch(type)
		{
		case 0:
			t = Followings;
			break;
		case 1:
			t = Followers;
			break;
		}
		
		Cursor cBranch = db.query(true, t.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		if(maxBranch <= 0)
			return false;
		
		Cursor cSeq = db.query(t.tableName, new String[] {"sequence"}, "_id = ? and branch = " + maxBranch,
				new String[] { "" + since }, null, null, null);
		if(!cSeq.moveToFirst())
		{
			cSeq.close();
			return false;
		}
		int seq = cSeq.getInt(0);
		cSeq.close();
		
		Cursor cCount = db.query(t.tableName, new String[] {"count(*)"}, "sequence > ? and branch = " + maxBranch,
				new String[] { "" + seq }, null, null, null);
		if(cCount.moveToFirst() && cCount.getInt(0) > 0)
		{
			cCount.close();
			return true;
		}
		else
		{
			cCount.close();
			return false;
		}
	}
	
	/**
	 * Builds an id list for the chosen status table's top branch. With since > 0 it takes every id
	 * >= since, and with isUpdate also up to StatusPageContain ids just below since. With since 0
	 * it takes the newest StatusPageContain ids. For example, with top-branch ids 700, 600, 500,
	 * 450, 400, since 500 and isUpdate, it gives 700, 600 and 500 in database order, then 450 and
	 * 400.
	 */
	public String getStatusSelection(int type, boolean isUpdate, long since)
	{
		LongIdTable t = StatusList;
		switch(type)
		{
		case 0:
			t = StatusList;
			break;
		case 1:
			t = MyList;
			break;
		case 2:
			t = AtMeList;
			break;
		case 3:
			t = Favourite;
		}
		
		Cursor cBranch = db.query(true, t.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		// An empty table gives "()". A branch with no matching ids gives "(  )" instead, because
		// the spaces are added below.
		if(maxBranch <= 0)
			return "()";
		
		String selection = "";
		
		if(since > 0)
		{
			// No order is requested, so these ids come in whatever order SQLite returns. Column 0
			// of each row is read as the id.
			Cursor cNews = db.query(t.tableName, null, "_id >= ? and branch = " + maxBranch,
					new String[] { "" + since }, null, null, null);
			cNews.moveToFirst();
			while(!cNews.isAfterLast())
			{
				selection += "," + cNews.getLong(0);
				cNews.moveToNext();
			}
			cNews.close();
			
			if(isUpdate)
			{
				// Sorting descending with a limit picks the page of ids nearest below since, not
				// the oldest ones.
				cNews = db.query(t.tableName, null, "_id < ? and branch = " + maxBranch,
						new String[] { "" + since }, null, null, "_id DESC", StatusPageContain + "");
				cNews.moveToFirst();
				while(!cNews.isAfterLast())
				{
					selection += "," + cNews.getLong(0);
					cNews.moveToNext();
				}
			}
			cNews.close();
		}
		else
		{
			Cursor cNews = db.query(t.tableName, null, "branch = " + maxBranch, null, null, null, "_id DESC", StatusPageContain + "");
			cNews.moveToFirst();
			while(!cNews.isAfterLast())
			{
				selection += "," + cNews.getLong(0);
				cNews.moveToNext();
			}
			cNews.close();
		}
		
		// Every id is written with a leading comma, so only the first comma needs removing to make
		// a plain list.
		if(selection.length() > 0) 
		{
			if(selection.startsWith(","))
				selection = selection.substring(1);
		}
		selection = "( " + selection + " )";
		
		return selection;
	}
	
	/**
	 * Returns up to count of the newest timeline ids in the top branch, newest first. The list is
	 * empty when the table has no branch.
	 */
	public List<Long> getTopStatusSelection(int count)
	{
		LongIdTable t = StatusList;
		
		Cursor cBranch = db.query(true, t.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		
		List<Long> ret = new ArrayList<Long>();
		if(maxBranch > 0)
		{
			Cursor c = db.query(t.tableName, null, "branch = " + maxBranch, null, null, null, "_id DESC", count + "");
			while(c.moveToNext())
			{
				ret.add(c.getLong(0));
			}
			c.close();
		}
		
		return ret;
	}
	
	/**
	 * Same scheme as getStatusSelection for comments, also paging by StatusPageContain. Type 0 is
	 * incoming, 1 is outgoing, and any other value is incoming.
	 */
	public String getCommentSelection(int type, boolean isUpdate, long since)
	{
		LongIdTable t = InComment;
		switch(type)
		{
		case 0:
			t = InComment;
			break;
		case 1:
			t = OutComment;
			break;
		}
		
		Cursor cBranch = db.query(true, t.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		if(maxBranch <= 0)
			return "()";

		String selection = "";
		if(since > 0)
		{
			Cursor cNews = db.query(t.tableName, null, "_id >= ? and branch = " + maxBranch,
					new String[] { "" + since }, null, null, null);
			cNews.moveToFirst();
			while(!cNews.isAfterLast())
			{
				selection += "," + cNews.getLong(0);
				cNews.moveToNext();
			}
			cNews.close();
			
			if(isUpdate)
			{
				cNews = db.query(t.tableName, null, "_id < ? and branch = " + maxBranch,
						new String[] { "" + since }, null, null, "_id DESC", StatusPageContain + "");
				cNews.moveToFirst();
				while(!cNews.isAfterLast())
				{
					selection += "," + cNews.getLong(0);
					cNews.moveToNext();
				}
			}
			cNews.close();
		}
		else
		{
			Cursor cNews = db.query(t.tableName, null, "branch = " + maxBranch, null, null, null, "_id DESC", StatusPageContain + "");
			cNews.moveToFirst();
			while(!cNews.isAfterLast())
			{
				selection += "," + cNews.getLong(0);
				cNews.moveToNext();
			}
			cNews.close();
		}
		
		if(selection.length() > 0)
		{
			if(selection.startsWith(","))
				selection = selection.substring(1);
		}
		selection = "( " + selection + " )";
		
		return selection;
	}
	
	/**
	 * Lists _id (column 1), the newest message id of each conversation, so the result selects
	 * those messages.
	 */
	public String getMessageSelection(boolean isUpdate, long since)
	{
		// Same branch and paging scheme as the status selection, but the id is read from column 1,
		// and since is compared with each thread row's _id.
		Cursor cBranch = db.query(true, MessageList.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		if(maxBranch <= 0)
			return "()";
		
		String selection = "";
		if(since > 0)
		{
			Cursor cNews = db.query(MessageList.tableName, null, "_id >= ? and branch = " + maxBranch,
					new String[] { "" + since }, null, null, null);
			cNews.moveToFirst();
			while(!cNews.isAfterLast())
			{
				selection += "," + cNews.getLong(1);
				cNews.moveToNext();
			}
			cNews.close();
			
			if(isUpdate)
			{
				cNews = db.query(MessageList.tableName, null, "_id < ? and branch = " + maxBranch,
						new String[] { "" + since }, null, null, "_id DESC", StatusPageContain + "");
				cNews.moveToFirst();
				while(!cNews.isAfterLast())
				{
					selection += "," + cNews.getLong(1);
					cNews.moveToNext();
				}
			}
			cNews.close();
		}
		else
		{
			Cursor cNews = db.query(MessageList.tableName, null, "branch = " + maxBranch, null, null, null, "_id DESC", StatusPageContain + "");
			cNews.moveToFirst();
			while(!cNews.isAfterLast())
			{
				selection += "," + cNews.getLong(1);
				cNews.moveToNext();
			}
			cNews.close();
		}
		
		if(selection.length() > 0)
		{
			if(selection.startsWith(","))
				selection = selection.substring(1);
		}
		selection = "( " + selection + " )";
		
		return selection;
	}
	
	/**
	 * Returns user ids from the top branch of the followings (type 0) or followers (type 1) in
	 * sequence order. With since > 0 it takes every row up to and including since's position, and
	 * with isUpdate the next UserPageContain after it. With since 0 it takes the first
	 * UserPageContain rows.
	 */
	public ArrayList<Integer> getFriendSelection(int type, boolean isUpdate, int since)
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();
		FriendListTable t = Followings;
		switch(type)
		{
		case 0:
			t = Followings;
			break;
		case 1:
			t = Followers;
			break;
		}
		
		Cursor cBranch = db.query(true, t.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		if(maxBranch <= 0)
			return ret;

		// When since is not in the top branch, seq stays 0. Because insertFriend never stores a
		// sequence below 1, the first query then matches nothing, and isUpdate yields the first
		// page.
		int seq = 0;
		Cursor cSeq = db.query(t.tableName, new String[] {"sequence"}, "_id = ? and branch = " + maxBranch,
				new String[] { "" + since }, null, null, null);
		cSeq.moveToFirst();
		if(cSeq.moveToFirst())
			seq = cSeq.getInt(0);
		cSeq.close();

		if(since > 0)
		{
			Cursor cNews = db.query(t.tableName, null, "sequence <= ? and branch = " + maxBranch,
					new String[] { "" + seq }, null, null, "sequence ASC");
			cNews.moveToFirst();
			while(!cNews.isAfterLast())
			{
				ret.add(cNews.getInt(0));
				cNews.moveToNext();
			}
			cNews.close();
			
			if(isUpdate)
			{
				cNews = db.query(t.tableName, null, "sequence > ? and branch = " + maxBranch,
						new String[] { "" + seq }, null, null, "sequence ASC", UserPageContain + "");
				cNews.moveToFirst();
				while(!cNews.isAfterLast())
				{
					ret.add(cNews.getInt(0));
					cNews.moveToNext();
				}
			}
			cNews.close();
		}
		else
		{
			Cursor cNews = db.query(t.tableName, null, "branch = " + maxBranch, null, null, null, "sequence ASC", UserPageContain + "");
			cNews.moveToFirst();
			while(!cNews.isAfterLast())
			{
				ret.add(cNews.getInt(0));
				cNews.moveToNext();
			}
			cNews.close();
		}
		
		return ret;
	}
	
	/**
	 * Stores one status id in the chosen list and gives it a branch. Example: branch 1 holds 100
	 * down to 90. Inserting 130 finds the highest id 100 < 130 and opens branch 2. Inserting 125
	 * stays in branch 2, since branch 1's newest id, 100, is below 125. Inserting 100 reaches
	 * branch 1, so all of branch 2 is relabelled 1 and 100 joins it.
	 */
	public synchronized void insertStatus(int type, long since)
	{
		if(db == null || !canWrite)
			return;
		
		LongIdTable t = StatusList;
		switch(type)
		{
		case 0:
			t = StatusList;
			break;
		case 1:
			t = MyList;
			break;
		case 2:
			t = AtMeList;
			break;
		case 3:
			t = Favourite;
		}
		// Reads the branch of the highest stored id, which is where a page fetched newest-first is
		// being appended.
		Cursor cMax = db.query(true, t.tableName, new String[] {"_id", "branch"} , null, null, null, null, "_id DESC", "1");
		int branch = 0;
		if(cMax.moveToFirst())
		{
			branch = cMax.getInt(1);
			// A branch of 0 or less on the top row is treated as the first branch.
			if(branch <= 0)
				branch = 1;
			else
			{
				long maxId = cMax.getLong(0);
				// An id newer than everything stored may leave a gap below it, so it starts a new
				// branch instead of joining the old run.
				if(maxId < since)
					branch++;
				else if(branch > 1)
				{
					// Fetches the newest id of the branch below. If since is at or below it, the
					// two runs now overlap.
					Cursor nextOne = db.query(true, t.tableName, new String[] {"_id"}, "branch = ?", new String[] {""+ (branch-1)}, null, null, "_id DESC", "1");
					boolean canMerge = false;
					if(nextOne.moveToFirst())
					{
						long nextId = nextOne.getLong(0);
						if(nextId >= since)
							canMerge = true;
					}
					else
						canMerge = true;
					nextOne.close();
					if(canMerge)
					{
						// Relabels the whole top branch at once so that the readers, which look
						// only at the highest branch, see the merged run in one piece.
						db.execSQL("update " + t.tableName + " set branch = " + (branch-1) + " where branch = " + branch);
						branch = branch-1;
					}
				}
			}
		}
		else 
			branch = 1;
		cMax.close();
		
		// replace overwrites a row with the same key, so storing an id again only updates its
		// branch.
		ContentValues values = t.dataToValues(Long.valueOf(since));
		values.put("branch", branch);
		db.replace(t.tableName, null, values);
	}
	
	/**
	 * Same branch logic as insertStatus, applied to the incoming (type 0) or outgoing (type 1)
	 * comment list.
	 */
	public synchronized void insertComment(int type, long since)
	{
		if(db == null || !canWrite)
			return;
		
		LongIdTable t = InComment;
		switch(type)
		{
		case 0:
			t = InComment;
			break;
		case 1:
			t = OutComment;
			break;
		}
		Cursor cMax = db.query(true, t.tableName, new String[] {"_id", "branch"} , null, null, null, null, "_id DESC", "1");
		int branch = 0;
		if(cMax.moveToFirst())
		{
			branch = cMax.getInt(1);
			if(branch <= 0)
				branch = 1;
			else
			{
				long maxId = cMax.getLong(0);
				if(maxId < since)
					branch++;
				else if(branch > 1)
				{
					Cursor nextOne = db.query(true, t.tableName, new String[] {"_id"}, "branch = ?", new String[] {""+ (branch-1)}, null, null, "_id DESC", "1");
					boolean canMerge = false;
					if(nextOne.moveToFirst())
					{
						long nextId = nextOne.getLong(0);
						if(nextId >= since)
							canMerge = true;
					}
					else
						canMerge = true;
					nextOne.close();
					if(canMerge)
					{
						db.execSQL("update " + t.tableName + " set branch = " + (branch - 1) + " where branch = " + branch);
						branch = branch-1;
					}
				}
			}
		}
		else 
			branch = 1;
		cMax.close();
		
		ContentValues values = t.dataToValues(Long.valueOf(since));
		values.put("branch", branch);
		db.replace(t.tableName, null, values);
	}
	
	/**
	 * Records a message in its conversation row and gives the row a branch. For an existing
	 * conversation, the row keeps the larger of the stored _id and since, and count rises by one
	 * on every call, including repeated ids.
	 */
	public synchronized void insertMessage(long since, int friendUid, boolean needNewBranch)
	{
		if(db == null || !canWrite)
			return;
		
		// This cursor stays open until after the write and is closed at the end.
		Cursor cContact = db.query(MessageList.tableName, new String[]{"_id", "count"}, "user_id = ?", new String[]{friendUid + ""}, null, null, null);
		ContentValues values = MessageList.dataToValues(new MsgThread(since, friendUid));
		if(cContact.moveToFirst())
		{
			int existCount = cContact.getInt(1);
			long oldSsid = cContact.getLong(0);
			// An older message keeps the thread's _id at its newest known message, so a thread's
			// position follows its latest message.
			if(since < oldSsid)
				values.put("_id", oldSsid);
			values.put("count", existCount + 1);
		}
		
		Cursor cMax = db.query(true, MessageList.tableName, new String[] {"_id", "branch"} , null, null, null, null, "_id DESC", "1");
		int branch = 0;
		if(cMax.moveToFirst())
		{
			// With needNewBranch true, the empty branch takes the top row's branch as it is,
			// neither opening a new branch nor merging. Otherwise the same open-or-merge rules as
			// insertStatus apply.
			branch = cMax.getInt(1);
			if(branch <= 0)
				branch = 1;
			else if(needNewBranch)
				;
			else
			{
				long maxId = cMax.getLong(0);
				if(maxId < since)
					branch++;
				else if(branch > 1)
				{
					Cursor nextOne = db.query(true, MessageList.tableName, new String[] {"_id"}, "branch = ?", new String[] {""+ (branch-1)}, null, null, "_id DESC", "1");
					boolean canMerge = false;
					if(nextOne.moveToFirst())
					{
						long nextId = nextOne.getLong(0);
						if(nextId >= since)
							canMerge = true;
					}
					else
						canMerge = true;
					nextOne.close();
					if(canMerge)
					{
						db.execSQL("update " + MessageList.tableName + " set branch = " + (branch - 1) + " where branch = " + branch);
						branch = branch-1;
					}
				}
			}
		}
		else
			branch = 1;
		values.put("branch", branch);
		cMax.close();
		
		// Written even when the thread already exists, carrying the updated _id, count and branch.
		db.replace(MessageList.tableName, null, values);
		cContact.close();
	}
	
	/**
	 * Stores a user at list position seq in the followings (type 0) or followers (type 1). A seq
	 * of 1 opens a new branch. It returns true only when the user is already stored at that same
	 * position, and false when a row is written or writing is not allowed.
	 */
	public synchronized boolean insertFriend(int type, int userId, int seq)
	{
		boolean ret = false;
		if(db == null || !canWrite)
			return ret;
		
		FriendListTable t = Followings;
		switch(type)
		{
		case 0:
			t = Followings;
			break;
		case 1:
			t = Followers;
			break;
		}
		
		// The branch is read from the top branch, as the readers take it; _id is a user id here
		// and says nothing of when the row was fetched.
		Cursor cMax = db.query(true, t.tableName, new String[] {"sequence", "branch"} , null, null, null, null, "branch DESC", "1");
		int branch = 0;
		if(cMax.moveToFirst())
		{
			branch = cMax.getInt(1);
			if(branch <= 0)
				branch = 1;
			else 
			{
				// Page one means a fresh listing from the top, so it cannot be assumed to join the
				// stored run.
				if(seq == 1)
					branch++; //first page, a new branch
			}
		}
		else 
			branch = 1;
		// Clamping after the branch choice means seq 0 or below is stored as position 1 but does
		// not open a branch.
		if(seq < 1)
			seq = 1;
		cMax.close();
		
		// Looks the user up in any branch, so oldSeq and oldBranch can come from an older run.
		Cursor c = db.query(t.tableName, new String[]{"sequence", "branch"}, "_id = ?", new String[]{userId + ""}, null, null, null);
		int oldSeq = 0;
		int oldBranch = -1; //if there is not this id in the db
		if(c.moveToFirst())
		{
			oldSeq = c.getInt(0);
			oldBranch = c.getInt(1);
		}
		c.close();
		
		ContentValues cv = t.dataToValues(Integer.valueOf(userId));
		cv.put("branch", branch);
		cv.put("sequence", seq);
		if(oldSeq > 0 && oldSeq == seq)
		{
			// The user is unchanged at this position, so every newer branch is folded back into
			// the user's old branch and nothing is written. For example, with A at 1 and B at 2 in
			// branch 1, refetching A at 1 leaves the list as it was.
			if(oldBranch > 0)
				db.execSQL("update " + t.tableName + " set branch = " + oldBranch + " where branch > " + oldBranch);
			return true;
		}
		// The user's row now holds the new branch and sequence. The updates below make room for it
		// among the other rows.
		db.replace(t.tableName, null, cv);
		
		// A user moved from oldSeq to seq shifts the rows from seq up to oldSeq-1 down one place.
		// With A1 B2 C3 D4, storing D at 2 gives A1 D2 B3 C4. The shift applies across every
		// branch.
		if(oldSeq > 0)
		{
			db.execSQL(new StringBuilder("update ")
				.append(t.tableName)
				.append(" set ")
                .append("sequence")
                .append(" = ")
                .append("sequence")
                .append("+1 where (")
                .append("sequence")
                .append(" >= ").append(seq).append(" and ")
                .append("sequence")
                .append(" < ").append(oldSeq)
                .append(" and ")
                .append("_id").append(" <> ").append(userId)
                .append(")")
                .toString());
		}
		else
		{
			// A new user pushes every other row at or after seq back one place. Inserting E at 1
			// into A1 B2 gives E1 A2 B3.
			db.execSQL(new StringBuilder("update ")
				.append(t.tableName)
				.append(" set ")
                .append("sequence")
                .append(" = ")
                .append("sequence")
                .append("+1 where (")
                .append("sequence")
                .append(" >= ").append(seq)
                .append(" and ")
                .append("_id").append(" <> ").append(userId)
                .append(")")
                .toString());
		}
		return ret;
	}
	
	/**
	 * Replaces the stored flag for id in the following (type 0) or follower (type 1) relation
	 * list.
	 */
	public synchronized void insertFriendShip(int type, int id, boolean flag)
	{
		if(db == null || !canWrite)
			return;
		
		FriendRelationTable t = FollowingIdList;
		switch(type)
		{
		case 0:
			t = FollowingIdList;
			break;
		case 1:
			t = FollowerIdList;
			break;
		}
		ContentValues cv = t.dataToValues(new FriendRelation(id, flag));
		db.replace(t.tableName, null, cv);
	}
	
	/**
	 * Returns the stored rel_exist value, or 0 when the id has no row.
	 */
	public int queryFriendShip(int type, int id)
	{
		FriendRelationTable t = FollowingIdList;
		switch(type)
		{
		case 0:
			t = FollowingIdList;
			break;
		case 1:
			t = FollowerIdList;
			break;
		}
		Cursor c = db.query(t.tableName, new String[] { "rel_exist" },
				"_id = ?", new String[] { id + "" }, null, null, null);
		int ret = 0;
		if(c.moveToFirst())
			ret = c.getInt(0);
		c.close();
		return ret;
	}
	
	/**
	 * Drops one reference. Only the call that brings count to 0 closes the database and helper and
	 * removes the instance from users. Holding lock keeps getUserConnector from handing out the
	 * instance while it is being closed.
	 */
	@Override
	public synchronized void close()
	{
		synchronized(lock)
		{
			count--;
			if(count == 0)
			{
				if(db != null)
				{
					if(db.isOpen())
						db.close();
					db = null;
				}
				super.close();
				users.remove(myId);
			}
		}
	}
	
	/**
	 * Returns the stored message count for the conversation with userId, or 0 when there is no
	 * thread for that user.
	 */
	public int queryMsgThreadCount(int userId)
	{
		Cursor cContact = db.query(MessageList.tableName, new String[]{"count"}, "user_id = ?", new String[]{userId + ""}, null, null, null);
		int existCount = 0;
		if(!cContact.moveToFirst())
			cContact.close();
		else
		{
			existCount = cContact.getInt(0);
			cContact.close();
		}
		return existCount;
	}
	
	/**
	 * Besides deleting the user from the followings list, stores a false relation flag so
	 * queryFriendShip no longer reports the follow.
	 */
	public synchronized void removeFriend(int id)
	{
		if(db == null || !canWrite)
			return;
		
		db.delete(Followings.tableName, "_id = ?", new String[]{id + ""});
		db.replace(FollowingIdList.tableName, null, FollowingIdList.dataToValues(new FriendRelation(id, false)));
	}
	
	/**
	 * The id is deleted from both comment lists, since the caller does not say which one holds it.
	 */
	public synchronized void removeComment(long id)
	{
		if(db == null || !canWrite)
			return;
		
		db.delete(InComment.tableName, "_id = ?", new String[]{id + ""});
		db.delete(OutComment.tableName, "_id = ?", new String[]{id + ""});
	}
	
	/**
	 * Deletes the id only from the favourites list; other status lists keep it.
	 */
	public synchronized void removeFavourite(long id)
	{
		if(db == null || !canWrite)
			return;
		
		db.delete(Favourite.tableName, "_id = ?", new String[]{id + ""});
	}
	
	/**
	 * Removes a message from the shared store. When it was a thread's newest, the returned id
	 * becomes the thread's _id in place, so the thread keeps its count and branch.
	 */
	public synchronized void removeMessage(long deleteId, Context ctx)
	{
		if(db == null || !canWrite)
			return;
		
		// Looks for a thread whose _id is the deleted message. Either way the message is removed
		// from DbConnector, which is obtained and closed within this call.
		Cursor cContact = db.query(MessageList.tableName, new String[]{"user_id"}, "_id = ?", new String[]{deleteId + ""}, null, null, null);
		if(cContact.moveToFirst())
		{
			DbConnector dbHelper = DbConnector.getConnector(ctx);
			long newId = dbHelper.removeMessage(deleteId);
			int friendUid = cContact.getInt(0);
			cContact.close();
			dbHelper.close();
			ContentValues values = new ContentValues();
			values.put("_id", newId);
			db.update(MessageList.tableName, values, "user_id = ?", new String[]{friendUid + ""});
		}
		else
		{
			DbConnector dbHelper = DbConnector.getConnector(ctx);
			dbHelper.removeMessage(deleteId);
			cContact.close();
			dbHelper.close();
		}
	}
	
	/**
	 * Deletes the id from all four status lists.
	 */
	public synchronized void removeStatus(long id)
	{
		if(db == null || !canWrite)
			return;
		
		db.delete(StatusList.tableName, "_id = ?", new String[]{id + ""});
		db.delete(AtMeList.tableName, "_id = ?", new String[]{id + ""});
		db.delete(MyList.tableName, "_id = ?", new String[]{id + ""});
		db.delete(Favourite.tableName, "_id = ?", new String[]{id + ""});
	}
	
	/**
	 * Returns the lowest id in the top branch of the chosen comment list, meaning the oldest end
	 * of the current run, or 0 when the table is empty.
	 */
	public long queryMaxComment(int type)
	{
		LongIdTable tableTpQuery = InComment;
		switch(type)
		{
		case 0:
			tableTpQuery = InComment;
			break;
		case 1:
			tableTpQuery = OutComment;
			break;
		}
		
		Cursor cBranch = db.query(true, tableTpQuery.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		
		long ret = 0;
		if(maxBranch > 0)
		{
			Cursor maxc = db.query(tableTpQuery.tableName, new String[] { "_id" },
					"branch = ?", new String[] { maxBranch + "" }, null, null, "_id ASC", "1");
			if(maxc.moveToFirst())
				ret = maxc.getLong(0);
			maxc.close();
		}
		return ret;
	}
	
	/**
	 * Returns the newest id of the branch just below the top: the upper edge of the older run,
	 * below the gap.
	 */
	public long queryMoreSinceComment(int type)
	{
		LongIdTable tableTpQuery = InComment;
		switch(type)
		{
		case 0:
			tableTpQuery = InComment;
			break;
		case 1:
			tableTpQuery = OutComment;
			break;
		}
		
		Cursor cBranch = db.query(true, tableTpQuery.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		// With only one branch this becomes 0, and the method returns 0 without querying. With
		// branches 1 and 2 it reads branch 1.
		maxBranch--;
		
		long ret = 0;
		if(maxBranch > 0)
		{
			Cursor maxc = db.query(tableTpQuery.tableName, new String[] { "_id" },
					"branch = ?", new String[] { maxBranch + "" }, null, null, "_id DESC", "1");
			if(maxc.moveToFirst())
				ret = maxc.getLong(0);
			maxc.close();
		}
		return ret;
	}
	
	/**
	 * Returns the newest id in the top branch of the chosen comment list, or 0 when the list is
	 * empty.
	 */
	public long querySinceComment(int type)
	{
		LongIdTable tableTpQuery = InComment;
		switch(type)
		{
		case 0:
			tableTpQuery = InComment;
			break;
		case 1:
			tableTpQuery = OutComment;
			break;
		}
		
		Cursor cBranch = db.query(true, tableTpQuery.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		
		long ret = 0;
		if(maxBranch > 0)
		{
			Cursor maxc = db.query(tableTpQuery.tableName, new String[] { "_id" },
					"branch = ?", new String[] { maxBranch + "" }, null, null, "_id DESC", "1");
			if(maxc.moveToFirst())
				ret = maxc.getLong(0);
			maxc.close();
		}
		return ret;
	}
	
	/**
	 * Status-list version of queryMaxComment: the lowest id in the top branch, or 0. Types are 0
	 * timeline, 1 MyList, 2 AtMeList and 3 Favourite, and any other value means the timeline.
	 */
	public long queryMaxStatus(int type)
	{
		LongIdTable tableTpQuery = StatusList;
		switch(type)
		{
		case 0:
			tableTpQuery = StatusList;
			break;
		case 1:
			tableTpQuery = MyList;
			break;
		case 2:
			tableTpQuery = AtMeList;
			break;
		case 3:
			tableTpQuery = Favourite;
		}
		
		Cursor cBranch = db.query(true, tableTpQuery.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		
		long ret = 0;
		if(maxBranch > 0)
		{
			Cursor maxc = db.query(tableTpQuery.tableName, new String[] { "_id" },
					"branch = ?", new String[] { maxBranch + "" }, null, null, "_id ASC", "1");
			if(maxc.moveToFirst())
				ret = maxc.getLong(0);
			maxc.close();
		}
		return ret;
	}
	
	/**
	 * Status-list version of queryMoreSinceComment: the newest id one branch below the top, or 0
	 * when there is only one branch.
	 */
	public long queryMoreSinceStatus(int type)
	{
		LongIdTable tableTpQuery = StatusList;
		switch(type)
		{
		case 0:
			tableTpQuery = StatusList;
			break;
		case 1:
			tableTpQuery = MyList;
			break;
		case 2:
			tableTpQuery = AtMeList;
			break;
		case 3:
			tableTpQuery = Favourite;
		}
		
		Cursor cBranch = db.query(true, tableTpQuery.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		maxBranch--;
		
		long ret = 0;
		if(maxBranch > 0)
		{
			Cursor maxc = db.query(tableTpQuery.tableName, new String[] { "_id" },
					"branch = ?", new String[] { maxBranch + "" }, null, null, "_id DESC", "1");
			if(maxc.moveToFirst())
				ret = maxc.getLong(0);
			maxc.close();
		}
		return ret;
	}
	
	/**
	 * Status-list version of querySinceComment: the newest id in the top branch, or 0.
	 */
	public long querySinceStatus(int type)
	{
		LongIdTable tableTpQuery = StatusList;
		switch(type)
		{
		case 0:
			tableTpQuery = StatusList;
			break;
		case 1:
			tableTpQuery = MyList;
			break;
		case 2:
			tableTpQuery = AtMeList;
			break;
		case 3:
			tableTpQuery = Favourite;
		}
		
		Cursor cBranch = db.query(true, tableTpQuery.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		
		long ret = 0;
		if(maxBranch > 0)
		{
			Cursor maxc = db.query(tableTpQuery.tableName, new String[] { "_id" },
					"branch = ?", new String[] { maxBranch + "" }, null, null, "_id DESC", "1");
			if(maxc.moveToFirst())
				ret = maxc.getLong(0);
			maxc.close();
		}
		return ret;
	}
	
	/**
	 * Counts every favourite row in every branch, not only the top one.
	 */
	public int queryFavorCount()
	{
		Cursor c = db.query(Favourite.tableName, new String[] { "count(*)" },
				null, null, null, null, null);
		int ret = 0;
		if(c.moveToFirst())
			ret = c.getInt(0);
		c.close();
		return ret;
	}
	
	/**
	 * Returns the highest sequence in the top branch of the chosen friend list, that is, how far
	 * that listing reaches, or 0 when the list is empty.
	 */
	public int getMaxFriendCursor(int type)
	{
		FriendListTable tableTpQuery = Followings;
		switch(type)
		{
		case 0:
			tableTpQuery = Followings;
			break;
		case 1:
			tableTpQuery = Followers;
			break;
		}
		
		Cursor cBranch = db.query(true, tableTpQuery.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		
		int ret = 0;
		if(maxBranch > 0)
		{
			Cursor maxc = db.query(tableTpQuery.tableName, new String[] { "sequence" },
					"branch = ?", new String[] { maxBranch + "" }, null, null, "sequence DESC", "1");
			if(maxc.moveToFirst())
				ret = maxc.getInt(0);
			maxc.close();
		}
		return ret;
	}
	
	/**
	 * Returns the newest thread _id in the top branch, or 0 when there are no threads.
	 */
	public long querySinceMessage()
	{
		MsgThreadTable tableTpQuery = MessageList;
		Cursor cBranch = db.query(true, tableTpQuery.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		
		long ret = 0;
		if(maxBranch > 0)
		{
			Cursor maxc = db.query(tableTpQuery.tableName, new String[] { "_id" },
					"branch = ?", new String[] { maxBranch + "" }, null, null, "_id DESC", "1");
			if(maxc.moveToFirst())
				ret = maxc.getLong(0);
			maxc.close();
		}
		return ret;
	}
	
	/**
	 * Returns the user_id of every thread in the top branch as "(a,b)", with no spaces, unlike the
	 * padded status lists. It returns "()" when there are none.
	 */
	public String getMessageUserDomain()
	{
		MsgThreadTable tableTpQuery = MessageList;
		Cursor cBranch = db.query(true, tableTpQuery.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();

		if(maxBranch > 0)
		{
			Cursor msgc = db.query(tableTpQuery.tableName, new String[] { "user_id" },
					"branch = ?", new String[] { maxBranch + "" }, null, null, null);
			String ret = "";
			while(msgc.moveToNext())
				ret += "," + msgc.getString(0);
			if(ret.length() > 0)
				if(ret.startsWith(","))
					ret = ret.substring(1);
			msgc.close();
			ret = "(" + ret + ")";
			return ret;
		}
		
		return "()";
	}
	/**
	 * Returns every following user id in the top branch, in sequence order, as "(a,b)", or "()"
	 * when there are none.
	 */
	public String getAllFollowingSelection()
	{
		FriendListTable t = Followings;
		Cursor cBranch = db.query(true, t.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		
		if(maxBranch > 0)
		{
			Cursor c = db.query(t.tableName, new String[] {"_id"}, "branch = " + maxBranch,
					null, null, null, "sequence ASC");
			String selection = "";
			while(c.moveToNext())
				selection += "," + c.getInt(0);
			if(selection.length() > 0)
				if(selection.startsWith(","))
					selection = selection.substring(1);
			c.close();
			selection = "(" + selection + ")";
			return selection;
		}
		
		return "()";
	}
	
	/**
	 * Adds the topic only when no stored topic matches it. The match is an SQL LIKE, so in SQLite
	 * it ignores ASCII case, and % or _ in the topic act as wildcards.
	 */
	public synchronized void insertTopic(String topic)
	{
		if(db == null || !canWrite)
			return;
		
		Cursor c = db.query(TopicList.tableName, null, "topic like ?", new String[] { topic }, null, null, null);
		if(!c.moveToFirst())
			db.replace(TopicList.tableName, null, TopicList.dataToValues(topic));
		c.close();
	}
	
	/**
	 * Deletes every topic matching under LIKE, which can be more than one row.
	 */
	public synchronized void deleteTopic(String topic)
	{
		if(db == null || !canWrite)
			return;
		
		db.delete(TopicList.tableName, "topic like ?", new String[] { topic });
	}
	
	/**
	 * Returns true when at least one stored topic matches under LIKE.
	 */
	public boolean queryTopic(String topic)
	{
		Cursor c = db.query(TopicList.tableName, null, "topic like ?", new String[] { topic }, null, null, null);
		boolean ret = true;
		if(!c.moveToFirst())
			ret = false;
		c.close();
		return ret;
	}

	public List<String> queryTopicList()
	{
		List<String> ret = new ArrayList<String>();
		Cursor c = db.query(TopicList.tableName, new String[] {"topic"}, null, null, null, null, null);
		while(c.moveToNext())
		{
			// Each topic is added twice in a row, so stored topics a and b give the list [a, a, b,
			// b].
			String t = c.getString(0);
			ret.add(t);
			ret.add(t);
		}
		c.close();
		
		return ret;
	}
	
	/**
	 * Creates a group named gname and returns its new id. It returns 0 when a group already
	 * matches the name under LIKE. This method does not check canWrite.
	 */
	public synchronized long insertGroup(String gname)
	{
		Cursor oldOne = db.query(GroupList.tableName, null, "group_name like ?", new String[] { gname },
				null, null, null);
		long theId = 0;
		if(oldOne.moveToFirst())
		{
			oldOne.close();
			return theId;
		}
		oldOne.close();
		
		// The new id is one past the highest id, or 1 for an empty table, so ids 1 and 3 give 4.
		// Ids freed by deletion are reused only if they were the highest.
		Cursor maxOne = db.query(GroupList.tableName, new String[] { "_id" }, null, null,
				null, null, "_id DESC", "1");
		theId = 1;
		if(maxOne.moveToFirst())
			theId = maxOne.getInt(0) + 1;
		maxOne.close();
		
		ContentValues value = GroupList.dataToValues(gname);
		value.put("_id", theId);
		db.replace(GroupList.tableName, null, value);
		
		return theId;
	}
	
	/**
	 * Finds the first group matching the name under LIKE and deletes it along with its member
	 * rows. Nothing happens when no group matches.
	 */
	public synchronized void deleteGroup(String gname)
	{
		Cursor oldOne = db.query(GroupList.tableName, new String[] { "_id" }, "group_name like ?", new String[] { gname },
				null, null, null);
		long theId = 0;
		if(oldOne.moveToFirst())
			theId = oldOne.getLong(0);
		else
		{
			oldOne.close();
			return;
		}
		oldOne.close();
		
		db.delete(GroupList.tableName, "_id = ?", new String[] {theId + ""});
		db.delete(GroupMemList.tableName, "group_id = ?", new String[] {theId + ""});
	}
	
	/**
	 * Maps each group's name (column 1) to its id (column 0).
	 */
	public HashMap<String, Long> getAllGroups()
	{
		HashMap<String, Long> ret = new HashMap<String, Long>();
		Cursor c = db.query(GroupList.tableName, null, null, null, null, null, null);
		while(c.moveToNext())
			ret.put(c.getString(1), c.getLong(0));
		c.close();
		return ret;
	}
	
	/**
	 * Deletes the group and its members by id. No lookup is needed, so an unknown id deletes
	 * nothing.
	 */
	public synchronized void deleteGroup(long gid)
	{
		db.delete(GroupList.tableName, "_id = ?", new String[] { gid + "" });
		db.delete(GroupMemList.tableName, "group_id = ?", new String[] { gid + "" });
	}
	
	/**
	 * Returns the group with gid. When there is none, it falls back to the first group the table
	 * returns. It returns null only when no groups exist.
	 */
	public UserGroup getUserGroup(long gid)
	{
		Cursor gc = db.query(GroupList.tableName, null, "_id = ?", new String[] { gid + "" },
				null, null, null);
		if(gc.moveToFirst())
		{
			UserGroup ret = new UserGroup();
			ret.setGid(gid);
			ret.setGname(gc.getString(1));
			gc.close();
			return ret;
		}
		else
		{
			gc.close();
			Cursor defaultOne = db.query(GroupList.tableName, null,
					null, null, null, null, null, "1");
			if(defaultOne.moveToFirst())
			{
				UserGroup ret = new UserGroup();
				ret.setGid(defaultOne.getLong(0));
				ret.setGname(defaultOne.getString(1));
				defaultOne.close();
				return ret;
			}
			else
			{
				defaultOne.close();
				return null;
			}
		}
	}
	
	/**
	 * Returns the distinct member user ids of the group, empty when the group has none.
	 */
	public ArrayList<Integer> getGroupMemberSelection(long gid)
	{
		Cursor members = db.query(true, GroupMemList.tableName, new String[] { "user_id" },
				"group_id = ?", new String[] { gid + "" }, null, null, null, null);
		ArrayList<Integer> mems = new ArrayList<Integer>();
		while(members.moveToNext())
			mems.add(members.getInt(0));
		members.close();
		return mems;
	}
	
	/**
	 * Builds the whole timeline top branch as an id list, followed by an author filter on the
	 * group's members. For example, ids 5 and 7 with members 10 and 11 give "( 5,7 ) and author_id
	 * in (10,11)". With no branch it returns "()" without the author part.
	 */
	public String getGroupStatusSelection(long gid)
	{
		LongIdTable t = StatusList;
		
		Cursor cBranch = db.query(true, t.tableName, new String[] {"branch"}, null, null, null, null, "branch DESC", "1");
		int maxBranch = 0;
		if(cBranch.moveToFirst())
		{
			maxBranch = cBranch.getInt(0);
		}
		cBranch.close();
		if(maxBranch <= 0)
			return "()";
		
		String selection = "";
		Cursor cNews = db.query(t.tableName, null, "branch = " + maxBranch,
				null, null, null, null);
		while(cNews.moveToNext())
			selection += "," + cNews.getLong(0);
		cNews.close();
		
		if(selection.length() > 0) 
		{
			if(selection.startsWith(","))
				selection = selection.substring(1);
		}
		// The string opens with the id list, so whatever precedes it is supplied by the caller.
		selection = "( " + selection + " ) and author_id in (";
		
		boolean first = true;
		ArrayList<Integer> uids = getGroupMemberSelection(gid);
		for(int i = 0; i < uids.size(); i++)
		{
			if(first)
			{
				selection += uids.get(i);
				first = false;
			}
			else
				selection += "," + uids.get(i);
		}
		
		selection += ")";
		return selection;
	}
	
	/**
	 * Adds uid to group gid unless that pair already exists. It returns true only when a row was
	 * inserted.
	 */
	public synchronized boolean insertGroupMember(long gid, int uid)
	{
		Cursor isExisted = db.query(GroupMemList.tableName, null, "group_id = " + gid + " and user_id = " + uid,
				null, null, null, null);
		if(isExisted.moveToFirst())
		{
			isExisted.close();
			return false;
		}
		isExisted.close();
		
		GroupMember m = new GroupMember();
		m.uid = uid;
		m.gid = gid;
		ContentValues v = GroupMemList.dataToValues(m);
		db.insert(GroupMemList.tableName, null, v);
		return true;
	}
	
	/**
	 * Deletes the one gid and uid pair. Both are numbers concatenated straight into the condition.
	 */
	public synchronized void deleteGroupMember(long gid, int uid)
	{
		db.delete(GroupMemList.tableName, "group_id = " + gid + " and user_id = " + uid,
				null);
	}
	
	/**
	 * Trims each list table with the general clearBranch and adds the ids still held to the given
	 * sets: status ids to statuses, comment ids to comments, and user ids from both friend lists
	 * and all group members to users. The sets are only added to, never cleared.
	 */
	public void clearBranch(HashSet<Long> statuses, HashSet<Long> comments, HashSet<Integer> users)
	{
		List ids = null;
		
		//saved 300 items, current branch and last branch
		ids = clearBranch(StatusList.tableName, "branch", "_id", "_id", true, 300, 0);
		// Casting to Long is valid because retItem 0 makes the general clearBranch read each value
		// with getLong.
		for(int i = 0; i < ids.size(); i++)
			statuses.add((Long) ids.get(i));
		
		//save 50 items
		ids = clearBranch(MyList.tableName, "branch", "_id", "_id", true, 50, 0);
		for(int i = 0; i < ids.size(); i++)
			statuses.add((Long) ids.get(i));
		ids = clearBranch(AtMeList.tableName, "branch", "_id", "_id", true, 50, 0);
		for(int i = 0; i < ids.size(); i++)
			statuses.add((Long) ids.get(i));
		ids = clearBranch(Favourite.tableName, "branch", "_id", "_id", true, 50, 0);
		for(int i = 0; i < ids.size(); i++)
			statuses.add((Long) ids.get(i));
		ids = clearBranch(InComment.tableName, "branch", "_id", "_id", true, 50, 0);
		for(int i = 0; i < ids.size(); i++)
			comments.add((Long) ids.get(i));
		ids = clearBranch(OutComment.tableName, "branch", "_id", "_id", true, 50, 0);
		for(int i = 0; i < ids.size(); i++)
			comments.add((Long) ids.get(i));
		
		//messages: only merge old branches, keep all items
		clearBranch(MessageList.tableName, "branch", "", "", true, 0, -1);
		
		//friend lists keep the first 30 by sequence
		ids = clearBranch(Followings.tableName, "branch", "sequence", "_id", false, 30 , 1);
		for(int i = 0; i < ids.size(); i++)
			users.add((Integer) ids.get(i));
		ids = clearBranch(Followers.tableName, "branch", "sequence", "_id", false, 30, 1);
		for(int i = 0; i < ids.size(); i++)
			users.add((Integer) ids.get(i));
		// Group members are never trimmed, so every member id is reported as still in use.
		Cursor c = db.query(true, GroupMemList.tableName, new String[] { "user_id" }, null, null, null, null, null, null);
		while(c.moveToNext())
		{
			users.add(c.getInt(0));
		}
		c.close();
	}
	
	/**
	 * First keeps only the top two branches, renumbered to 1 and 2. Then, when retItem is 0 or
	 * more, it keeps the first reserveForTail rows by orderColName, deletes the rest and returns
	 * their retColName values. Those are Longs for retItem 0 and Integers otherwise. For retItem
	 * below 0 it only renumbers and returns null.
	 */
	public List clearBranch(String tableName, String branchColName, String orderColName, String retColName, boolean desc,
			int reserveForTail, int retItem)
	{
		Cursor maxc = db.query(true, tableName, new String[] {branchColName}, null, null, null, null, branchColName + " DESC", "1");
		int maxBranch = 0;
		if(maxc.moveToFirst())
			maxBranch = maxc.getInt(0);
		maxc.close();
		
		// Example: with top branch 5, branches 1 to 3 are deleted and 4 and 5 become 1 and 2. With
		// two or fewer branches nothing changes.
		if(maxBranch > 2)
		{
			db.delete(tableName, branchColName + " < ?", new String[] {(maxBranch-1)+""});
			db.execSQL((new StringBuilder("update ")).append(tableName).append(" set ")
					.append(branchColName).append(" = ").append(branchColName)
					.append("-").append((maxBranch-2)).toString());
		}
		
		String deleteSeq = "";
		String seqOp = desc ? " DESC" : " ASC";
		String seqSlt = desc ? " < " : " > ";
		List retItems = null;
		
		if(retItem >= 0)
		{
			// The trim counts rows across both kept branches, not within a branch, sorted
			// descending for newest-first lists and ascending for sequence lists.
			Cursor c = db.query(tableName, new String[]{orderColName, retColName}, null, null, null, null, orderColName + seqOp, reserveForTail + "");
			if(retItem == 0)
			{
				retItems = new ArrayList<Long>();
				while(c.moveToNext())
					retItems.add(c.getLong(1));
				long moveSeq = 0l;
				// The last row kept gives the boundary value. When the table is empty it stays 0,
				// so the delete below compares against 0.
				if(c.moveToLast())
					moveSeq = c.getLong(0);
				deleteSeq += moveSeq;
			}
			else
			{
				retItems = new ArrayList<Integer>();
				while(c.moveToNext())
					retItems.add(c.getInt(1));
				int moveSeq = 0;
				if(c.moveToLast())
					moveSeq = c.getInt(0);
				deleteSeq += moveSeq;
			}
			c.close();
			
			// The boundary row itself is kept. Only rows strictly beyond it are removed, with
			// smaller ids when sorted descending or larger sequences when ascending.
			db.delete(tableName, orderColName + seqSlt + deleteSeq, null);
			Log.d("record", tableName + " remain size " + retItems.size());
		}
		
		// Stays null when retItem is negative, and the caller that passes -1 ignores it.
		return retItems;
	}
}
