package com.veldevan.MicroBlog.service;

/**
 * Key of ClientBinder's page threads: the comments of one status. Equal on
 * the status id only, so a fetch of another page of the same status finds
 * the running one and takes it over.
 */
class FetchPageTag {
	private final long statusId;
	private final int page;

	FetchPageTag(long statusId, int page) {
		this.statusId = statusId;
		this.page = page;
	}

	public long getStatusId() {
		return statusId;
	}

	public int getPage() {
		return page;
	}

	@Override
	public boolean equals(Object o) {
		// The page is left out, so tags for different pages of the same status are equal.
		return (o instanceof FetchPageTag)
				&& ((FetchPageTag) o).statusId == statusId;
	}

	@Override
	public int hashCode() {
		// This is the same hash as Long.hashCode, and it depends only on statusId, which keeps it
		// consistent with equals.
		return (int) (statusId ^ (statusId >>> 32));
	}
}
