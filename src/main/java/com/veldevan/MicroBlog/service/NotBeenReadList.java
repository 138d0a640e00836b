package com.veldevan.MicroBlog.service;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The unread ids of an account's friends timeline, mentions, comments to me
 * and messages. A fetch loads each new id as unread; the lists, the widget
 * and the notifications ask whether an id has been read yet.
 */
class NotBeenReadList {

	/** One list: the newest id known and the ids not read yet. */
	private static class Track {
		long lastId = 0;
		TreeSet<Long> unread = new TreeSet<Long>();

		void update(long id) {
			// Sets lastId even to a lower id, unlike load, which only raises it; the unread set is
			// left as it is.
			lastId = id;
		}

		int load(long id) {
			unread.add(id);
			// Here lastId only grows, so loading the ids out of order still leaves the newest one.
			if (id > lastId)
				lastId = id;
			// The number of unread ids in this list; loading the same id twice does not raise it.
			return unread.size();
		}

		boolean display(long id) {
			// true means read: an id that was never loaded also counts as read.
			return !unread.contains(id);
		}

		void read(long id) {
			unread.remove(id);
		}
	}

	private final Track status = new Track();
	private final Track mention = new Track();
	private final Track comment = new Track();
	private final Track message = new Track();

	/** Leaving the app: what it has shown counts as read. */
	synchronized void finishReading() {
		// lastId is kept, so the next fetch still starts after the newest id.
		status.unread.clear();
		mention.unread.clear();
		comment.unread.clear();
		message.unread.clear();
	}

	synchronized void updateStatus(long id) {
		status.update(id);
	}

	synchronized void updateMention(long id) {
		mention.update(id);
	}

	synchronized void updateComment(long id) {
		comment.update(id);
	}

	synchronized void updateMessage(long id) {
		message.update(id);
	}

	synchronized int loadStatus(long id) {
		return status.load(id);
	}

	synchronized int loadMention(long id) {
		return mention.load(id);
	}

	synchronized int loadComment(long id) {
		return comment.load(id);
	}

	synchronized int loadMessage(long id) {
		return message.load(id);
	}

	/** true when the status has been read. */
	synchronized boolean displayStatus(long id) {
		return status.display(id);
	}

	synchronized boolean displayMention(long id) {
		return mention.display(id);
	}

	synchronized boolean displayComment(long id) {
		return comment.display(id);
	}

	/** true when the message had been read; once shown it is read. */
	synchronized boolean displayMessage(long id) {
		boolean ret = message.display(id);
		// A message counts as read once it is shown, so a second call returns true.
		message.read(id);
		return ret;
	}

	/** A status is read, whether it came in the timeline or as a mention. */
	synchronized void readStatus(long id) {
		// Removing an id that is not in the set does nothing.
		status.read(id);
		mention.read(id);
	}

	synchronized void readComment(long id) {
		comment.read(id);
	}

	synchronized void clearAllStatus() {
		// Only the timeline is cleared; mentions stay unread.
		status.unread.clear();
	}

	synchronized long getLastStatusId() {
		return status.lastId;
	}

	synchronized long getLastMentionId() {
		return mention.lastId;
	}

	synchronized long getLastCommentId() {
		return comment.lastId;
	}

	synchronized long getLastMsgId() {
		return message.lastId;
	}

	/** The unread statuses, oldest first. */
	synchronized List<Long> unreadStatusList() {
		// A copy in ascending id order; later changes to the set do not reach it.
		return new ArrayList<Long>(status.unread);
	}
}
