package com.veldevan.MicroBlog.twitter;

import com.veldevan.MicroBlog.Database.DbConnector;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the service. The fields are protected for Database.UserProfile, the signed-in user
 * filled from the users table.
 */
public class User implements java.io.Serializable {
    private static final long serialVersionUID = -4873226318400470658L;

    protected int id;
    protected String name;
    protected String location;
    protected String gender;
    protected String description;
    protected URL profileImageURL;
    protected int friendsCount;
    protected int followersCount;
    protected int statusesCount;
    protected boolean verified;
    protected String statusText;

    protected User() {
    }

    /**
     * id, name, gender, profile_image_url, the three counts and verified must be present, or
     * JSONException is thrown; location, description and status_text are read through
     * Status.string.
     */
    User(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
        location = Status.string(json, "location");
        gender = json.getString("gender");
        description = Status.string(json, "description");
        String url = json.getString("profile_image_url");
        try {
            // A malformed image address becomes a JSONException, so callers handle a bad user like
            // any other parse failure.
            profileImageURL = new URL(url);
        } catch (MalformedURLException e) {
            throw new JSONException("profile_image_url " + url + ": " + e.getMessage());
        }
        friendsCount = json.getInt("friends_count");
        followersCount = json.getInt("followers_count");
        statusesCount = json.getInt("statuses_count");
        verified = json.getBoolean("verified");
        statusText = Status.string(json, "status_text");
    }

    /** Reads the user and stores it in the users table when dbHelper is not null. */
    User(JSONObject json, DbConnector dbHelper) throws JSONException {
        // The row is inserted only after every field has been read, so a failed parse stores
        // nothing.
        this(json);
        if (dbHelper != null)
            dbHelper.insert(this);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The service has one name per user. */
    public String getScreenName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    /** "m", "f" or "n". */
    public String getGender() {
        return gender;
    }

    public String getDescription() {
        return description;
    }

    public URL getProfileImageURL() {
        return profileImageURL;
    }

    public int getFriendsCount() {
        return friendsCount;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public int getStatusesCount() {
        return statusesCount;
    }

    public boolean isVerified() {
        return verified;
    }

    /** The text of the user's newest status, or null. */
    public String getStatusText() {
        return statusText;
    }
}
