/*
 * Exercises BlogDetailPage. It covers showing a status, the comments drawer and its paging, and
 * the mentions, topics and links in the text. It also covers copying, the retweet frame,
 * favourites, and saving or opening pictures. signIn waits for both the connection and seeded
 * status 10002 in the database, so cases can open a status at once. open goes through
 * DataHolder.viewBlogDetail as the lists do, and statusId and toast are the usual checks.
 * ComposeJobsTest reuses these four helpers.
 */
package com.veldevan.MicroBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.ClipboardManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.veldevan.MicroBlog.Database.DbConnector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Status detail: view, comments drawer, links, favourite, pictures. */
public class DetailJobsTest extends Host {

	/** Signs in as 张三 and waits until the home timeline holds status 10002. */
	static MainPage signIn() throws Exception {
		MainPage main = AccountJobsTest.login("zhangsan@example.com", "zs123456");
		// login returns before the account connects, so the connection is awaited first and the
		// timeline's row second, each for at most 10 seconds.
		assertTrue(Host.runUntil(() -> DataHolder.account != null && DataHolder.account.isConnected(), 10000));
		assertTrue(Host.runUntil(() -> statusId(main, "_id = 10002") != 0, 10000));
		return main;
	}

	/** The id of the first StatusesTable row that matches, or 0. */
	static long statusId(Context ctx, String selection, String... args) {
		// Selection placeholders take args in order; column 0 of the first matching row is read as
		// the id.
		DbConnector db = DbConnector.getConnector(ctx.getApplicationContext());
		Cursor c = db.queryStatus(selection, args, null, null, null);
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return id;
	}

	/** Opens the detail page the way the lists do. */
	static BlogDetailPage open(MainPage main, long id) throws Exception {
		DataHolder.viewBlogDetail(main, id);
		return Host.next(main);
	}

	static boolean toast(int res) {
		// Only the latest toast is compared, so an earlier toast no longer matches once another
		// one follows.
		return org.robolectric.RuntimeEnvironment.getApplication().getString(res)
				.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewStatusShowsTextAuthorPlaceAndCounts() throws Exception {
		BlogDetailPage detail = open(signIn(), 10002);
		assertEquals("张三", ((TextView) detail.findViewById(R.id.Composer)).getText().toString());
		assertEquals("周末去香山爬山，红叶正好。", ((EmotionTextView) detail.findViewById(R.id.Content)).getText().toString());
		assertEquals(android.view.View.VISIBLE, detail.findViewById(R.id.GpsLocation).getVisibility());
		Button reply = detail.findViewById(R.id.Reply);
		// The reply button's label ends with the comment count, 2 for status 10002.
		assertTrue(Host.runUntil(() -> reply.getText().toString().endsWith(":2"), 10000));
		// measured with no width (as a layout's first pass may), the text still lays out, a
		// character a line
		EmotionTextView content = detail.findViewById(R.id.Content);
		int none = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED);
		// Measuring with an unspecified zero width runs on a daemon thread joined for 10 seconds.
		// A measure that never returns fails the assertion instead of hanging the run.
		Thread measure = new Thread(() -> content.measure(none, none));
		measure.setDaemon(true);
		measure.start();
		measure.join(10000);
		assertFalse(measure.isAlive());
	}

	@Test
	public void commentsDrawerListsCommentsAndTapOpensReply() throws Exception {
		BlogDetailPage detail = open(signIn(), 10002);
		((SlidingDrawer) detail.findViewById(R.id.SlidingComment)).open();
		ListView list = detail.findViewById(R.id.Comments);
		// The drawer loads 10002's two comments; tapping the second must start ReplyPage.
		assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
		list.performItemClick(null, 1, 0);
		Intent reply = shadowOf(detail).getNextStartedActivity();
		assertEquals(ReplyPage.class.getName(), reply.getComponent().getClassName());
	}

	/** Taps the status text and picks item i of the offered names, topics and links. */
	static Intent pick(BlogDetailPage detail, int i) {
		// The frame's tap shows a dialog listing the text's mentions, topics and links in that
		// order. The pick's started intent is returned, or null if nothing started.
		detail.findViewById(R.id.BlogFrame).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		return shadowOf(detail).getNextStartedActivity();
	}

