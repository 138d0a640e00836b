package com.veldevan.MicroBlog.twitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One side of a friendship: isFollowing() says this user follows the other one, isFollowedBy()
 * says the other one follows this user.
 */
public class Friendship {
    private int id;
    private boolean following;
    private boolean followedBy;

    /**
     * All three keys are required; a missing one throws JSONException.
     */
    Friendship(JSONObject json) throws JSONException {
        id = json.getInt("id");
        // Both flags are seen from this user's side.
        following = json.getBoolean("following");
        followedBy = json.getBoolean("followed_by");
    }

    public int getId() {
        return id;
    }

    public boolean isFollowing() {
        return following;
    }

    public boolean isFollowedBy() {
        return followedBy;
    }
}
