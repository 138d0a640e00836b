package com.veldevan.MicroBlog.Database;

import java.net.MalformedURLException;
import java.net.URL;

import com.veldevan.MicroBlog.twitter.User;

/**
 * The signed-in user, filled from a row of the users table
 * (UserTable.SetProfileUserFromCursor). It is a User, so the export writes it
 * and the export browser reads it back as one.
 */
public class UserProfile extends User {
	private static final long serialVersionUID = 1L;

	/**
	 * The string is kept as stored, so it can be read back even when it does not parse as a URL.
	 */
	private String profileImageUrl;

	public UserProfile() {
	}

	/**
	 * These setters fill the fields inherited from User from the columns of the users table.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/** The users table keeps one name: it is also the screen name. */
	public void setName(String name) {
		this.name = name;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public void setProfileImageUrl(String url) {
		profileImageUrl = url;
		try {
			profileImageURL = new URL(url);
		} catch (MalformedURLException e) {
			// A string that does not parse leaves the URL form null, while getProfileImageUrl
			// still returns the string.
			profileImageURL = null;
		}
	}

	public void setFriendsCount(int count) {
		friendsCount = count;
	}

	public void setFollowersCount(int count) {
		followersCount = count;
	}

	public void setStatusesCount(int count) {
		statusesCount = count;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}
}
