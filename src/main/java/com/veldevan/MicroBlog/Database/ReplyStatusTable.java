/*
 * Describes a table of comments keyed by comment id, each with the status id it replies to and the
 * page it was loaded from. createTable joins the three field definitions into one create
 * statement. dataToValues copies all three ReplyStatus fields, so no column relies on its default.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;

public class ReplyStatusTable extends DbTable<ReplyStatus>{

	public static final String IdInList = "_id";
	public static final String StatusId = "status_id";
	public static final String PageNum = "page";
	
	ReplyStatusTable(String tbName) {
		super(tbName);
		
		fields.add(new TableField(IdInList));
		fields.add(new TableField(StatusId, TableField.TYPE_INTEGER));
		fields.add(new TableField(PageNum, TableField.TYPE_INTEGER));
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
	public ContentValues dataToValues(ReplyStatus data) {
		ContentValues values = new ContentValues();
		// The comment id goes into the _id primary key, so each comment can be stored once.
		values.put(IdInList, data.cmtId);
		values.put(StatusId, data.statusId);
		values.put(PageNum, data.page);
		return values;
	}

	@Override
	ReplyStatus valuesToData(ContentValues data) {
		return null;
	}

}
