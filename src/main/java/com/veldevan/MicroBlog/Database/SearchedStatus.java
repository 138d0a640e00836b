/*
 * Pairs a found status id with the keyword that found it.
 */
package com.veldevan.MicroBlog.Database;

public class SearchedStatus {
	long statusId;
	String keyWord;
	
	public SearchedStatus(long statusId, String keyWord) {
		this.statusId = statusId;
		this.keyWord = keyWord;
	}
}
