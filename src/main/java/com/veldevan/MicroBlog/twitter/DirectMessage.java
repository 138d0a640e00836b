/*
 * Parses one private message from JSON. Unlike Comment, the sender and recipient objects are
 * required, so a missing or null one makes the constructor throw JSONException.
 */
package com.veldevan.MicroBlog.twitter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private message between two users.
 */
public class DirectMessage {
    private long id;
    private String text;
    private Date createdAt;
    private User sender;
    private User recipient;

    DirectMessage(JSONObject json) throws JSONException {
        id = json.getLong("id");
        text = json.getString("text");
        // created_at is read as epoch milliseconds.
        createdAt = new Date(json.getLong("created_at"));
        sender = new User(json.getJSONObject("sender"));
        recipient = new User(json.getJSONObject("recipient"));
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

    public User getSender() {
        return sender;
    }

    public User getRecipient() {
        return recipient;
    }

    /**
     * These shortcuts read through sender and recipient, which the constructor always sets or else
     * throws.
     */
    public int getRecipientId() {
        return recipient.getId();
    }

    public String getSenderScreenName() {
        return sender.getScreenName();
    }

    public String getRecipientScreenName() {
        return recipient.getScreenName();
    }
}
