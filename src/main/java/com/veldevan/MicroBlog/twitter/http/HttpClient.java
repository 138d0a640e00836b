/*
 * Builds each request from a path under the root address and either a query, a form-encoded body
 * or a multipart body, then sends it with HttpURLConnection and wraps the answer text in a
 * Response. Any status outside 200–299 becomes a TwitterException carrying that status and the
 * service's error text, and an I/O failure becomes one with status -1. The token pair is state on
 * the instance that setToken fills; calls made before it go out without the two headers.
 */
package com.veldevan.MicroBlog.twitter.http;

import com.veldevan.MicroBlog.twitter.TwitterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the HTTP calls to the service (protocol: GET query or form-encoded POST, multipart for
 * pictures, JSON answers, errors as {"error": text}) and carries the token pair as the headers
 * X-Auth-Token and X-Auth-Secret.
 */
public class HttpClient {
    /**
     * Parts are split on this fixed string, so neither a parameter value nor the picture data may
     * contain it.
     */
    private static final String BOUNDARY = "----MicroBlogBoundary7d93b2";
    private String root;
    /**
     * Null until setToken runs; while it is null, request sends neither auth header.
     */
    private String token;
    private String tokenSecret;

    public HttpClient(String root) {
        this.root = root;
    }

    /**
     * Applies to every later request. getOAuthAccessToken returns a pair without storing it here,
     * so callers must pass it in themselves.
     */
    public void setToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getAuthorizationURL() {
        return root + "oauth/authorize";
    }

    public String getAuthenticationURL() {
        return root + "oauth/authenticate";
    }

    /**
     * The answer must be JSON with "token" and "token_secret", which OAuthToken reads.
     */
    public AccessToken getOAuthAccessToken(RequestToken requestToken, String pin) throws TwitterException {
        return new AccessToken(post("oauth/access_token", "oauth_token=" + encode(requestToken.getToken())
                + "&oauth_verifier=" + encode(pin)));
    }

    /** url is a path under the API root, or a whole http:// address. */
    public Response get(String url, Map<String, String> params) throws TwitterException {
        String query = form(params);
        // A null or empty map gives "", so no "?" is added: get("statuses", null) asks for root +
        // "statuses".
        return request("GET", query.length() == 0 ? url : url + "?" + query, null, null);
    }

    public Response post(String path, Map<String, String> params) throws TwitterException {
        return post(path, form(params));
    }

    private Response post(String path, String form) throws TwitterException {
        return request("POST", path, "application/x-www-form-urlencoded; charset=UTF-8", utf8(form));
    }

    /** Posts params and a PNG file as multipart/form-data. */
    public Response multipart(String path, Map<String, String> params, String fileField, byte[] png)
            throws TwitterException {
        // The whole body is buffered in memory so request can announce its exact length.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Values are written raw as UTF-8, not escaped.
            head.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n" + e.getValue() + "\r\n");
        }
        head.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
                + "\"; filename=\"pic.png\"\r\nContent-Type: image/png\r\n\r\n");
        byte[] headBytes = utf8(head.toString());
        // The leading CRLF ends the file part before the closing boundary.
        byte[] tail = utf8("\r\n--" + BOUNDARY + "--\r\n");
        body.write(headBytes, 0, headBytes.length);
        body.write(png, 0, png.length);
        body.write(tail, 0, tail.length);
        return request("POST", path, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
    }

    private Response request(String method, String url, String contentType, byte[] body)
            throws TwitterException {
        if (!url.startsWith("http://"))
            url = root + url;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            // 20 s to connect and 30 s per read; going over either throws IOException, reported
            // below with status -1.
            con.setConnectTimeout(20000);
            con.setReadTimeout(30000);
            con.setUseCaches(false);
            if (token != null) {
                con.setRequestProperty("X-Auth-Token", token);
                con.setRequestProperty("X-Auth-Secret", tokenSecret);
            }
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", contentType);
                con.setFixedLengthStreamingMode(body.length);
                OutputStream out = con.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = con.getResponseCode();
            // For 400 and above the body comes from the error stream, since getInputStream throws
            // there and the service's error text would be lost.
            String text = read(code >= 400 ? con.getErrorStream() : con.getInputStream());
            // A 1xx or 3xx answer also fails, e.g. 304 gives a TwitterException with code 304.
            if (code < 200 || code >= 300)
                throw new TwitterException(errorText(code, text), code);
            return new Response(text);
        } catch (IOException e) {
            throw new TwitterException(method + " " + url + ": " + e, e);
        } finally {
            // Runs on success and failure; the Response already holds the text, so nothing reads
            // the connection later.
            if (con != null)
                con.disconnect();
        }
    }

    /**
     * {"error":"rate limited"} gives "rate limited"; a 502 with body "Bad Gateway" gives "HTTP
     * 502: Bad Gateway", as does any body that is empty or not a JSON object.
     */
    private static String errorText(int code, String body) {
        try {
            return new JSONObject(body).getString("error");
        } catch (JSONException e) {
            return "HTTP " + code + ": " + body;
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no body; that is read as "".
        if (in == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        // Decoded as UTF-8 whatever charset the server names.
        return out.toString("UTF-8");
    }

    /**
     * Keys and values are URL-encoded and joined in map order: {"status":"a b&c"} gives
     * "status=a+b%26c".
     */
    private static String form(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached.
            throw new AssertionError(e);
        }
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
