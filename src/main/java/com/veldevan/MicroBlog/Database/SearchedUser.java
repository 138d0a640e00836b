/*
 * Pairs a found user id with the keyword that found it.
 */
package com.veldevan.MicroBlog.Database;

public class SearchedUser {
	int userId;
	String keyWord;
	
	public SearchedUser(int userId, String keyWord) {
		this.userId = userId;
		this.keyWord = keyWord;
	}
}
