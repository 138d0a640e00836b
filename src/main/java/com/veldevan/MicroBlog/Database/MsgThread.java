/*
 * Holds a message thread's id and the user id it is stored with.
 */
package com.veldevan.MicroBlog.Database;

public class MsgThread {
	long id;
	int userId;
	
	public MsgThread(long id, int userId) {
		this.id = id;
		this.userId = userId;
	}
}
