/*
 * Describes a table linking status ids to the search keyword that returned them. createTable joins
 * the id and keyword definitions into one create statement. dataToValues writes both, with the
 * status id as the primary key, so one status keeps a single keyword row.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;

public class SearchedStatusTable extends DbTable<SearchedStatus>{

	public static final String IdInList = "_id";
	public static final String Keyword = "word";
	
	SearchedStatusTable(String tbName) {
		super(tbName);
		
		fields.add(new TableField(IdInList));
		fields.add(new TableField(Keyword, TableField.TYPE_TEXT));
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
	public ContentValues dataToValues(SearchedStatus data) {
		ContentValues values = new ContentValues();
		values.put(IdInList, data.statusId);
		values.put(Keyword, data.keyWord);
		return values;
	}

	@Override
	SearchedStatus valuesToData(ContentValues data) {
		return null;
	}

}
