/*
 * Describes a table linking group ids to user ids, one row per membership. createTable writes the
 * id column by hand as an autoincrement primary key and appends the other field definitions.
 * dataToValues fills only the two link columns, so the database assigns each row id.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;

public class GroupMemberTable extends DbTable<GroupMember> {

	public static final String IdInList = "_id";
	public static final String GroupId = "group_id";
	public static final String UserId = "user_id";
	
	GroupMemberTable(String tbName) {
		super(tbName);
		
		fields.add(new TableField(IdInList));
		fields.add(new TableField(GroupId, TableField.TYPE_INTEGER));
		fields.add(new TableField(UserId, TableField.TYPE_INTEGER));
	}

	@Override
	String createTable() {
		String creatTB = "create table " + tableName + "(" + IdInList
				+ " integer primary key autoincrement,";
		
		// Starts at index 1 because the id at index 0 is already written, giving "create table
		// T(_id integer primary key autoincrement,group_id integer not NULL default 0,user_id
		// integer not NULL default 0)".
		for(int x = 1; x < fields.size(); ++x) {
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
	public ContentValues dataToValues(GroupMember data) {
		ContentValues values = new ContentValues();		
		values.put(GroupId, data.gid);
		values.put(UserId, data.uid);
		return values;
	}

	@Override
	GroupMember valuesToData(ContentValues data) {
		return null;
	}

}
