/*
 * Describes a table of integer ids with an extra integer branch column. createTable joins the two
 * field definitions, e.g. "create table T(_id integer primary key,branch integer not NULL default
 * 0)". dataToValues writes only the id, so branch takes its default 0 on insert.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;

public class IntIdTable extends DbTable<Integer> {

	public static final String IdInList = "_id";
	public static final String Branch = "branch";
	
	
	IntIdTable(String tbName) {
		super(tbName);
		
		fields.add(new TableField(IdInList));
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
