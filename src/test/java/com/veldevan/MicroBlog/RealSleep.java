package com.veldevan.MicroBlog;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's clock: SystemClock.sleep waits for real, as on a device, so that the app's own
 * threads (GifJniDecoder's) pace themselves instead of flooding the main looper.
 */
@Implements(SystemClock.class)
public class RealSleep extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Puts back the interrupt flag the catch cleared, so the sleeping thread can still see
			// it and end.
			Thread.currentThread().interrupt();
		}
	}
}
