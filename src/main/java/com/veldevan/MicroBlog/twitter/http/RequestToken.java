/*
 * Holds an OAuth request token together with the HttpClient that fetched it, and uses that client
 * for the rest of the flow. The client builds the authorization and authentication URLs, with the
 * token added as the oauth_token query parameter, and exchanges the token plus a user-entered PIN
 * for an AccessToken.
 */
package com.veldevan.MicroBlog.twitter.http;

import com.veldevan.MicroBlog.twitter.TwitterException;

/**
 * A data class representing Request token of OAuth
 */
public class RequestToken extends OAuthToken {
    private static final long serialVersionUID = -8214365845469757952L;
    /**
     * Set only by the Response constructor, so the URL and access-token methods need a token built
     * that way; the token/secret constructor leaves it null.
     */
    private HttpClient httpClient;

    RequestToken(Response res, HttpClient httpClient) throws TwitterException {
        super(res);
        this.httpClient = httpClient;
    }

    RequestToken(String token, String tokenSecret) {
        super(token, tokenSecret);
    }

    public String getAuthorizationURL() {
        return httpClient.getAuthorizationURL() + "?oauth_token=" + getToken();
    }

    public String getAuthenticationURL() {
        return httpClient.getAuthenticationURL() + "?oauth_token=" + getToken();
    }

    public AccessToken getAccessToken(String pin) throws TwitterException {
        return httpClient.getOAuthAccessToken(this, pin);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RequestToken that = (RequestToken) o;

        // Equality also requires the same client, with two null clients counting as equal;
        // hashCode folds in the client the same way so equal tokens hash alike.
        if (httpClient != null ? !httpClient.equals(that.httpClient) : that.httpClient != null) return false;

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (httpClient != null ? httpClient.hashCode() : 0);
        return result;
    }
}
