package com.veldevan.MicroBlog.twitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The numbers of comments and reposts of one status.
 */
public class Count {
    private int comments;
    private int reposts;

    Count(JSONObject json) throws JSONException {
        // Both counts are required; a missing key throws JSONException.
        comments = json.getInt("comments");
        // Reposts come under the key "rt".
        reposts = json.getInt("rt");
    }

    public int getComments() {
        return comments;
    }

    /** The number of reposts. */
    public int getReposts() {
        return reposts;
    }
}
