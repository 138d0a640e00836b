/*
 * Keeps the answer text; each asJSONObject or asJSONArray call parses it again, and text of the
 * wrong shape becomes a TwitterException with status -1 that quotes the body.
 */
package com.veldevan.MicroBlog.twitter.http;

import com.veldevan.MicroBlog.twitter.TwitterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a successful answer.
 */
public class Response {
    private String body;

    /**
     * Package-private, so only code in this package creates one.
     */
    Response(String body) {
        this.body = body;
    }

    public String asString() {
        return body;
    }

    public JSONObject asJSONObject() throws TwitterException {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new TwitterException("not a JSON object: " + body, e);
        }
    }

    public JSONArray asJSONArray() throws TwitterException {
        try {
            return new JSONArray(body);
        } catch (JSONException e) {
            throw new TwitterException("not a JSON array: " + body, e);
        }
    }
}
