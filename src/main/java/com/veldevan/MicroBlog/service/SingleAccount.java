/*
 * Builds one stored login, either from an accounts-table row or from a signed-in profile plus its
 * credentials. Every string field has null replaced by an empty string, so callers never need a
 * null check.
 */
package com.veldevan.MicroBlog.service;

import android.database.Cursor;

import com.veldevan.MicroBlog.Database.UserProfile;

/**
 * One stored login: a row of the accounts table (AccountTable).
 */
public class SingleAccount {
	public int id;
	public String screenName;
	public String loginName;
	public String password;
	public String picUrl;
	public String token;
	public String secret;

	/** Reads a row in AccountTable's column order. */
	public SingleAccount(Cursor c) {
		// Columns are read by position: 0 to 6 are id, screen name, login name, password, picture
		// URL, token and secret.
		id = c.getInt(0);
		screenName = notNull(c.getString(1));
		loginName = notNull(c.getString(2));
		password = notNull(c.getString(3));
		picUrl = notNull(c.getString(4));
		token = notNull(c.getString(5));
		secret = notNull(c.getString(6));
	}

	public SingleAccount(UserProfile me, String login, String pw,
			String token, String secret) {
		if (me != null) {
			id = me.getId();
			screenName = notNull(me.getScreenName());
			picUrl = notNull(me.getProfileImageUrl());
		} else {
			screenName = "";
			picUrl = "";
		}
		loginName = notNull(login);
		password = notNull(pw);
		this.token = notNull(token);
		this.secret = notNull(secret);
	}

	private static String notNull(String s) {
		return s == null ? "" : s;
	}
}
