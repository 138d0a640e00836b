package com.veldevan.MicroBlog;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A cell of the page gallery. It takes no touch, for itself or its children, so every touch goes
 * to the Gallery around it, which scrolls and turns taps into item clicks.
 */
public class NoTouchLinearLayout extends LinearLayout {

	public NoTouchLinearLayout(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returns false without calling super: neither this layout nor its children ever see the
		// event.
		return false;
	}
}
