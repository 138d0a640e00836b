/*
 * Describes a three-column table keyed by an integer id and builds its create statement from its
 * field list.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;

/**
 * Columns _id, sequence and branch; dataToValues writes only _id, so the other two take whatever
 * TableField(name, TYPE_INTEGER) declares.
 */
public class FriendListTable extends DbTable<Integer>
{
	public static final String IdInList = "_id";
	public static final String Branch = "branch";
	public static final String Sequence = "sequence";
	
	FriendListTable(String name) {
		super(name);
		fields.add(new TableField(IdInList));
		fields.add(new TableField(Sequence, TableField.TYPE_INTEGER));
		fields.add(new TableField(Branch, TableField.TYPE_INTEGER));
	}
	
	@Override
	String createTable() {
		// Joins each field's FieldString with commas and closes the parenthesis after the last
		// one, e.g. "create table T(a,b,c)" for three fields.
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
	public ContentValues dataToValues(Integer data) {
		ContentValues values = new ContentValues();
		values.put(IdInList, data);
		return values;
	}

	@Override
	Integer valuesToData(ContentValues data) {
		return null;
	}

}
