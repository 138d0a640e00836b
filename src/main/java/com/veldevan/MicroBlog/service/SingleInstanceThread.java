package com.veldevan.MicroBlog.service;

/**
 * A fetch of which one runs per tag T. The subclasses keep the tag and the
 * map of running threads; getThread() answers the thread that now owns the
 * tag, and only that one is started, so a newer fetch takes over an older one.
 */
abstract class SingleInstanceThread<T> extends Thread {

	/**
	 * May return a newer thread that has taken over the tag, not this one.
	 */
	abstract Thread getThread();
}
