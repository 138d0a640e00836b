package com.veldevan.MicroBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J51: the help pages, with their real layout and drawables. */
@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {

	@Test
	public void pagesThroughAllHelpImages() {
		HelpPage page = Robolectric.buildActivity(HelpPage.class).setup().get();
		Button next = page.findViewById(R.id.Next);
		Button prev = page.findViewById(R.id.Prev);
		assertFalse(prev.isEnabled());
		for (int i = 0; i < 6; i++)
			next.performClick();
		assertFalse(next.isEnabled());
		assertTrue(prev.isEnabled());
		assertTrue(((TextView) page.findViewById(R.id.PageText)).getText().toString().contains("7"));
		prev.performClick();
		assertTrue(next.isEnabled());
		assertEquals(5, page.current);
	}
}
