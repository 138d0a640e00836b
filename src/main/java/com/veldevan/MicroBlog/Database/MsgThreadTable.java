/*
 * Describes a table of message threads keyed by user id. The user_id column is the primary key,
 * and _id, count and branch are non-null integers with defaults 0, 1 and 0. dataToValues fills
 * only _id and user_id, so a newly inserted thread starts with count 1 and branch 0.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;

public class MsgThreadTable extends DbTable<MsgThread> {

	
	public static final String IdInList = "_id";
	public static final String MsgCount = "count";
	public static final String UserId = "user_id";
	public static final String Branch = "branch";
	
	
	MsgThreadTable(String tbName) {
		super(tbName);
		
		// Built with the one-argument constructor, so user_id, not _id, becomes the primary key
		// and a second row for the same user conflicts.
		fields.add(new TableField(UserId));
		fields.add(new TableField(IdInList, TableField.TYPE_INTEGER));
		// The four-argument form sets the default to 1, rendered as "count integer not NULL
		// default 1".
		fields.add(new TableField(MsgCount, TableField.TYPE_INTEGER, TableField.NOT_PRIMARY, "1"));
		fields.add(new TableField(Branch, TableField.TYPE_INTEGER));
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
	public ContentValues dataToValues(MsgThread data) {
		ContentValues values = new ContentValues();
		values.put(IdInList, data.id);
		values.put(UserId, data.userId);
		return values;
	}

	@Override
	MsgThread valuesToData(ContentValues data) {
		return null;
	}

}
