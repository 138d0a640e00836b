/*
 * Base for table descriptors: each subclass fills fields and builds its create statement, and
 * CreateIfNoExists runs that statement only when sqlite_master lists no table of that name.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class DbTable <DataType> {

	String tableName;
	ArrayList<TableField> fields;
	
	DbTable (String name)
	{
		tableName = name;
		fields = new ArrayList<TableField>();
	}
	
	abstract String createTable ();
	abstract ContentValues dataToValues (DataType data);
	abstract DataType valuesToData (ContentValues data);
	
	public void CreateIfNoExists (SQLiteDatabase db)
	{
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM sqlite_master where type='table' and name='" + tableName + "'",
                null);
        c.moveToFirst();
        // isAfterLast covers a count query that returns no row; the table name is spliced into the
        // SQL text.
        if ( c.isAfterLast() || c.getInt(0) == 0) {
            db.execSQL(createTable());
        }
        c.close();
	}
}
