/*
 * Runs image-loading tasks one at a time, starting the most recently pushed waiting task next. The
 * first push starts its thread at once; later pushes wait on a stack, and each finishing task pops
 * and starts the next. urlSet holds every queued or running URL so that duplicate pushes are
 * dropped. Each task tries the cache, then the file, then the network, and sends the drawable to
 * the handler as message 0.
 */
package com.veldevan.MicroBlog.ImageLoader;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Stack;

class StackThreadPool {
	Thread curTask = null;
	String curDownloadUrl = null;
	Stack<Thread> waitingThreads = new Stack<Thread>();
	/**
	 * Only the keys are used; each value is null.
	 */
	HashMap<String, Thread> urlSet = new HashMap<String, Thread>();

	public String getCurDownloadUrl() {
		return curDownloadUrl;
	}

	public synchronized boolean containsDownloadUrl(String url) {
		return urlSet.containsKey(url);
	}

	public synchronized void pushNewThread(
			final String imgUrl,
			final Handler handler, 
			final HashMap<String, SoftReference<Drawable>> imageCache) {
		if (urlSet.containsKey(imgUrl)) {
			return;
		}
		urlSet.put(imgUrl, null);
		final Thread thread = new Thread() {
			@Override
			public void run() {
				// Set without the lock. getCurDownloadUrl reads it unsynchronized.
				curDownloadUrl = imgUrl;
				Drawable drawable = null;
				if (imageCache.containsKey(imgUrl)) {
					SoftReference<Drawable> softReference = imageCache.get(imgUrl);
					if ((softReference != null)) {
						drawable = softReference.get();
					}
				}
				if (drawable == null) {
					drawable = ListImageLoader.loadImageFromSD(imgUrl);
				}
				if (drawable == null) {
					drawable = ListImageLoader.loadImageFromUrl(imgUrl,
							handler);
				}
				// Also stores a reference to null on failure, so the URL stays recorded and
				// ListImageLoader will not request it again. The cache is stored into on the
				// handler's (UI) thread, which reads and fills it, ahead of the message.
				final Drawable result = drawable;
				handler.post(new Runnable() {
					public void run() {
						imageCache.put(imgUrl, new SoftReference<Drawable>(result));
					}
				});
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Hands off under the pool lock: the task that finishes starts the next one, and
				// the URL leaves urlSet only after its message has been sent.
				if (curTask != null) {
					synchronized (StackThreadPool.this) {
						curDownloadUrl = null;
						if (curTask == this) {
							if (waitingThreads.size() > 0) {
								curTask = waitingThreads.pop();
								curTask.start();
							} else {
								curTask = null;
							}
						}
						urlSet.remove(imgUrl);
					}
				}
			}
		};
		// When no task is running this one starts now; otherwise it waits, so the last URL pushed
		// is the next one served.
		if (curTask == null) {
			curTask = thread;
			curTask.start();
		} else {
			waitingThreads.push(thread);
		}
	}

	/**
	 * Drops waiting tasks but re-adds the running URL, so it cannot be queued again until that
	 * task finishes and removes it.
	 */
	public synchronized void clear() {
		waitingThreads.clear();
		urlSet.clear();
		if (curDownloadUrl != null) {
			urlSet.put(curDownloadUrl, null);
		}
	}
}
