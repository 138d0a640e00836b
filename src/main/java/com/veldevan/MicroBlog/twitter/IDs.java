/*
 * Holds one page of user ids, either parsed from the "ids" array of an answer or wrapped directly,
 * as Twitter.allIds does after joining pages.
 */
package com.veldevan.MicroBlog.twitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of user ids (friends/ids, followers/ids).
 */
public class IDs extends TwitterResponse {
    private static final long serialVersionUID = -6585026560164704953L;
    private int[] ids;

    IDs(int[] ids) {
        this.ids = ids;
    }

    IDs(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("ids");
        ids = new int[array.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = array.getInt(i);
        }
    }

    /**
     * The field itself is returned, not a copy.
     */
    public int[] getIds() {
        return ids;
    }
}
