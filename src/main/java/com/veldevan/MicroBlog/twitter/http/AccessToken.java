package com.veldevan.MicroBlog.twitter.http;

import com.veldevan.MicroBlog.twitter.TwitterException;

/**
 * The token pair handed out at sign-in.
 */
public class AccessToken extends OAuthToken {
    private static final long serialVersionUID = -8344528374458826291L;

    public AccessToken(Response res) throws TwitterException {
        // Fails with TwitterException when the answer lacks token or token_secret.
        super(res);
    }
}
