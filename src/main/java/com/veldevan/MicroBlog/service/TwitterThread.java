/*
 * Holds per-request fields for a background thread, with the two-argument constructor storing the
 * handler and message ids; handleError only prints the stack trace.
 */
package com.veldevan.MicroBlog.service;

import com.veldevan.MicroBlog.twitter.TwitterException;
import com.veldevan.MicroBlog.twitter.User;

class TwitterThread extends Thread{
	long id;
	long maxId;
	int uid;
	User user;
	int handlerId ;
	int msgId;
	String path;
	String name;
	String content;
	int errId;
	TwitterThread(){}
	TwitterThread(int handlerId,int msgId){
		this.handlerId=handlerId;
		this.msgId=msgId;	
	}
    public void handleError(int handlerId,int errId, TwitterException error)
    {
    	  
        error.printStackTrace();
    }
}
