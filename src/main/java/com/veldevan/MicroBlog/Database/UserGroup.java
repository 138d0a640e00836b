package com.veldevan.MicroBlog.Database;

/**
 * One user-defined group: a row of the group table (_id, group_name).
 */
public class UserGroup {
	/**
	 * The _id of the group row; group members are looked up by it.
	 */
	private long gid;
	private String gname;

	public long getGid() {
		return gid;
	}

	public void setGid(long gid) {
		this.gid = gid;
	}

	public String getGname() {
		return gname;
	}

	public void setGname(String gname) {
		this.gname = gname;
	}
}
