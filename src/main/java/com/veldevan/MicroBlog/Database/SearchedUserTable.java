/*
 * Describes a table linking user ids to the search keyword that returned them. createTable joins
 * the id and keyword definitions into one create statement. dataToValues writes both, with the
 * user id as primary key, so each user has one row.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;

public class SearchedUserTable extends DbTable<SearchedUser>{

	public static final String IdInList = "_id";
	public static final String Keyword = "word";
	
	SearchedUserTable(String tbName) {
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
	public ContentValues dataToValues(SearchedUser data) {
		ContentValues values = new ContentValues();
		values.put(IdInList, data.userId);
		values.put(Keyword, data.keyWord);
		return values;
	}

	@Override
	SearchedUser valuesToData(ContentValues data) {
		return null;
	}

}
