package com.veldevan.MicroBlog.twitter;

/**
 * Base of the answers that are lists with cursors (Users, IDs).
 */
public class TwitterResponse implements java.io.Serializable {
    /**
     * No state of its own; it only gives list answers a shared serializable base.
     */
    private static final long serialVersionUID = 3519962197957449562L;
}
