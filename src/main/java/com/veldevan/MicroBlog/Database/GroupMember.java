/*
 * Pairs a long gid with an int uid and has no methods.
 */
package com.veldevan.MicroBlog.Database;

public class GroupMember
{
	long gid;
	int uid;
}
