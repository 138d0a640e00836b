/*
 * Parses one comment from the service's JSON. The author, the commented status and the replied-to
 * comment are built only when their key is present and not null; otherwise they stay null.
 */
package com.veldevan.MicroBlog.twitter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a status, possibly replying to another comment.
 */
public class Comment {
    private long id;
    private String text;
    private Date createdAt;
    private User user;
    private Status status;
    private Comment replyComment;

    Comment(JSONObject json) throws JSONException {
        id = json.getLong("id");
        text = json.getString("text");
        // created_at is read as epoch milliseconds. A value that is not a number makes getLong
        // throw JSONException.
        createdAt = new Date(json.getLong("created_at"));
        if (!json.isNull("user"))
            user = new User(json.getJSONObject("user"));
        if (!json.isNull("status"))
            status = new Status(json.getJSONObject("status"));
        // A replied-to comment may carry its own reply_comment, which this constructor parses the
        // same way, recursively.
        if (!json.isNull("reply_comment"))
            replyComment = new Comment(json.getJSONObject("reply_comment"));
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

    public User getUser() {
        return user;
    }

    /** The commented status, or null. */
    public Status getStatus() {
        return status;
    }

    /** The comment this one replies to, or null. */
    public Comment getReplyComment() {
        return replyComment;
    }
}
