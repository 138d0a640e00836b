/*
 * Checks the help and about entries of MainPage's options menu. tapMenu builds the menu as the
 * activity would and selects an item by its title string, so each test runs through the same path
 * a tap on the menu would take.
 */
package com.veldevan.MicroBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J51 help pages and J52 about / follow us, reached from MainPage's options menu. */
public class HelpPageTest extends Host {

	/** Opens the options menu the activity builds and taps the item with that title. */
	static void tapMenu(Activity act, int title) {
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		RoboMenuItem item = menu.findMenuItem(act.getString(title));
		// Using the title as the assertion message names the missing item if the menu does not
		// contain it.
		assertNotNull(act.getString(title), item);
		act.onOptionsItemSelected(item);
	}

	@Test
	public void helpFromTheMenuPagesThroughAllHelpImages() throws Exception {
		MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
		// the login screen of a first start
		assertTrue(Host.runUntil(() -> shadowOf(main).getNextStartedActivity() != null, 10000));
		tapMenu(main, R.string.menu_help);
		HelpPage page = Host.next(main);
		Button next = page.findViewById(R.id.Next);
		Button prev = page.findViewById(R.id.Prev);
		// There are seven pages. Prev is disabled on the first, and six Next clicks reach the
		// last, where Next is disabled and help_6 is shown.
		assertFalse(prev.isEnabled());
		for (int i = 0; i < 6; i++)
			next.performClick();
		assertFalse(next.isEnabled());
		assertEquals("7 / 7", ((TextView) page.findViewById(R.id.PageText)).getText().toString());
		ImageView shown = (ImageView) ((ImageSwitcher) page.findViewById(R.id.ImageSwitcher)).getCurrentView();
		assertEquals(R.drawable.help_6, shadowOf(shown.getDrawable()).getCreatedFromResId());
		prev.performClick();
		assertTrue(next.isEnabled());
		assertEquals("6 / 7", ((TextView) page.findViewById(R.id.PageText)).getText().toString());
	}

	@Test
	public void aboutShowsTheVersionAndFollowUsFollowsTheMakersAccount() throws Exception {
		// Adds a further user to the seed data for the follow-us check.
		WidgetJobsTest.seedWith("users", "{\"id\": 1731406632, \"login\": \"pocket\", \"password\": \"pk000000\","
				+ " \"name\": \"口袋微博\", \"gender\": \"n\", \"follows\": []}");
		MainPage main = AccountJobsTest.login("lisi", "lisi2011");
		assertTrue(Host.runUntil(() -> DataHolder.account != null && DataHolder.account.isConnected(), 10000));
		tapMenu(main, R.string.menu_about);
		// The about dialog's title is the app name followed by the version.
		assertEquals(main.getString(R.string.app_name) + " 1.0",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		tapMenu(main, R.string.menu_follow_us);
		// Only the toast's prefix is checked, since the rest of its text follows it.
		assertTrue(Host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("您已关注"), 10000));
	}
}
