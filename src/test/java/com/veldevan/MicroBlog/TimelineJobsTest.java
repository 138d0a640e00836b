/*
 * Drives MainPage's home screen under Robolectric against the test server, and every test begins
 * with a sign-in. Before any test posts, the timeline holds the seeded posts 10005, 10003, 10002
 * and 10001, newest first. The tests cover friends-timeline refresh, unread marks, paging through
 * the loading frame, the own-posts, mentions and favourites tabs, row taps, long-click menus,
 * title notices after a background fetch, and key handling. Static helpers sign in a second
 * account and post through it, lay a ListView out at a fixed size so its rows exist as child
 * views, and pick items in the latest list dialog. They also read back the ids a list's adapter
 * holds, so each check compares plain id lists.
 */
package com.veldevan.MicroBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.service.TwitterAccount;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The home screen's blog lists: timeline refresh and paging, my posts, @me, favourites. */
public class TimelineJobsTest extends Host {

	/** Signs in through MainPage and waits for the first timeline to be shown. */
	static MainPage signIn(String name, String password) throws Exception {
		MainPage main = AccountJobsTest.login(name, password);
		// The result of runUntil is asserted. Sign-in therefore returns only once the account is
		// connected and the friends list has rows, so callers can read the timeline at once;
		// otherwise the test fails after 15 seconds.
		assertTrue(Host.runUntil(() -> DataHolder.account != null && DataHolder.account.isConnected()
				&& shown(main, R.id.BlogBody).size() > 0, 15000));
		return main;
	}

	/** Another user's account, signed in through the app's own TwitterAccount. */
	static TwitterAccount other(String name, String password) {
		TwitterAccount a = TwitterAccount.LoginUser(RuntimeEnvironment.getApplication(), -1, name,
				password, null, 0);
		// verifyConnection is called on every poll, so the check keeps asking the server until the
		// login is accepted or the 10-second limit passes.
		assertTrue(Host.runUntil(() -> {
			a.verifyConnection();
			return a.isConnected();
		}, 10000));
		return a;
	}

