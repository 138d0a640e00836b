/*
 * Holds a token and its secret, read from the JSON of a Response or given directly, and treats two
 * tokens as equal when both strings match.
 */
package com.veldevan.MicroBlog.twitter.http;

import com.veldevan.MicroBlog.twitter.TwitterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A token pair that signed-in calls carry.
 */
public class OAuthToken implements java.io.Serializable {
    private static final long serialVersionUID = 3891133932519746686L;
    private String token;
    private String tokenSecret;

    /** Reads {"token": ..., "token_secret": ...}. */
    OAuthToken(Response res) throws TwitterException {
        // Throws TwitterException already when the body is not a JSON object.
        JSONObject json = res.asJSONObject();
        try {
            token = json.getString("token");
            tokenSecret = json.getString("token_secret");
        } catch (JSONException e) {
            // A missing key ends here with status -1 and the JSON quoted in the message.
            throw new TwitterException("no token in " + json, e);
        }
    }

    OAuthToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OAuthToken)) return false;
        OAuthToken that = (OAuthToken) o;
        return token.equals(that.token) && tokenSecret.equals(that.tokenSecret);
    }

    public int hashCode() {
        // Mixes both hashes so tokens equal by equals hash alike.
        return 31 * token.hashCode() + tokenSecret.hashCode();
    }
}
