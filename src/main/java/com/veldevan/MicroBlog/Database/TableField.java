/*
 * Describes one column of a table and renders its SQL definition. The name-only constructor makes
 * an integer primary key. The name-and-type constructor makes a non-null column whose default
 * follows the type. The four-argument form sets every part. FieldString joins name, type and key
 * or default into the text the tables' createTable methods concatenate.
 */
package com.veldevan.MicroBlog.Database;

public class TableField {
	
	public static final int TYPE_INTEGER = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_FLOAT = 2;
	
	public static final int IS_PRIMARY = 0;
	public static final int NOT_PRIMARY = 1;
	
	String fieldName;
	int dataType;
	int fieldType;
	String defValue;
	
	public TableField(String name, int dtType, int hasDv, String defVal) {
		fieldName = name;
		dataType = dtType;
		fieldType = hasDv;
		defValue = defVal;
	}
	
	public TableField(String name) {
		fieldName = name;
		dataType = TYPE_INTEGER;
		fieldType = IS_PRIMARY;
		defValue = "0";
	}
	
	public TableField(String name, int type) {
		fieldName = name;
		dataType = type;
		fieldType = NOT_PRIMARY;
		if(type == TYPE_INTEGER) {
			defValue = "0";
		}
		else if(type == TYPE_TEXT) {
			// Text defaults need SQL quotes, so this renders as "default ''".
			defValue = "\'\'";
		}
		else {
			defValue = "0.0";
		}
	}
	
	public String FieldString() {
		String rtnVal = fieldName;
		if(dataType == TYPE_INTEGER) {
			rtnVal += " integer";
		}
		else if(dataType == TYPE_TEXT) {
			rtnVal += " text"; 
		}
		else {
			rtnVal += " real";
		}
		
		// A primary key gets no default; every other fieldType value renders "not NULL default"
		// plus defValue, e.g. "count integer not NULL default 1".
		if(fieldType == IS_PRIMARY) {
			rtnVal += " primary key";
		}
		else {
			rtnVal += " not NULL default ";
			rtnVal += defValue;
		}
		
		return rtnVal;
	}
	
}