	/** Posts as a, with a picture when bmp is given, and waits for the reply. */
	static void post(TwitterAccount a, String text, Bitmap bmp) {
		// A one-element array carries the reply out of the anonymous Handler to the polling
		// lambda, which can only capture effectively final locals. Message.obtain(m) takes a copy
		// because the Looper recycles m once handleMessage returns.
		Message[] done = new Message[1];
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				done[0] = Message.obtain(m);
			}
		};
		// Both overloads take the same leading and trailing arguments and differ only in the
		// bitmap, so a null bmp sends a text-only post.
		if (bmp == null)
			a.publishStatus(RuntimeEnvironment.getApplication(), 0, text, 0, 0, h, 1);
		else
			a.publishStatus(RuntimeEnvironment.getApplication(), 0, text, 0, 0, bmp, h, 1);
		assertTrue(Host.runUntil(() -> done[0] != null, 10000));
		// The reply's obj must be null for the post to count as done; any other value fails the
		// test.
		assertEquals(null, done[0].obj);
	}

	/** The list's row at pos, laid out as the screen would show it. */
	static View row(ListView list, int pos) {
		// Robolectric does not lay out views by itself, so without this the list has no child
		// rows. getChildAt indexes only attached children, hence the shift by the first visible
		// position: pos 3 with position 1 at the top gives child 2.
		layout(list, 800);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/**
	 * Measures and lays out the list exactly 480 wide by height tall. A small height leaves only
	 * some rows attached, which the volume-key test relies on.
	 */
	static void layout(ListView list, int height) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
	}

	static void longClick(ListView list, int pos) {
		// Calls the listener directly instead of simulating a press, passing pos as both position
		// and row id, after row() has laid the list out.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, pos);
	}

	/** Picks the item named text in the latest list dialog. */
	static void choose(String text) {
		// Labels are matched by exact text against the newest dialog, so the long-click menu must
		// have been opened just before.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(text)) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		// Reached only when no label matches; the message lists the labels that were offered.
		throw new AssertionError(text + " not in " + java.util.Arrays.toString(items));
	}

	/**
	 * The lists carry a header or footer such as the loading frame, so their adapter is a
	 * HeaderViewListAdapter and the rows live in the adapter it wraps. The method returns null
	 * when the list or its adapter is not there yet, which shown turns into an empty list.
	 */
	static Object adapter(MainPage main, int listId) {
		ListView list = (ListView) main.findViewById(listId);
		if (list == null || list.getAdapter() == null)
			return null;
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Ids of the rows a list of the current tab shows, top first. */
	static List<Long> shown(MainPage main, int listId) {
		List<Long> ids = new ArrayList<>();
		Object a = adapter(main, listId);
		// Each item is read as a HashMap whose Long under "id" is the status id, in the adapter's
		// order.
		if (a != null)
			for (int i = 0; i < ((android.widget.Adapter) a).getCount(); i++)
				ids.add((Long) ((java.util.HashMap<?, ?>) ((android.widget.Adapter) a).getItem(i)).get("id"));
		return ids;
	}

	static List<Long> timeline(MainPage main) {
		return shown(main, R.id.BlogBody);
	}

	/** Ids in user uid's local friends timeline (the top branch). */
	static String storedTimeline(int uid) {
		UserDbConnector db = UserDbConnector.getUserConnector(RuntimeEnvironment.getApplication(), uid);
		// The connector is opened and closed on every call, since this runs inside polling loops.
		String sel = db.getStatusSelection(0, false, 0);
		db.close();
		return sel;
	}

	@Test
	public void postShowsInPostersAndFollowersTimelineWithUnreadDot() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		// Before any new post, the four seeded posts show, newest first.
		assertEquals(List.of(10005L, 10003L, 10002L, 10001L), timeline(main));
		TwitterAccount lisi = other("lisi", "lisi2011");
		// The follower refreshes first so that its stored timeline already holds 10003 before the
		// new post goes out.
		lisi.freshFriendsStatuses(RuntimeEnvironment.getApplication(), null, 0);
		assertTrue(Host.runUntil(() -> storedTimeline(2).contains("10003"), 10000));
		post(DataHolder.account, "山顶的风很大", null);

		main.findViewById(R.id.Refresh).performClick();
		// Refresh adds the one new post, taking the count from four to five. The new post sorts on
		// top with an id above every seeded one.
		assertTrue(Host.runUntil(() -> timeline(main).size() == 5, 10000));
		long id = timeline(main).get(0);
		assertTrue(id > 10005);
		ListView list = (ListView) main.findViewById(R.id.BlogBody);
		// A short run lets the rows bind their views. Only the new row shows its read sign; the
		// older row keeps it invisible.
		Host.run(100);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ReadSign).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.ReadSign).getVisibility());

		// the follower's refresh asks only for what is newer than what it holds
		lisi.freshFriendsStatuses(RuntimeEnvironment.getApplication(), null, 0);
		assertTrue(Host.runUntil(() -> storedTimeline(2).contains("" + id), 10000));
		// The earlier stored post is still there, so the second fetch added to the stored timeline
		// rather than replacing it.
		assertTrue(storedTimeline(2).contains("10003"));
	}

	@Test
	public void loadingFrameLoadsOlderPostsUntilNoneAreLeft() throws Exception {
		// Eight posts by a followed account come before sign-in, giving twelve posts in all. The
		// first page holds ten of them, the eight new ones plus 10005 and 10003, which leaves two
		// for the loading frame.
		TwitterAccount wangwu = other("wangwu", "ww888888");
		for (int i = 0; i < 8; i++)
			post(wangwu, "第" + i + "条", null);
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		List<Long> first = timeline(main);
		assertEquals(10, first.size());
		ListView list = (ListView) main.findViewById(R.id.BlogBody);
		View more = list.findViewById(R.id.LoadingFrame);
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		// One click appends the two older posts below the first page, and the first page stays
		// unchanged at the top.
		assertTrue(Host.runUntil(() -> timeline(main).size() == 12, 10000));
		assertEquals(first, timeline(main).subList(0, 10));
		assertEquals(List.of(10002L, 10001L), timeline(main).subList(10, 12));

		// A click with nothing older left shows the no-more toast and hides the frame. The
		// runUntil result is not asserted; the checks after it are.
		more.performClick();
		Host.runUntil(() -> more.getVisibility() == View.GONE, 10000);
		assertEquals(main.getString(R.string.nomore_data), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(12, timeline(main).size());
	}

	@Test
	public void refreshAfterAGapShowsTheNewPageAndMoreJoinsTheOlderOne() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		TwitterAccount wangwu = other("wangwu", "ww888888");
		// Twenty-one new posts exceed one page, so the refresh shows only the twenty newest and
		// leaves a gap before 10005: even the twentieth row is newer than it.
		for (int i = 0; i < 21; i++)
			post(wangwu, "第" + i + "条", null);
		main.findViewById(R.id.Refresh).performClick();
		assertTrue(Host.runUntil(() -> timeline(main).size() == 20, 10000));
		assertTrue(timeline(main).get(19) > 10005);

		ListView list = (ListView) main.findViewById(R.id.BlogBody);
		list.findViewById(R.id.LoadingFrame).performClick();
		// The loading frame fills the gap. The 21st new post sits at index 20 and the four seeded
		// posts follow from index 21, so the list ends at 25 rows.
		assertTrue(Host.runUntil(() -> timeline(main).size() > 20, 10000));
		List<Long> all = timeline(main);
		assertEquals(List.of(10005L, 10003L, 10002L, 10001L), all.subList(21, all.size()));
	}

	@Test
	public void myPostsMentionsAndFavouritesTabs() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		// Tabs 2, 3 and 4 show the user's own post, the post mentioning them and their favourite.
		// Going back to tab 1 is checked at once, with no wait.
		main.findViewById(R.id.BlogTabBtn2).performClick();
		assertTrue(Host.runUntil(() -> timeline(main).equals(List.of(10002L)), 10000));
		main.findViewById(R.id.BlogTabBtn3).performClick();
		assertTrue(Host.runUntil(() -> timeline(main).equals(List.of(10003L)), 10000));
		main.findViewById(R.id.BlogTabBtn4).performClick();
		assertTrue(Host.runUntil(() -> timeline(main).equals(List.of(10001L)), 10000));
		main.findViewById(R.id.BlogTabBtn1).performClick();
		assertEquals(List.of(10005L, 10003L, 10002L, 10001L), timeline(main));
	}

	@Test
	public void rowTapsOpenDetailUserForwardAndReply() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		ListView list = (ListView) main.findViewById(R.id.BlogBody);
		View row = row(list, 0);
		// An item click on row 0 opens the detail page with the status id as a long extra. Tapping
		// the row's head picture opens the author's user page with user id 3 as an int extra.
		list.performItemClick(row, 0, 0);
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(BlogDetailPage.class.getName(), in.getComponent().getClassName());
		assertEquals(10005L, in.getLongExtra("com.veldevan.microblog.extra_status_data", 0));

		row.findViewById(R.id.Picture).performClick();
		in = shadowOf(main).getNextStartedActivity();
		assertEquals(UserPage.class.getName(), in.getComponent().getClassName());
		assertEquals(3, in.getIntExtra("com.veldevan.microblog.extra_user_data", 0));

		// Forward and Reply hand the post over through static fields on the target pages, so those
		// fields are read directly. Reply is checked on row 1 to show that the row's own post is
		// used.
		row.findViewById(R.id.Forward).performClick();
		assertEquals(ForwardPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(10005L, ForwardPage.forwardBlogId);

		row(list, 1).findViewById(R.id.Reply).performClick();
		assertEquals(ReplyPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(10003L, ReplyPage.replyBlogId);
	}

	@Test
	public void longClickAddsAndRemovesFavourites() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		// The long-click menu's labels come from the resource array. Going by the toasts that
		// follow, index 0 adds a favourite and index 1 removes one.
		String[] opts = main.getResources().getStringArray(R.array.blog_long_click_text);
		ListView list = (ListView) main.findViewById(R.id.BlogBody);
		longClick(list, 0);
		choose(opts[0]);
		assertTrue(Host.runUntil(() -> main.getString(R.string.add_favourite_success)
				.equals(ShadowToast.getTextOfLatestToast()), 10000));
		main.findViewById(R.id.BlogTabBtn4).performClick();
		// After 10005 is added, the favourites tab holds it on top of the existing 10001.
		assertTrue(Host.runUntil(() -> timeline(main).equals(List.of(10005L, 10001L)), 10000));

		// The same ListView now shows the favourites tab, so row 0 is 10005 and removing it leaves
		// only 10001.
		longClick(list, 0);
		choose(opts[1]);
		assertTrue(Host.runUntil(() -> timeline(main).equals(List.of(10001L)), 10000));
		assertEquals(main.getString(R.string.del_favourite_success), ShadowToast.getTextOfLatestToast());

		// removed meanwhile in another session of the same user: the server's 400 counts as gone
		TwitterAccount twin = new TwitterAccount("zhangsan@example.com", "zs123456", main);
		// A second TwitterAccount for the same user deletes 10001 on the server, so the app's own
		// delete of that post arrives after it is already gone.
		twin.connect(null, 0);
		Message[] done = new Message[1];
		twin.deleteFavourite(main, 10001, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				done[0] = Message.obtain(m);
			}
		}, 5);
		assertTrue(Host.runUntil(() -> done[0] != null, 10000));
		// The toast record is cleared so showedToast can only match a toast from the delete below;
		// the list still empties and the success toast still shows.
		ShadowToast.reset();
		longClick(list, 0);
		choose(opts[1]);
		assertTrue(Host.runUntil(() -> timeline(main).isEmpty(), 10000));
		assertTrue(ShadowToast.showedToast(main.getString(R.string.del_favourite_success)));
	}

	@Test
	public void longClickOnOwnPicturePostViewsOriginalAndDeletes() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		// An 8x8 bitmap is enough to make the new post a picture post, which changes the
		// long-click menu.
		post(DataHolder.account, "红叶", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		main.findViewById(R.id.Refresh).performClick();
		assertTrue(Host.runUntil(() -> timeline(main).size() == 5, 10000));
		long id = timeline(main).get(0);
		String[] opts = main.getResources().getStringArray(R.array.blog_long_click_text);
		ListView list = (ListView) main.findViewById(R.id.BlogBody);

		longClick(list, 0);
		// For one's own picture post, the menu offers items 0, 3, 4 and 5 of the array, in that
		// order. Item 3 opens the full-size picture viewer with the picture URLs in a string array
		// extra.
		assertEquals(List.of(opts[0], opts[3], opts[4], opts[5]), List.of(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).stream().map(Object::toString).toList());
		choose(opts[3]);
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(OriginalPic.class.getName(), in.getComponent().getClassName());
		assertTrue(in.getStringArrayExtra("extra_orignal_pic_url_list")[0].startsWith("http://img.microblog.example/"));

		longClick(list, 0);
		// Item 5 deletes after a confirm dialog, answered with its positive button. The post then
		// leaves the list and the delete toast shows.
		choose(opts[5]);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> !timeline(main).contains(id), 10000));
		assertEquals(main.getString(R.string.del_twitter_success), ShadowToast.getTextOfLatestToast());
		// a post of someone else offers no delete
		longClick(list, 0);
		// With the own post gone, row 0 is 10005, and its menu has a single item.
		assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void backgroundFetchShowsUnreadCountInTitleAndOpensIt() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		// The mentions tab shows 10003 before the new mention is posted, which is why it later
		// holds two rows.
		main.findViewById(R.id.BlogTabBtn3).performClick();
		assertTrue(Host.runUntil(() -> timeline(main).equals(List.of(10003L)), 10000));
		main.findViewById(R.id.BlogTabBtn1).performClick();
		post(other("lisi", "lisi2011"), "@张三 下周再去一次？", null);
		// freshData starts the background fetch; the title button then serves as a notice that
		// changes as results arrive.
		DataHolder.account.freshData();
		Button title = (Button) main.findViewById(R.id.EditProfile);
		// the new friends' post shows first, then the mention that the fetch finds next
		assertTrue(Host.runUntil(() -> title.getText().toString().equals("您有1条@我的微博 ，点击查看"), 10000));

		// A tap on the mention notice switches to tab index 2, which holds two mentions, and the
		// title then falls back to the new-posts notice. Tapping that switches to tab index 0 with
		// five rows. The title then shows the user's name, and tapping it opens the own-profile
		// page.
		title.performClick();
		assertEquals(2, main.curDisplay.getCurTab());
		assertEquals(2, timeline(main).size());
		Host.run(100);
		assertEquals("您有新微博，点击查看", title.getText().toString());
		title.performClick();
		assertEquals(0, main.curDisplay.getCurTab());
		assertEquals(5, timeline(main).size());
		Host.run(100);
		assertEquals("张三", title.getText().toString());
		title.performClick();
		assertEquals(MyProfilePage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void volumeKeysScrollAndSearchKeyOpensTopicSearch() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		ListView list = (ListView) main.findViewById(R.id.BlogBody);
		// A 100-pixel-high list holds only part of the rows, so scrolling can move the first
		// visible position. Layout is repeated after each key because the scroll only shows once
		// the list is laid out again.
		layout(list, 100);
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		layout(list, 100);
		assertEquals(1, list.getFirstVisiblePosition());
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		layout(list, 100);
		assertEquals(0, list.getFirstVisiblePosition());

		// The search key opens the topic page with an empty topic extra and its search box
		// showing. Back hides the box and is consumed without finishing the page, and a second
		// search key shows the box again.
		main.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		TopicPage topic = Host.next(main);
		assertEquals("", Host.lastStarted.getStringExtra("extra_topic"));
		View input = topic.findViewById(R.id.SearchText);
		assertEquals(View.VISIBLE, input.getVisibility());
		assertTrue(topic.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, input.getVisibility());
		assertTrue(!topic.isFinishing());
		topic.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		assertEquals(View.VISIBLE, input.getVisibility());
	}
}
