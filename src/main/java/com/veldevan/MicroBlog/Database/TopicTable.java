/*
 * Describes a table of topic strings with an autoincrement id. createTable writes the id column by
 * hand and appends the remaining field definitions. dataToValues supplies only the topic text, so
 * the database numbers each inserted topic.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;

public class TopicTable extends DbTable<String> {

	public static final String IdInList = "_id";
	public static final String Topic = "topic";
	
	/**
	 * The topic column is text, so a topic that looks like a number is read back as written.
	 */
	TopicTable(String tbName) {
		super(tbName);
		
		fields.add(new TableField(IdInList));
		fields.add(new TableField(Topic, TableField.TYPE_TEXT));
	}
	
	@Override
	String createTable() {
		String creatTB = "create table " + tableName + "(" + IdInList
				+ " integer primary key autoincrement,";
		
		// Skips index 0 because the id was already written with autoincrement, giving "create
		// table T(_id integer primary key autoincrement,topic text not NULL default '')".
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
	public ContentValues dataToValues(String data) {
		ContentValues values = new ContentValues();		
		values.put(Topic, data);
		return values;
	}

	@Override
	String valuesToData(ContentValues data) {
		return null;
	}

}
