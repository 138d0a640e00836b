package com.veldevan.MicroBlog.twitter;

/**
 * A failed call to the microblog service: getStatusCode() is the HTTP status of the answer, or -1
 * when the failure was not an HTTP answer (no connection, unreadable data).
 */
public class TwitterException extends Exception {
    private static final long serialVersionUID = -2623309261327598087L;
    /**
     * Stays -1 unless the status-code constructor sets it, so the other two constructors always
     * report a failure that was not an HTTP answer.
     */
    private int statusCode = -1;

    public TwitterException(String msg) {
        super(msg);
    }

    public TwitterException(String msg, Exception cause) {
        super(msg, cause);
    }

    public TwitterException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