	@Test
	public void tapOpensMentionTopicAndLinkAndLongClickCopies() throws Exception {
		MainPage main = signIn();
		String text = "@李四 #爬山# 照片在 http://t.cn/h7Xs2a";
		// Publishes straight through TwitterService with no image, then waits until the status
		// with this exact text is stored.
		com.veldevan.MicroBlog.service.TwitterService.publish("zhangsan@example.com", "zs123456", text, 360, 360,
				null, 0, main);
		assertTrue(Host.runUntil(() -> statusId(main, "text = ?", text) != 0, 10000));
		BlogDetailPage detail = open(main, statusId(main, "text = ?", text));

		// Item 0 opens UserPage by screen name, item 1 opens TopicPage with the topic without its
		// hash marks, and item 2 views the link.
		Intent user = pick(detail, 0);
		assertEquals(UserPage.class.getName(), user.getComponent().getClassName());
		assertEquals("李四", user.getStringExtra("com.veldevan.microblog.extra_user_screenname"));
		Intent topic = pick(detail, 1);
		assertEquals(TopicPage.class.getName(), topic.getComponent().getClassName());
		assertEquals("爬山", topic.getStringExtra("extra_topic"));
		Intent link = pick(detail, 2);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://t.cn/h7Xs2a", link.getDataString());

		// The author's photo opens UserPage for user id 1; the first long-click item copies the
		// whole status text.
		detail.findViewById(R.id.Photo).performClick();
		assertEquals(1, shadowOf(detail).getNextStartedActivity().getIntExtra("com.veldevan.microblog.extra_user_data", 0));
		detail.findViewById(R.id.BlogFrame).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager cm = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text, cm.getText().toString());
	}

	@Test
	public void retweetFrameTapShowsTheOriginalInTheSamePage() throws Exception {
		MainPage main = signIn();
		// The repost's detail shows the original's text inside RetweetContent.
		DataHolder.account.publishRepost(main, 10001, "转给大家", 0, null, 7);
		assertTrue(Host.runUntil(() -> statusId(main, "text = ? and retweet_id = 10001", "转给大家") != 0, 10000));
		BlogDetailPage detail = open(main, statusId(main, "text = ?", "转给大家"));
		assertTrue(((EmotionTextView) detail.findViewById(R.id.RetweetContent)).getText().toString()
				.contains("今天北京天气晴"));
		detail.findViewById(R.id.RetweetFrame).performClick();
		// The retweet frame starts a new intent, which is fed back through onNewIntent. The same
		// page then shows the original's author and text and hides its retweet frame.
		Intent original = shadowOf(detail).getNextStartedActivity();
		detail.onNewIntent(original);
		Host.run(100);
		assertEquals("王五", ((TextView) detail.findViewById(R.id.Composer)).getText().toString());
		assertEquals("今天北京天气晴，气温二十五度。#天气#",
				((EmotionTextView) detail.findViewById(R.id.Content)).getText().toString());
		assertEquals(android.view.View.GONE, detail.findViewById(R.id.RetweetFrame).getVisibility());
	}

	@Test
	public void commentPagesHoldTenEach() throws Exception {
		MainPage main = signIn();
		// The array lets the anonymous handler count replies; messages arrive on the main looper
		// while Host.runUntil runs it.
		int[] done = {0};
		android.os.Handler count = new android.os.Handler(android.os.Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				done[0]++;
			}
		};
		for (int i = 0; i < 9; i++)
			DataHolder.account.Comment(main, 10002, "第" + i + "条", count, 9);
		assertTrue(Host.runUntil(() -> done[0] == 9, 10000));
		BlogDetailPage detail = open(main, 10002);
		Button reply = detail.findViewById(R.id.Reply);
		// Nine new comments plus the two seeded ones give 11. The first page holds 10, LastPage
		// shows the remaining 1, and FirstPage returns to 10.
		assertTrue(Host.runUntil(() -> reply.getText().toString().endsWith(":11"), 10000));
		((SlidingDrawer) detail.findViewById(R.id.SlidingComment)).open();
		ListView list = detail.findViewById(R.id.Comments);
		assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10, 10000));
		detail.findViewById(R.id.LastPage).performClick();
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 1, 10000));
		detail.findViewById(R.id.FirstPage).performClick();
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 10, 10000));
	}

	@Test
	public void collectAddsFavouriteOnceAndFailsWhenAlreadyOne() throws Exception {
		MainPage main = signIn();
		BlogDetailPage detail = open(main, 10002);
		// Favouriting 10002 shows add_favourite_success; favouriting 10001 shows
		// add_favourite_fail.
		detail.findViewById(R.id.Collect).performClick();
		assertTrue(Host.runUntil(() -> toast(R.string.add_favourite_success), 10000));
		detail = open(main, 10001);
		detail.findViewById(R.id.Collect).performClick();
		assertTrue(Host.runUntil(() -> toast(R.string.add_favourite_fail), 10000));
		// the account signed off in the account list meanwhile: the tap adds nothing
		DataHolder.account = null;
		// With DataHolder.account null, the tap only has to complete without throwing.
		detail.findViewById(R.id.Collect).performClick();
	}

	@Test
	public void pictureStatusSavesImageAndOpensOriginal() throws Exception {
		MainPage main = signIn();
		// Shares a picture into the compose screen and publishes it at full size.
		File png = new File("/sdcard/t3-share.png");
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
		CrTwitterPage compose = Robolectric.buildActivity(CrTwitterPage.class, share).setup().get();
		((EditText) compose.findViewById(R.id.Content)).setText("香山红叶照片");
		compose.findViewById(R.id.Publish).performClick();
		AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
		// The first item of the size dialog is chosen. A stored thumb starting with http shows the
		// picture was uploaded.
		shadowOf(size).clickOnItem(0);
		assertTrue(Host.runUntil(() -> statusId(main, "text = ?", "香山红叶照片") != 0, 10000));
		long id = statusId(main, "text = ? and thumb like 'http%'", "香山红叶照片");
		assertNotEquals(0, id);

		BlogDetailPage detail = open(main, id);
		detail.onOptionsItemSelected(new RoboMenuItem(BlogDetailPage.MENU_SAVE_IMAGE));
		// Saving asks for a file name first, then offers choices in an AlertDialog, where item 1
		// saves to PicDownload. The old file is deleted before that choice, so the length check
		// sees only the new download.
		android.app.Dialog name = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.FileName)).setText("t3-red.png");
		name.findViewById(R.id.BtnOk).performClick();
		File saved = new File("/sdcard/PicDownload/t3-red.png");
		saved.delete();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(Host.runUntil(() -> toast(R.string.save_pic_success), 10000));
		assertTrue(saved.length() > 0);
		saved.delete();

		// Media opens OriginalPic with a URL list whose first entry is the page's thumb and whose
		// second is its middle URL.
		detail.findViewById(R.id.Media).performClick();
		OriginalPic orig = Host.next(detail);
		String[] urls = orig.getIntent().getStringArrayExtra("extra_orignal_pic_url_list");
		assertEquals(detail.thumb, urls[0]);
		assertEquals(detail.middle, urls[1]);
		png.delete();
	}
}
