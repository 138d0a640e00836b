/*
 * Carries a comment id, the status id it belongs to, and a page number.
 */
package com.veldevan.MicroBlog.Database;

public class ReplyStatus {
	long cmtId;
	long statusId;
	int page;
	
	public ReplyStatus(long cmtId, long statusId, int page) {
		this.cmtId = cmtId;
		this.statusId = statusId;
		this.page = page;
	}
}
