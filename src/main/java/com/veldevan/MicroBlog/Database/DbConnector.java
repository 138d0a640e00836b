/*
 * Wraps one process-wide SQLite database that caches statuses, users, comments, direct messages,
 * accounts and several reply and search index tables, each described by a static table object that
 * builds its own schema and row values. Callers get the shared instance from getConnector and must
 * balance each call with close, because a reference count decides when the database is really
 * closed. Insert methods write rows through the table objects. Selection helpers turn stored ids
 * into parenthesised SQL lists for use in other queries. The clear methods prune rows in a chain,
 * where each step fills sets with ids that later steps must keep.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.veldevan.MicroBlog.Cn2Spell;
import com.veldevan.MicroBlog.service.SingleAccount;
import com.veldevan.MicroBlog.twitter.Comment;
import com.veldevan.MicroBlog.twitter.Count;
import com.veldevan.MicroBlog.twitter.DirectMessage;
import com.veldevan.MicroBlog.twitter.Status;
import com.veldevan.MicroBlog.twitter.User;

import java.util.ArrayList;
import java.util.HashSet;

public class DbConnector extends SQLiteOpenHelper {

	static final String dbName = "PocketDb";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version, so each
	 * step there must still work on a database that already has some of its tables.
	 */
	private static final int dbVERSION = 8;

	/**
	 * Set by getConnector and cleared by close once count drops to zero, after which the next
	 * getConnector builds a fresh instance.
	 */
	private static DbConnector dbHelper = null;
	private static StatusTable statuses = new StatusTable("StatusesTable");
	private static UserTable users = new UserTable("UsersTable");
	private static AccountTable accounts = new AccountTable("AccountsTable");
	private static CommentsTable comments = new CommentsTable("CommentsTable");
	private static MessageTable messages = new MessageTable("MessagesTable");
	private static ReplyStatusTable replys = new ReplyStatusTable(
			"RepliesTable");
	private static LongIdTable grandstatuses = new LongIdTable(
			"GrandStatusTable");
	private static SearchedStatusTable searchstatuses = new SearchedStatusTable(
			"SearchStatusTable");
	private static SearchedStatusTable searchusers = new SearchedStatusTable(
			"SearchUserTable");

	boolean canWrite;
	SQLiteDatabase db;
	/**
	 * Number of outstanding getConnector calls on the shared instance; close releases the database
	 * only when this returns to zero.
	 */
	public int count;

	/**
	 * Zero-length array used only as a monitor, so creating, reusing and tearing down the shared
	 * instance cannot interleave.
	 */
	private static byte[] lock = new byte[0];

	/**
	 * Returns the shared writable instance, creating it with count 1 on first use and adding one
	 * on each reuse, so two calls need two close calls before the database is released.
	 */
	public static DbConnector getConnector(Context context) {
		synchronized (lock) {
			if (dbHelper != null) {
				dbHelper.count++;
				return dbHelper;
			}

			dbHelper = new DbConnector(context, true);
			return dbHelper;
		}
	}

	private DbConnector(Context context, boolean write) {
		super(context, dbName, null, dbVERSION);
		canWrite = write;
		// Opening the database here makes onCreate or onUpgrade run inside the constructor, before
		// getConnector returns.
		if (write)
			db = getWritableDatabase();
		else
			db = getReadableDatabase();
		if (canWrite)
			count = 1;
	}

	private DbConnector(Context context) {
		super(context, dbName, null, dbVERSION);
		canWrite = false;
		db = getReadableDatabase();
	}

	/**
	 * Creates every table on a fresh database; onUpgrade reuses the same CreateIfNoExists calls,
	 * which skip a table that already exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		statuses.CreateIfNoExists(db);
		users.CreateIfNoExists(db);
		comments.CreateIfNoExists(db);
		accounts.CreateIfNoExists(db);
		messages.CreateIfNoExists(db);
		replys.CreateIfNoExists(db);
		grandstatuses.CreateIfNoExists(db);
		searchstatuses.CreateIfNoExists(db);
		searchusers.CreateIfNoExists(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// each case falls through so every later migration step runs too
		switch (oldVersion) {
		case 1:
			accounts.CreateIfNoExists(db);
		case 2:
			comments.CreateIfNoExists(db);
		case 3:
			messages.CreateIfNoExists(db);
		case 4:
			replys.CreateIfNoExists(db);
		case 5:
			grandstatuses.CreateIfNoExists(db);
		case 6:
			searchstatuses.CreateIfNoExists(db);
			searchusers.CreateIfNoExists(db);
		// Probes the accounts table with a one-row query to see whether the token column exists,
		// so the two ALTER TABLE statements run only once; the cursor reports columns even when
		// the table is empty, and the non-null defaults give existing account rows a value.
		case 7:
			Cursor testAcc = db.query(accounts.tableName, null, null, null,
					null, null, null, "1");
			if (testAcc.getColumnIndex("token") == -1) {
				testAcc.close();
				db.execSQL("alter table " + accounts.tableName + " add column "
						+ "token" + " text not null default ''");
				db.execSQL("alter table " + accounts.tableName + " add column "
						+ "secret" + " text not null default ''");
			} else {
				testAcc.close();
			}
		default:
			break;
		}

		
	}

	/**
	 * Decrements count under the same lock as getConnector; only at zero does it close the
	 * database and the helper and clear the singleton, so one extra close ends the instance for
	 * every other holder.
	 */
	@Override
	public synchronized void close() {
		synchronized (lock) {
			count--;
			if (count == 0) {
				if (db != null) {
					if (db.isOpen())
						db.close();
					db = null;
				}
				super.close();
				dbHelper = null;
			}
		}
	}

	/**
	 * Looks up the status id first and writes only when no row exists, so a cached status,
	 * including counts set by updateStatusCount, is never overwritten; the other insert methods
	 * use replace and overwrite a row with the same key.
	 */
	public synchronized void insert(Status status) {
		// Each write method returns without effect when the connector has been closed or is
		// read-only.
		if (db == null || !canWrite)
			return;
		Cursor cs = db.query(statuses.tableName, null, "_id" + " = ?",
				new String[] { status.getId() + "" }, null, null, null, "1");
		if (!cs.moveToFirst())
			db.replace(statuses.tableName, null, statuses.dataToValues(status));
		cs.close();
	}

	public synchronized void insert(User user) {
		if (db == null || !canWrite)
			return;
		db.replace(users.tableName, null, users.dataToValues(user));
	}

	public synchronized void insert(SingleAccount acc) {
		if (db == null || !canWrite)
			return;
		db.replace(accounts.tableName, null, accounts.dataToValues(acc));
	}

	public synchronized void insert(Comment comment) {
		if (db == null || !canWrite)
			return;
		db.replace(comments.tableName, null, comments.dataToValues(comment));
	}

	public synchronized void insert(ReplyStatus reply) {
		if (db == null || !canWrite)
			return;
		db.replace(replys.tableName, null, replys.dataToValues(reply));
	}

	public synchronized void insert(long grandStatus) {
		if (db == null || !canWrite)
			return;
		db.replace(grandstatuses.tableName, null,
				grandstatuses.dataToValues(grandStatus));
	}

	/**
	 * Builds an SQL list of the newest pageMax ids in the grand status table; for example, stored
	 * ids 3, 9 and 7 with pageMax 2 give "(9,7)", and no rows give "()". The leading comma added
	 * by the loop is stripped afterwards.
	 */
	public String getGrandSelection(int pageMax) {
		String ret = "";
		Cursor cs = db.query(grandstatuses.tableName,
				new String[] { "_id" }, null, null, null, null,
				"_id" + " DESC", pageMax + "");
		while (cs.moveToNext()) {
			ret = ret + "," + cs.getLong(0);
		}

		cs.close();
		if (ret.length() > 0 && ret.startsWith(","))
			ret = ret.substring(1);
		return "(" + ret + ")";
	}

	/**
	 * Empties the grand, searched-status and searched-user index tables together.
	 */
	public void clearGrand() {
		db.delete(grandstatuses.tableName, null, null);
		db.delete(searchstatuses.tableName, null, null);
		db.delete(searchusers.tableName, null, null);
	}

	/**
	 * Uses the same list format as getGrandSelection, limited to reply ids stored for one status
	 * and one page, newest first and at most pageMax of them; page is spliced into the SQL while
	 * statusId is bound as an argument.
	 */
	public String getRepliesSelection(long statusId, int page, int pageMax) {
		String ret = "";
		Cursor cs = db.query(replys.tableName, new String[] { "_id" },
				"status_id" + " = ? and " + "page"
						+ " = " + page, new String[] { statusId + "" }, null,
				null, "_id" + " DESC", pageMax + "");
		while (cs.moveToNext()) {
			ret = ret + "," + cs.getLong(0);
		}
		cs.close();
		if (ret.length() > 0 && ret.startsWith(","))
			ret = ret.substring(1);
		return "(" + ret + ")";
	}

	/**
	 * Records that statusId matched the search word key; the (int, String) overload writes the
	 * searched-user table instead, so the type of the first argument picks the table.
	 */
	public synchronized void insert(long statusId, String key) {
		if (db == null || !canWrite)
			return;
		db.replace(searchstatuses.tableName, null, searchstatuses
				.dataToValues(new SearchedStatus(statusId, key)));
	}

	/**
	 * Returns every status id whose stored word matches key with LIKE, newest first and with no
	 * limit; key acts as a LIKE pattern, so any % or _ in it is a wildcard.
	 */
	public String getSearchStatusSelection(String key) {
		String ret = "";
		Cursor cs = db.query(searchstatuses.tableName,
				new String[] { "_id" }, "word"
						+ " like ?", new String[] { key }, null, null,
				"_id" + " DESC");
		while (cs.moveToNext()) {
			ret = ret + "," + cs.getLong(0);
		}

		cs.close();
		if (ret.length() > 0 && ret.startsWith(","))
			ret = ret.substring(1);
		return "(" + ret + ")";
	}

	public synchronized void insert(int userId, String key) {
		if (db == null || !canWrite)
			return;
		db.replace(searchusers.tableName, null, searchusers
				.dataToValues(new SearchedStatus(userId, key)));
	}

	/**
	 * Works like getSearchStatusSelection on the user table, but has no ORDER BY, so the id order
	 * follows SQLite's scan.
	 */
	public String getSearchUserSelection(String key) {
		String ret = "";
		Cursor cs = db.query(searchusers.tableName,
				new String[] { "_id" }, "word"
						+ " like ?", new String[] { key }, null, null, null);

		while (cs.moveToNext()) {
			ret = ret + "," + cs.getInt(0);
		}
		cs.close();
		if (ret.length() > 0 && ret.startsWith(","))
			ret = ret.substring(1);
		return "(" + ret + ")";
	}

	public synchronized void insert(DirectMessage directMessage) {
		if (db == null || !canWrite)
			return;
		db.replace(messages.tableName, null,
				messages.dataToValues(directMessage));
	}

	/**
	 * Passes the selection through unchanged, so lists built by the selection helpers can be
	 * embedded in it; the caller must close the returned cursor.
	 */
	public Cursor queryStatus(final String selection,
			final String[] selectionArgs, final String groupBy,
			final String having, final String orderBy) {
		return db.query(statuses.tableName, null, selection, selectionArgs,
				groupBy, having, orderBy);
	}

	public Cursor queryStatus(final String selection,
			final String[] selectionArgs, final String groupBy,
			final String having, final String orderBy, int count) {
		return db.query(statuses.tableName, null, selection, selectionArgs,
				groupBy, having, orderBy, count + "");
	}

	public Cursor queryComment(final String selection,
			final String[] selectionArgs, final String groupBy,
			final String having, final String orderBy) {
		return db.query(comments.tableName, null, selection, selectionArgs,
				groupBy, having, orderBy);
	}

	public Cursor queryMessage(final String selection,
			final String[] selectionArgs, final String groupBy,
			final String having, final String orderBy) {
		return db.query(messages.tableName, null, selection, selectionArgs,
				groupBy, having, orderBy);
	}

	public Cursor queryUser(final String selection,
			final String[] selectionArgs, final String groupBy,
			final String having, final String orderBy) {
		return db.query(users.tableName, null, selection, selectionArgs,
				groupBy, having, orderBy);
	}

	/**
	 * Column mapping is crosswise: "replies" gets the comment count and "forwards" gets
	 * getReposts(); a failed update is ignored.
	 */
	public synchronized void updateStatusCount(Count cnt, long statusId) {
		if (!canWrite || db == null)
			return;
		ContentValues values = new ContentValues();
		values.put("replies", cnt.getComments());
		values.put("forwards", cnt.getReposts());
		try {
			db.update(statuses.tableName, values, "_id" + " = ?",
					new String[] { statusId + "" });
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Takes the limit as text, so an "offset,count" value such as "20,10" can be passed straight
	 * to SQLite.
	 */
	public Cursor queryStatus(String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String count) {
		return db.query(statuses.tableName, null, selection, selectionArgs,
				groupBy, having, orderBy, count);
	}

	public Cursor queryAccount(String selection, String[] selectionArgs) {
		return db.query(accounts.tableName, null, selection, selectionArgs,
				null, null, null);
	}

	/**
	 * Counts searched-user rows whose word matches name with LIKE, and returns 0 when the count
	 * row is missing.
	 */
	public int querySearchUserNum(String name) {
		int result = 0;
		Cursor cursor = db.query(searchusers.tableName,
				new String[] { "count(*)" }, "word" + " like ?",
				new String[] { name }, null, null, null);
		if (cursor.moveToFirst())
			result = cursor.getInt(0);
		cursor.close();
		return result;
	}

	public int querySearchStatusNum(String topic) {
		int result = 0;
		Cursor cursor = db.query(searchstatuses.tableName,
				new String[] { "count(*)" }, "word" + " like ?",
				new String[] { topic }, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * Deletes one direct message and returns the id of the newest message left in the same
	 * conversation, or 0 when the message is absent or none remains. The two participants are read
	 * from the deleted row by column position 2 and 6 and matched in either direction, so this
	 * depends on MessageTable's column order.
	 */
	public long removeMessage(long msg) {
		int usr_id = 0;
		int another_id = 0;
		long result = 0;
		Cursor cursor;
		cursor = db.query(messages.tableName, null,
				"_id" + " = ?", new String[] { msg + "" }, null,
				null, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return result;
		}

		usr_id = cursor.getInt(2);
		another_id = cursor.getInt(6);
		db.delete(messages.tableName, "_id" + " = ?",
				new String[] { msg + "" });
		// The participant ids were copied out before the delete, so closing the cursor afterwards
		// loses nothing.
		cursor.close();
		cursor = db.query(
				messages.tableName,
				new String[] { "_id" },
				"(" + "recver_id" + " = " + usr_id + " and "
						+ "sender_id" + " = " + another_id + ")"
						+ " or " + "(" + "recver_id" + " = "
						+ another_id + " and " + "sender_id" + " = "
						+ usr_id + ")", null, null, null, "_id DESC", "1");
		if (cursor.moveToFirst()) {
			result = cursor.getLong(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * Orders by _id ascending with limit 1, so the result is the lowest message id exchanged
	 * between myId and any user in the domain list from UserDbConnector, or 0 when there is none.
	 * The domain is spliced after "in", so it must already be a parenthesised list.
	 */
	public long queryMaxMessage(int myId, Context appCtx) {
		long result = 0;
		UserDbConnector userReader;
		Cursor cursor;
		userReader = UserDbConnector.getUserConnector(appCtx, myId);
		String domain = userReader.getMessageUserDomain();
		cursor = db.query(messages.tableName, new String[] { "_id" },
				"(" + "recver_id" + " = " + myId + " and "
						+ "sender_id" + " in " + domain + ")" + " or "
						+ "(" + "sender_id" + " = " + myId + " and "
						+ "recver_id" + " in " + domain + ")",
				null, null, null, "_id" + " ASC", "1");
		if (cursor.moveToFirst())
			result = cursor.getLong(0);
		cursor.close();
		return result;
	}

	/**
	 * Returns a cursor of distinct user names that contain search anywhere, exposed under the
	 * column alias _id; the caller closes it.
	 */
	public Cursor queryUserDictionary(String search) {
		return db.query(true, users.tableName,
				new String[] { "name" + " as " + "_id" },
				"name" + " like ?", new String[] { "%" + search + "%" },
				null, null, null, null);
	}

	/**
	 * Deletes the account row whose login matches exactly.
	 */
	public synchronized void removeAccount(String meLogin) {
		if (db == null || !canWrite)
			return;
		db.delete(accounts.tableName, "login" + " = ?",
				new String[] { meLogin + "" });
	}

	/**
	 * Deletes every comment whose id is not in cmts, then adds the status and author ids of the
	 * remaining comments to the statuses and users sets, which serve as outputs. An empty cmts
	 * gives "not in ()", which SQLite treats as true for every row, so all comments are deleted.
	 */
	public synchronized void clearComments(HashSet<Long> cmts,
			HashSet<Long> statuses, HashSet<Integer> users) {
		if (db == null || !canWrite)
			return;

		String domain = "";
		if (cmts.size() > 0) {
			Long[] cmtsArray = new Long[cmts.size()];
			cmts.toArray(cmtsArray);
			int i = 0;
			// Builds the comma list by hand; for {4, 8} the domain becomes "(4,8)", in the set's
			// iteration order.
			for (long id : cmtsArray) {
				if (i == 0)
					domain = domain + id;
				else
					domain = domain + "," + id;
				i++;
			}
			domain = "(" + domain + ")";
		} else
			domain = "()";
		db.delete(comments.tableName, "_id" + " not in " + domain,
				null);

		Cursor cursor = db.query(comments.tableName, new String[] {
				"author_id", "status_id" }, null, null,
				null, null, null);
		int count = 0;
		while (cursor.moveToNext()) {
			statuses.add(cursor.getLong(1));
			users.add(cursor.getInt(0));
			count++;
		}
		Log.d("record", "comments remain: " + count);
		cursor.close();
	}

	/**
	 * Deletes messages where neither the receiver nor the sender is in accounts, so any
	 * conversation touching a listed account stays; both party ids of each remaining message are
	 * then added to users. An empty accounts set deletes every message.
	 */
	public synchronized void clearMessages(HashSet<Integer> accounts,
			HashSet<Integer> users) {
		if (db == null || !canWrite)
			return;

		String domain = "";
		if (accounts.size() > 0) {
			Integer[] accsArray = new Integer[accounts.size()];
			accounts.toArray(accsArray);
			int i = 0;
			for (int id : accsArray) {
				if (i == 0)
					domain = domain + id;
				else
					domain = domain + "," + id;
				i++;
			}
			domain = "(" + domain + ")";
		} else
			domain = "()";
		db.delete(messages.tableName,
				"recver_id" + " not in " + domain + " and "
						+ "sender_id" + " not in " + domain, null);

		Cursor cursor = db.query(messages.tableName, new String[] {
				"recver_id", "sender_id" }, null,
				null, null, null, null);
		int count = 0;
		while (cursor.moveToNext()) {
			users.add(cursor.getInt(1));
			users.add(cursor.getInt(0));
			count++;
		}
		Log.d("record", "messages remain: " + count);
		cursor.close();
	}

	/**
	 * Keeps only the statuses in stas plus the statuses they retweet, then adds the authors of the
	 * remaining rows to users. Here domain is built without parentheses, so retweet ids can be
	 * appended before it is wrapped.
	 */
	public synchronized void clearStatuses(HashSet<Long> stas,
			HashSet<Integer> users) {
		if (db == null || !canWrite)
			return;
		String domain = "";
		if (stas.size() > 0) {
			Long[] statusArray = new Long[stas.size()];
			stas.toArray(statusArray);
			int i = 0;
			for (long id : statusArray) {
				if (i == 0)
					domain = domain + id;
				else
					domain = domain + "," + id;
				i++;
			}
		} else
			domain = "";
		// keep the retweeted originals of the kept statuses as well
		Cursor cursor = db.query(statuses.tableName,
				new String[] { "retweet_id" }, "_id"
						+ " in (" + domain + ")", null, null, null, null);
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			// New retweet ids go into both stas and domain, so the caller's set grows too; for
			// example, keeping {5} where status 5 has retweet_id 3 leaves domain "5,3". Only one
			// level is followed: the retweet of a retweeted status is not looked up.
			if (!stas.contains(id)) {
				stas.add(id);
				if (domain.length() > 0)
					domain = domain + "," + id;
				else
					domain = domain + id;
			}
		}
		cursor.close();
		// With an empty stas this becomes "not in ()", so every status is deleted.
		db.delete(statuses.tableName, "_id" + " not in (" + domain + ")",
				null);

		cursor = db.query(statuses.tableName, new String[] { "author_id" },
				null, null, null, null, null);
		int count = 0;
		while (cursor.moveToNext()) {
			users.add(cursor.getInt(0));
			count++;
		}
		Log.d("record", "statuses remain: " + count);
		cursor.close();
	}

	/**
	 * Deletes users whose id is not in usrs, the set the other clear methods add authors and
	 * message parties to; an empty set deletes every user. The final count only feeds the log.
	 */
	public synchronized void clearUsers(HashSet<Integer> usrs) {
		if (db == null || !canWrite)
			return;

		String domain = "";
		if (usrs.size() > 0) {
			Integer[] usrsArray = new Integer[usrs.size()];
			usrs.toArray(usrsArray);
			int i = 0;
			for (int id : usrsArray) {
				if (i == 0)
					domain = domain + id;
				else
					domain = domain + "," + id;
				i++;
			}
			domain = "(" + domain + ")";
		} else
			domain = "()";

		db.delete(users.tableName, "_id" + " not in " + domain, null);

		Cursor cursor = db.query(users.tableName,
				new String[] { "count(*)" }, null, null, null, null, null);
		int count = 0;
		if (cursor.moveToFirst())
			count = cursor.getInt(0);
		Log.d("record", "users remain: " + count);
		cursor.close();
	}

	/**
	 * search must be an SQL id list such as "(1,2)", which is spliced after "in"; an empty string
	 * drops the filter and reads every distinct name. Each name goes through
	 * Cn2Spell.converterToAll, and the returned arrays are collected in cursor order.
	 */
	public ArrayList<String[]> queryAtUserDictionary(String search) {
		Cursor cursor = null;
		String selection = null;
		if (search.length() != 0) {
			selection = "_id" + " in " + search;
		}
		cursor = db.query(true, users.tableName,
				new String[] { "name" + " as " + "_id" }, selection,
				null, null, null, null, null);

		ArrayList<String[]> names = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
			String name = cursor.getString(0);
			names.add(Cn2Spell.converterToAll(name));
		}
		cursor.close();
		return names;
	}

	/**
	 * Returns the id of the first user whose name matches with LIKE, so the match ignores ASCII
	 * case and treats % and _ as wildcards; returns 0 when no user matches.
	 */
	public int getUserId(String name) {
		int ret = 0;
		Cursor cursor = db.query(users.tableName,
				new String[] { "_id" }, "name" + " like ?",
				new String[] { name }, null, null, null);
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}
}
