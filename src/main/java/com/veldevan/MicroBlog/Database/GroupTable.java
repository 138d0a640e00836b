/*
 * Describes a table of group names keyed by an integer primary key. createTable joins each field's
 * SQL definition with commas inside a create statement. dataToValues supplies only the name, so
 * SQLite assigns the id on insert.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;

public class GroupTable extends DbTable<String> {

	public static final String IdInList = "_id";
	public static final String GroupName = "group_name";
	
	GroupTable(String tbName) {
		super(tbName);
		
		fields.add(new TableField(IdInList));
		fields.add(new TableField(GroupName, TableField.TYPE_TEXT));
	}

	@Override
	String createTable() {
		String creatTB = "create table " + tableName + "(";
		
		// For a table T this builds "create table T(_id integer primary key,group_name text not
		// NULL default '')".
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
	public ContentValues dataToValues(String data) {
		ContentValues values = new ContentValues();		
		values.put(GroupName, data);
		return values;
	}

	@Override
	String valuesToData(ContentValues data) {
		return null;
	}

}
