/*
 * Holds a user id and a flag for whether a relation exists.
 */
package com.veldevan.MicroBlog.Database;

public class FriendRelation
{
	int userId;
	boolean relExist;
	
	public FriendRelation (int id, boolean rel)
	{
		userId = id;
		relExist = rel;
	}
}
