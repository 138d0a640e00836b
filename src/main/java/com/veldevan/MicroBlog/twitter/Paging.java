package com.veldevan.MicroBlog.twitter;

import java.util.Map;

/**
 * Which part of a list to fetch. since_id is exclusive, max_id inclusive; fields that are not set
 * (or are 0 or less) are not sent.
 */
public class Paging {
    /**
     * -1 means not set; addTo sends only values above 0, so setting 0 also leaves a field out.
     */
    private int page = -1;
    private int count = -1;
    private long sinceId = -1;
    private long maxId = -1;

    public Paging() {
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSinceId(long sinceId) {
        this.sinceId = sinceId;
    }

    public void setMaxId(long maxId) {
        this.maxId = maxId;
    }

    void addTo(Map<String, String> params) {
        // For example, page 2 and count 20 add page=2 and count=20, with no since_id or max_id.
        if (page > 0)
            params.put("page", page + "");
        if (count > 0)
            params.put("count", count + "");
        if (sinceId > 0)
            params.put("since_id", sinceId + "");
        if (maxId > 0)
            params.put("max_id", maxId + "");
    }
}
