/*
 * Parses one post from JSON, with its author, a nested reposted post, optional picture links and
 * an optional place. Optional strings go through string(), so an absent key or JSON null becomes
 * Java null. id, text and created_at are required, and a missing one throws JSONException.
 */
package com.veldevan.MicroBlog.twitter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post. Serializable because the export writes statuses to files.
 */
public class Status implements java.io.Serializable {
    private static final long serialVersionUID = 2956400364416787425L;

    private long id;
    private String text;
    private Date createdAt;
    private String source;
    private User user;
    private Status retweetedStatus;
    private String thumbnailPic;
    private String bmiddlePic;
    private String originalPic;
    private boolean geoEnabled;
    private double latitude;
    private double longitude;

    Status(JSONObject json) throws JSONException {
        id = json.getLong("id");
        text = json.getString("text");
        // created_at is read as epoch milliseconds.
        createdAt = new Date(json.getLong("created_at"));
        source = string(json, "source");
        if (!json.isNull("user"))
            user = new User(json.getJSONObject("user"));
        // A repost carries its original as a full nested Status; isRetweet() is true exactly when
        // this field is set.
        if (!json.isNull("retweeted_status"))
            retweetedStatus = new Status(json.getJSONObject("retweeted_status"));
        thumbnailPic = string(json, "thumbnail_pic");
        bmiddlePic = string(json, "bmiddle_pic");
        originalPic = string(json, "original_pic");
        // Both lat and long must be present and non-null. If either is missing, geoEnabled is
        // false and latitude and longitude stay 0.0.
        geoEnabled = !json.isNull("lat") && !json.isNull("long");
        if (geoEnabled) {
            latitude = json.getDouble("lat");
            longitude = json.getDouble("long");
        }
    }

    /** The string under key, or null when it is absent or null. */
    static String string(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so this one test covers both
        // cases.
        return json.isNull(key) ? null : json.getString(key);
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getSource() {
        return source;
    }

    public User getUser() {
        return user;
    }

    public boolean isRetweet() {
        return retweetedStatus != null;
    }

    public Status getRetweetedStatus() {
        return retweetedStatus;
    }

    /**
     * The three picture links are null when the post has no picture.
     */
    public String getThumbnail_pic() {
        return thumbnailPic;
    }

    public String getBmiddle_pic() {
        return bmiddlePic;
    }

    public String getOriginal_pic() {
        return originalPic;
    }

    /** Whether the status carries a place. */
    public boolean geoEnabled() {
        return geoEnabled;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
