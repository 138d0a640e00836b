/*
 * Maps users to and from rows of a SQLite table with ten columns. The constructor fixes the column
 * order, and createTable builds the create statement from it. dataToValues turns a User into
 * ContentValues for writing, and the two static readers pull fields back out of a Cursor by
 * position. Those positions only line up when the cursor's columns follow the constructor's order,
 * as they do when every column is selected.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;
import android.database.Cursor;

import com.veldevan.MicroBlog.twitter.User;

import java.util.HashMap;

public class UserTable extends DbTable<User> {
	/**
	 * Column names, also used as the keys of the map filled by setHashMapFromCursor, so readers of
	 * that map look values up by these same constants.
	 */
	public final static String UserName = "name";
	public final static String UserCity = "city";
	public final static String UserGender = "gender";
	public final static String UserId = "_id";
	public final static String UserFollow = "follows";
	public final static String UserFance = "fances";
	public final static String UserImg = "imgurl";
	public final static String UserBlogs = "blogs";
	public final static String UserDesc = "description";
	public final static String UserVerified = "verified";
	
	/**
	 * The order of these adds sets the column order of the created table, and the index readers
	 * below depend on it: id 0, city 1, gender 2, name 3, follows 4, fances 5, imgurl 6, blogs 7,
	 * description 8, verified 9.
	 */
	UserTable(String name) {
		super(name);
		fields.add(new TableField(UserId));
		fields.add(new TableField(UserCity, TableField.TYPE_TEXT));
		fields.add(new TableField(UserGender, TableField.TYPE_INTEGER));
		fields.add(new TableField(UserName, TableField.TYPE_TEXT));
		fields.add(new TableField(UserFollow, TableField.TYPE_INTEGER));
		fields.add(new TableField(UserFance, TableField.TYPE_INTEGER));
		fields.add(new TableField(UserImg, TableField.TYPE_TEXT));
		fields.add(new TableField(UserBlogs, TableField.TYPE_INTEGER));
		fields.add(new TableField(UserDesc, TableField.TYPE_TEXT));
		fields.add(new TableField(UserVerified, TableField.TYPE_INTEGER));
	}
	
	@Override
	String createTable() {
		// Joins each field's FieldString with commas and closes the parenthesis after the last
		// one, so three fields give "create table t(F1,F2,F3)", where each Fn is that field's
		// FieldString.
		String ret = "create table " + tableName + "(";
		for(int i = 0; i < fields.size(); i++) {
			ret += fields.get(i).FieldString();
			if(i == fields.size() - 1) {
				ret += ")";
			} else {
				ret += ",";
			}
		}
		return ret;
	}

	@Override
	public ContentValues dataToValues(User data) {
		ContentValues cv = new ContentValues();
		cv.put(UserId, data.getId());
		cv.put(UserCity, data.getLocation());
		// Gender is stored as an integer: "m" is 1, "f" is 2 and anything else is 0. Reading back
		// turns 0 into "u", so other strings do not survive a round trip.
		if(data.getGender().equals("m")) {
			cv.put(UserGender, 1);
		} else if(data.getGender().equals("f")) {
			cv.put(UserGender, 2);
		} else {
			cv.put(UserGender, 0);
		}
		cv.put(UserName, data.getName());
		cv.put(UserFollow, data.getFriendsCount());
		cv.put(UserFance, data.getFollowersCount());
		cv.put(UserBlogs, data.getStatusesCount());
		cv.put(UserDesc, data.getDescription());
		if(data.isVerified()) {
			cv.put(UserVerified, 1);
		} else {
			cv.put(UserVerified, 0);
		}
		// The image URL is stored in its string form and read back as a plain string by
		// SetProfileUserFromCursor.
		cv.put(UserImg, data.getProfileImageURL().toString());
		return cv;
	}

	@Override
	User valuesToData(ContentValues cv) {
		return null;
	}

	public static void SetProfileUserFromCursor(Cursor row, UserProfile user) {
		// Reads by column index. Any gender value other than 1 or 2 becomes "u", and any verified
		// value above 0 counts as verified.
		user.setId(row.getInt(0));
		user.setLocation(row.getString(1));
		int sex = row.getInt(2);
		if(sex == 1) {
			user.setGender("m");
		} else if(sex == 2) {
			user.setGender("f");
		} else {
			user.setGender("u");
		}
		user.setName(row.getString(3));
		user.setFriendsCount(row.getInt(4));
		user.setFollowersCount(row.getInt(5));
		user.setProfileImageUrl(row.getString(6));
		user.setStatusesCount(row.getInt(7));
		user.setDescription(row.getString(8));
		if(row.getInt(9) > 0) {
			user.setVerified(true);
		} else {
			user.setVerified(false);
		}
	}

	public static void setHashMapFromCursor(Cursor cursor,
			HashMap<String, Object> line) {
		// Fills only five of the ten columns (id, name, follows, fances and image), taken from the
		// same indexes as SetProfileUserFromCursor.
		line.put(UserId, cursor.getInt(0));
		line.put(UserName, cursor.getString(3));
		line.put(UserFollow, cursor.getInt(4));
		line.put(UserFance, cursor.getInt(5));
		line.put(UserImg, cursor.getString(6));
	}
}
