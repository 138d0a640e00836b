package com.veldevan.MicroBlog.service;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Keeps the signed-in accounts over a kill for memory: when the system
 * reports low memory, the accounts are written to the file that
 * TwitterService.onCreate signs them in again from.
 */
public class BackupRestore {

	public static void CheckMemory(Context ctx) {
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// lowMemory is the system's own flag; while it is false nothing is written and the service
		// keeps running.
		if (info.lowMemory) {
			TwitterService.destroySelf(ctx);
		}
	}
}
