package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for MobclickAgent of the analytics SDK (com.mobclick.android), which no registry
 * serves. The activities report their page sessions and the adapters their events through it; the
 * analytics service is not rebuilt, so nothing is recorded or sent.
 */
public class MobclickAgent {

	/** Start of an activity's session. */
	public static void onResume(Context context) {
	}

	/** End of an activity's session. */
	public static void onPause(Context context) {
	}

	/** A custom event. */
	public static void onEvent(Context context, String eventId) {
	}

	/** A custom event with a label. */
	public static void onEvent(Context context, String eventId, String label) {
	}
}
