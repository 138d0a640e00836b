/*
 * Describes a table of user ids with an integer rel_exist flag, and maps FriendRelation objects to
 * its rows; reading rows back always returns null.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;

public class FriendRelationTable extends DbTable<FriendRelation>
{
	public static final String IdInList = "_id";
	public static final String RelExist = "rel_exist";
	
	FriendRelationTable(String name) {
		super(name);
		fields.add(new TableField(IdInList));
		fields.add(new TableField(RelExist, TableField.TYPE_INTEGER));
	}

	@Override
	String createTable() {
		String ret = "create table " + tableName + "(";
		for (int i = 0; i < fields.size(); ++i)
		{
			ret += fields.get(i).FieldString();
			if (i == fields.size() - 1)
				ret += ")";
			else
				ret += ",";
		}
		return ret;
	}

	@Override
	public ContentValues dataToValues(FriendRelation rel) {
		ContentValues values = new ContentValues();
		values.put(IdInList, rel.userId);
		// dataToValues writes the flag as 1 when the relation exists and -1 otherwise, never 0.
		if (rel.relExist)
			values.put(RelExist, 1);
		else values.put(RelExist, -1);
		return values;
	}

	@Override
	FriendRelation valuesToData(ContentValues data) {
		return null;
	}

}
