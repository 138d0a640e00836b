package com.veldevan.MicroBlog.service;

/**
 * Key of ClientBinder's list threads: one fetch of a list type for a user.
 */
class FetchTag {
	private final int uid;
	private final int type;

	FetchTag(int uid, int type) {
		this.uid = uid;
		this.type = type;
	}

	public int getUid() {
		return uid;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FetchTag))
			return false;
		FetchTag other = (FetchTag) o;
		return uid == other.uid && type == other.type;
	}

	@Override
	public int hashCode() {
		// Equal tags give equal hashes; for example uid 2 and type 3 give 65. Large uids wrap
		// around, which is harmless for a hash.
		return uid * 31 + type;
	}
}
