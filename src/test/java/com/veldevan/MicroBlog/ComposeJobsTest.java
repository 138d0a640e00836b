/*
 * Exercises the screens that write content. These cover composing and publishing, failed posts
 * that come back through notifications, shared text and pictures, the camera shortcut, the
 * recommend menu, reposts, comments and replies, direct messages and the emotion picker. Most
 * cases sign in through DetailJobsTest, reach the screen with Host.next, fill its Content field
 * with type and tap its send button. They then wait for a toast, or for a matching row in the
 * status table via statusId. Host.stopServer makes posts fail so the notification path runs.
 */
package com.veldevan.MicroBlog;

import static com.veldevan.MicroBlog.DetailJobsTest.open;
import static com.veldevan.MicroBlog.DetailJobsTest.signIn;
import static com.veldevan.MicroBlog.DetailJobsTest.statusId;
import static com.veldevan.MicroBlog.DetailJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Compose, re-edit, share, shortcut, recommend, repost, comment, direct message, emotions. */
public class ComposeJobsTest extends Host {

	/**
	 * The device's media scanner, which Android asks when an IMAGE_CAPTURE intent names a file;
	 * it answers a content URI for the file.
	 */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Answers every call with a bundle whose EXTRA_STREAM is a content URI formed by
			// appending arg to the media file path. The remaining methods return empty values and
			// exist only because ContentProvider declares them abstract.
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/file" + arg));
			return out;
		}

		public boolean onCreate() { return true; }
		public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(android.net.Uri u) { return null; }
		public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	static String text(Activity a) {
		// Compose, repost, reply and message screens all use the Content id, so these two helpers
		// serve each of them.
		return ((EditText) a.findViewById(R.id.Content)).getText().toString();
	}

	static void type(Activity a, String s) {
		((EditText) a.findViewById(R.id.Content)).setText(s);
	}

	@Test
	public void composeAndPublishSendsTheStatus() throws Exception {
		MainPage main = signIn();
		main.findViewById(R.id.Compose).performClick();
		CrTwitterPage compose = Host.next(main);
		type(compose, "第一次用这个客户端发微博");
		// Publishing finishes the compose screen at once. The post goes out in the background,
		// shows publish_success, and then a row with that text and author_id 1 is in the status
		// table.
		compose.findViewById(R.id.Publish).performClick();
		assertTrue(compose.isFinishing());
		assertTrue(Host.runUntil(() -> toast(R.string.publish_success), 10000));
		assertNotEquals(0, statusId(main, "text = ? and author_id = 1", "第一次用这个客户端发微博"));
	}

	@Test
	public void failedPostNotifiesAndReopensForEditing() throws Exception {
		MainPage main = signIn();
		main.findViewById(R.id.Compose).performClick();
		CrTwitterPage compose = Host.next(main);
		type(compose, "服务器不在也要发");
		// With the server stopped, publishing posts a notification. Sending its content intent
		// makes the application start CrTwitterPage; building that intent into an activity
		// restores the failed text and clears the notification.
		Host.stopServer();
		compose.findViewById(R.id.Publish).performClick();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Host.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 15000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		n.contentIntent.send();
		Host.run(200);
		Intent reedit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CrTwitterPage.class.getName(), reedit.getComponent().getClassName());
		CrTwitterPage again = Robolectric.buildActivity(CrTwitterPage.class, reedit).setup().get();
		assertEquals("服务器不在也要发", text(again));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void twoFailedPostsEachReopenTheirOwnText() throws Exception {
		MainPage main = signIn();
		Host.stopServer();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> posts = Arrays.asList("第一条没发出去", "第二条也没发出去");
		for (String post : posts) {
			main.findViewById(R.id.Compose).performClick();
			CrTwitterPage compose = Host.next(main);
			type(compose, post);
			// Each post waits for the notification count to grow past its own starting count, so
			// the second failure is not mistaken for the first.
			int before = shadowOf(nm).getAllNotifications().size();
			compose.findViewById(R.id.Publish).performClick();
			assertTrue(Host.runUntil(() -> shadowOf(nm).getAllNotifications().size() > before, 15000));
		}
		List<String> reopened = new ArrayList<>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			n.contentIntent.send();
			Host.run(200);
			Intent reedit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			reopened.add(text(Robolectric.buildActivity(CrTwitterPage.class, reedit).setup().get()));
		}
		// The reopened texts are sorted before comparing, so the notifications may be sent in any
		// order. Each post must come back exactly once, and no notification may remain.
		Collections.sort(reopened);
		List<String> sorted = new ArrayList<>(posts);
		Collections.sort(sorted);
		assertEquals(sorted, reopened);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void sharedTextPrefillsCompose() throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://news.example/1");
		CrTwitterPage compose = Robolectric.buildActivity(CrTwitterPage.class, share).setup().get();
		// Shared plain text is placed in the content with one space appended.
		assertEquals("http://news.example/1 ", text(compose));
	}

	@Test
	public void shortcutStartsCameraAndPhotoGoesToCompose() throws Exception {
		CrTwitterPage create = Robolectric.buildActivity(CrTwitterPage.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// A CREATE_SHORTCUT launch returns RESULT_OK with a shortcut intent whose action is
		// PHOTO_TO_PUBLISH.
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		Intent shortcut = shadowOf(create).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(CrTwitterPage.PHOTO_TO_PUBLISH, shortcut.getAction());

		// The provider is registered under the media authority before the shortcut runs, so the
		// camera's output URI can be answered.
		Robolectric.buildContentProvider(MediaScanner.class).create("media");
		CrTwitterPage photo = Robolectric.buildActivity(CrTwitterPage.class, shortcut).setup().get();
		Intent camera = null, started;
		// Drains every started intent and keeps the last IMAGE_CAPTURE one, which must name an
		// output.
		while ((started = shadowOf(photo).getNextStartedActivity()) != null)
			if ("android.media.action.IMAGE_CAPTURE".equals(started.getAction()))
				camera = started;
		assertTrue(camera.hasExtra(android.provider.MediaStore.EXTRA_OUTPUT));
		// Writes a 64 by 48 JPEG to cacheFile as the camera's picture before returning RESULT_OK.
		// The compose screen then shows the image and has removed the cache file.
		new File(CrTwitterPage.cacheFile).getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(CrTwitterPage.cacheFile)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, photo.findViewById(R.id.Image).getVisibility());
		assertTrue(!new File(CrTwitterPage.cacheFile).exists());
	}

	@Test
	public void recommendPrefillsCompose() throws Exception {
		MainPage main = signIn();
		// Menu item id 3 is the recommend entry; it opens compose with a fixed text.
		main.onOptionsItemSelected(new RoboMenuItem(3));
		CrTwitterPage compose = Host.next(main);
		assertEquals("我正在使用Android口袋微博.", text(compose));
	}

	@Test
	public void repostWithCommentPostsRetweet() throws Exception {
		MainPage main = signIn();
		BlogDetailPage detail = open(main, 10001);
		detail.findViewById(R.id.Fwd).performClick();
		ForwardPage fwd = Host.next(detail);
		type(fwd, "好天气");
		((CheckBox) fwd.findViewById(R.id.ReplyToBlog)).setChecked(true);
		fwd.findViewById(R.id.Fwd).performClick();
		assertTrue(Host.runUntil(() -> toast(R.string.forward_success), 10000));
		long repost = statusId(main, "text = ? and retweet_id = 10001", "好天气");
		assertNotEquals(0, repost);

		// Forwarding the repost forwards the original again, quoting the repost's text.
		BlogDetailPage second = open(main, repost);
		second.findViewById(R.id.Fwd).performClick();
		fwd = Host.next(second);
		// Forwarding the repost prefills "//@", its author's screen name and the repost's text.
		// The new status again has retweet_id 10001, not the repost's id.
		assertEquals("//@张三:好天气", text(fwd));
		fwd.findViewById(R.id.Fwd).performClick();
		assertTrue(Host.runUntil(() -> statusId(main, "text = ? and retweet_id = 10001", "//@张三:好天气") != 0, 10000));

		detail.onOptionsItemSelected(new RoboMenuItem(BlogDetailPage.MENU_REFRESH_DATA));
		Button reply = detail.findViewById(R.id.Reply), forward = detail.findViewById(R.id.Fwd);
		// 10004 of the seed reposts 10001 too.
		Host.runUntil(() -> reply.getText().toString().endsWith(":1")
				&& forward.getText().toString().endsWith(":3"), 10000);
		assertEquals("评论:1 转发:3", reply.getText() + " " + forward.getText());
	}

	@Test
	public void repostOpensFromANonActivityContext() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Starts the repost screen from the application context, not an activity, and the static
		// forwardBlogId still takes the status id.
		ForwardPage.InitialBeforeForward(app, 10001, -1, "好天气", "", "张三");
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ForwardPage.class.getName(), open.getComponent().getClassName());
		assertEquals(10001L, ForwardPage.forwardBlogId);
	}

	@Test
	public void commentAndReplyToComment() throws Exception {
		MainPage main = signIn();
		BlogDetailPage detail = open(main, 10002);
		detail.findViewById(R.id.Reply).performClick();
		ReplyPage reply = Host.next(detail);
		type(reply, "红叶真美");
		reply.findViewById(R.id.Reply).performClick();
		// Commenting on 10002 brings its drawer to three comments; tapping the third opens
		// ReplyPage prefilled with "@", that commenter's name and a colon.
		assertTrue(Host.runUntil(() -> toast(R.string.comment_success), 10000));

		((android.widget.SlidingDrawer) detail.findViewById(R.id.SlidingComment)).open();
		android.widget.ListView list = detail.findViewById(R.id.Comments);
		assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10000));
		list.performItemClick(null, 2, 0);
		reply = Host.next(detail);
		assertTrue(text(reply).endsWith("@李四:"));
		type(reply, text(reply) + "一起去");
		((CheckBox) reply.findViewById(R.id.CreateTwitter)).setChecked(true);
		reply.findViewById(R.id.Reply).performClick();
		// The reply and the repost each toast, and toast only sees the latest one, so either
		// string is accepted.
		assertTrue(Host.runUntil(() -> toast(R.string.reply_success) || toast(R.string.forward_success), 10000));
		// Also reposted, quoting the comment replied to.
		assertTrue(Host.runUntil(() -> statusId(main, "text = ? and retweet_id = 10002",
				"回复@李四:一起去 //@李四:好羡慕！") != 0, 10000));
		Button count = detail.findViewById(R.id.Reply);
		detail.onOptionsItemSelected(new RoboMenuItem(BlogDetailPage.MENU_REFRESH_DATA));
		// Two seeded comments, the new comment and the reply give a count of 4 after refreshing.
		assertTrue(Host.runUntil(() -> count.getText().toString().endsWith(":4"), 10000));
	}

	@Test
	public void directMessageSendsAndUnknownReceiverFails() throws Exception {
		MainPage main = signIn();
		SendMsgPage.initialBeforeSendMsg(main, "李四");
		SendMsgPage send = Host.next(main);
		type(send, "好的，明天见");
		send.findViewById(R.id.Send).performClick();
		// A known receiver gets send_message_success; an unknown one gets send_message_fail, and
		// the typed text is left on the clipboard.
		assertTrue(Host.runUntil(() -> toast(R.string.send_message_success), 10000));

		SendMsgPage.initialBeforeSendMsg(main, "没有这个人");
		send = Host.next(main);
		type(send, "你是谁");
		send.findViewById(R.id.Send).performClick();
		assertTrue(Host.runUntil(() -> toast(R.string.send_message_fail), 10000));
		ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("你是谁", cm.getText().toString());
	}

	@Test
	public void directMessageScreenRecreatedInANewProcessOpensAndKeepsTheMessage() throws Exception {
		// a new process has not run initialBeforeSendMsg, so no receiver is preset
		SendMsgPage.userNameDefault = null;
		// Creating with a saved-state bundle after clearing the static receiver shows an empty
		// receiver field. Sending then shows non_login and keeps the message text on the screen.
		SendMsgPage send = Robolectric.buildActivity(SendMsgPage.class).create(new android.os.Bundle()).start().resume().get();
		assertEquals("", ((EditText) send.findViewById(R.id.Receiver)).getText().toString());
		// nor has it loaded the account: sending keeps the message on the screen
		((EditText) send.findViewById(R.id.Receiver)).setText("李四");
		type(send, "好的，明天见");
		send.findViewById(R.id.Send).performClick();
		assertTrue(toast(R.string.non_login));
		assertEquals("好的，明天见", text(send));
	}

	@Test
	public void emotionDialogInsertsCodeThatRendersAsEmotion() throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "好");
		CrTwitterPage compose = Robolectric.buildActivity(CrTwitterPage.class, share).setup().get();
		compose.findViewById(R.id.InsertEmo).performClick();
		Dialog emo = ShadowDialog.getLatestDialog();
		GridView grid = emo.findViewById(R.id.EmotionGrid);
		// The grid's first item is the code that a tap inserts. The code is bracketed, and
		// BlogTextSpan must return it as a token of its own within the compose text.
		String code = (String) grid.getAdapter().getItem(0);
		grid.performItemClick(null, 0, 0);
		assertTrue(text(compose).contains(code));
		assertTrue(code.startsWith("[") && code.endsWith("]"));
		BlogTextSpan span = new BlogTextSpan(text(compose));
		java.util.List<String> tokens = new java.util.ArrayList<>();
		for (int i = 0; i < span.getCount(); i++)
			tokens.add(span.getToken(i));
		assertTrue(tokens.contains(code));
	}
}
