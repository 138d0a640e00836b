/*
 * Stores direct messages as flat rows holding the text, the sender's and recipient's id, name,
 * image URL and verified flag, and the send time. dataToValues flattens a DirectMessage into those
 * columns. setHashMapFromCursor reads a row back by column position into a map of display keys,
 * showing whichever party is not the current user and asking UserDbConnector for that party's
 * thread count. The column order set in the constructor is therefore the contract between the two
 * methods.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;
import android.database.Cursor;

import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.twitter.DirectMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class MessageTable extends DbTable<DirectMessage> {

	public static final String MessageId = "_id";
	public static final String MessageText = "text";
	
	public static final String MessageSenderId = "sender_id";	
	public static final String MessageSenderName = "sender_name";
	public static final String MessageSenderUrl = "sender_img_url";
	public static final String MessageSenderV = "sender_verified";
	
	public static final String MessageRecverId = "recver_id";	
	public static final String MessageRecverName = "recver_name";
	public static final String MessageRecverUrl = "recver_img_url";
	public static final String MessageRecverV = "recver_verified";
	
	public static final String MessagePubTime = "time";
	
	MessageTable(String tbName) {
		super(tbName);
		// The order of these adds fixes the column indexes read in setHashMapFromCursor: 0 id, 1
		// text, 2-5 sender, 6-9 recipient, 10 time. Reordering them shifts every index there.
		fields.add(new TableField(MessageId));
		fields.add(new TableField(MessageText, TableField.TYPE_TEXT));
		
		fields.add(new TableField(MessageSenderId, TableField.TYPE_INTEGER));
		fields.add(new TableField(MessageSenderName, TableField.TYPE_TEXT));
		fields.add(new TableField(MessageSenderUrl, TableField.TYPE_TEXT));
		fields.add(new TableField(MessageSenderV, TableField.TYPE_INTEGER));
		
		fields.add(new TableField(MessageRecverId, TableField.TYPE_INTEGER));
		fields.add(new TableField(MessageRecverName, TableField.TYPE_TEXT));
		fields.add(new TableField(MessageRecverUrl, TableField.TYPE_TEXT));
		fields.add(new TableField(MessageRecverV, TableField.TYPE_INTEGER));						
		
		fields.add(new TableField(MessagePubTime, TableField.TYPE_INTEGER));
	}

	@Override
	String createTable() {
		String creatTB = "create table " + tableName + "(";
		
		for(int x = 0; x < fields.size(); ++x) {
			creatTB += fields.get(x).FieldString();
			if(x == fields.size() - 1) {
				creatTB += ")";
			} else {
				creatTB += ",";
			}
		}
		
		return creatTB;
	}

	@Override
	public ContentValues dataToValues(DirectMessage data) {
		ContentValues values = new ContentValues();
		values.put(MessageId, data.getId());
		values.put(MessageText, data.getText());
		
		values.put(MessageSenderId, data.getSender().getId());
		values.put(MessageSenderName, data.getSender().getName());
		values.put(MessageSenderUrl, data.getSender().getProfileImageURL().toString());
		// Verified is kept as an integer, 1 or 0, because the column is declared integer;
		// setHashMapFromCursor turns any value above 0 back into true.
		if(data.getSender().isVerified()) {
			values.put(MessageSenderV, 1);
		} else {
			values.put(MessageSenderV, 0);
		}
		
		values.put(MessageRecverId, data.getRecipient().getId());
		values.put(MessageRecverName, data.getRecipient().getName());
		values.put(MessageRecverUrl, data.getRecipient().getProfileImageURL().toString());
		if(data.getRecipient().isVerified()) {
			values.put(MessageRecverV, 1);
		} else {
			values.put(MessageRecverV, 0);
		}
		// Stores milliseconds since the epoch from Date.getTime, which setHashMapFromCursor turns
		// back into a Date from column 10.
		values.put(MessagePubTime, data.getCreatedAt().getTime());
		
		return values;
	}

	@Override
	DirectMessage valuesToData(ContentValues data) {
		return null;
	}
	
	/**
	 * Expects a cursor over all columns in constructor order. It fills "id", the other party's id
	 * as "blog_link_user", the current user's side as "blog_another_user", that party's picture,
	 * name and verified flag, the thread count for that party, a date line and the text.
	 */
	public static void setHashMapFromCursor(Cursor cursor, HashMap<String, Object> line,
			UserDbConnector userDb) {
		int myId = userDb.getMyId();
		
		line.put("id", cursor.getLong(0));
		
		int msgCount = 0;
		// When the recipient (column 6) is the current user, the sender is shown; for example with
		// myId 5, sender 9 and recipient 5, link user is 9 and the count is queried for 9.
		// Otherwise the recipient is shown.
		if(cursor.getInt(6) == myId) {
			line.put("blog_link_user", cursor.getInt(2));
			line.put("blog_another_user", cursor.getInt(6));
			// A malformed URL only prints a trace and leaves "blog_composer_pic_url" out of the
			// map; the remaining keys are still filled.
			try {
				line.put("blog_composer_pic_url", new URL(cursor.getString(4)));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			line.put("blog_composer_name", cursor.getString(3));
			if(cursor.getInt(5) > 0) {
				line.put("blog_verified", true);
			} else {
				line.put("blog_verified", false);
			}
			
			msgCount = userDb.queryMsgThreadCount(cursor.getInt(2));
		} else {
			line.put("blog_link_user", cursor.getInt(6));
			line.put("blog_another_user", cursor.getInt(2));
			
			try {
				line.put("blog_composer_pic_url", new URL(cursor.getString(8)));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			line.put("blog_composer_name", cursor.getString(7));
			if(cursor.getInt(9) > 0) {
				line.put("blog_verified", true);
			} else {
				line.put("blog_verified", false);
			}
			msgCount = userDb.queryMsgThreadCount(cursor.getInt(6));
		}
		
		line.put("blog_count", msgCount);
		// The prefix always comes from column 3, the sender name, in both branches, followed by
		// the abbreviated send time in parentheses.
		line.put("blog_post_date", cursor.getString(3) + " (" +
				DataHolder.getAbbreTime(new Date(cursor.getLong(10))) + ")");
		line.put("blog_text", cursor.getString(1));
	}
}
