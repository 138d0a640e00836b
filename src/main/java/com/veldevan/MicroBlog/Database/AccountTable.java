/*
 * Defines the local account table's seven text-or-default columns and turns a SingleAccount into a
 * row. createTable joins each field's definition in insertion order, for example two fields give
 * "create table t(a,b)". dataToValues fills every column from the matching account field.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;

import com.veldevan.MicroBlog.service.SingleAccount;

public class AccountTable extends DbTable<SingleAccount> {
	/**
	 * Column names shared by the schema and by dataToValues.
	 */
	public static final String AccId="id";
	public static final String AccName="name";
	public static final String AccPw="pw";
	public static final String AccSecret="secret";
	public static final String AccToken="token";
	public static final String AccLogin="login";
	public static final String AccImg="imgurl";
	
	AccountTable(String name){
		super(name);
		// Only the id column uses TableField's one-argument constructor, so it takes that
		// constructor's default definition.
		fields.add(new TableField(AccId));//integer , id
		fields.add(new TableField(AccName,TableField.TYPE_TEXT));//string , name
		fields.add(new TableField(AccLogin,TableField.TYPE_TEXT));//string , login_name
		fields.add(new TableField(AccPw,TableField.TYPE_TEXT));//string , password
		fields.add(new TableField(AccImg,TableField.TYPE_TEXT));//URL string , image
		fields.add(new TableField(AccToken,TableField.TYPE_TEXT));//string , token
		fields.add(new TableField(AccSecret,TableField.TYPE_TEXT));//string , token_secret
	}
	

	String createTable() {
		String ret="create table "+tableName+"(";
		for(int i=0;i<fields.size();i++){
			ret+=fields.get(i).FieldString();
			if(i==fields.size()-1)
				ret+=")";
			else
				ret+=",";
		}
		return ret;
	}

	/**
	 * Every column gets a value, so a stored row always holds the full account, including token
	 * and secret.
	 */
	public ContentValues dataToValues(SingleAccount acc) {
		ContentValues values=new ContentValues();
		values.put(AccId,acc.id );
		values.put(AccName,acc.screenName );
		values.put(AccLogin,acc.loginName );
		values.put(AccPw,acc.password );
		values.put(AccImg,acc.picUrl );
		values.put(AccToken,acc.token );
		values.put(AccSecret,acc.secret );
		return values;
	}

	@Override
	SingleAccount valuesToData(ContentValues data) {
		return null;
	}

}
