/*
 * Exercises MainPage's comment and direct-message tabs against the seeded server. On the comment
 * side it opens, replies to and deletes comments; on the message side it expands threads, copies a
 * message, starts replies and deletes a message or a whole conversation. Sign-in, reading the ids
 * shown in a list, building rows, long-clicking and picking a dialog item all come from
 * TimelineJobsTest. WidgetJobsTest adds messages to the seed before signing in. started pops
 * MainPage's next started intent, so each check consumes one intent in order.
 */
package com.veldevan.MicroBlog;

import static com.veldevan.MicroBlog.TimelineJobsTest.choose;
import static com.veldevan.MicroBlog.TimelineJobsTest.row;
import static com.veldevan.MicroBlog.TimelineJobsTest.shown;
import static com.veldevan.MicroBlog.TimelineJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The comments and direct-message tabs of the home screen. */
public class CommentMessageJobsTest extends Host {

	static String started(MainPage main) {
		// A null intent here throws, which fails the case when MainPage started nothing.
		Intent in = shadowOf(main).getNextStartedActivity();
		return in.getComponent().getClassName();
	}

	@Test
	public void commentsToAndByMeReplyAndDelete() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		main.findViewById(R.id.Tab2).performClick();
		// Tab2 loads in the background; the wait ends on any row, and the list must then hold only
		// comment 501.
		assertTrue(Host.runUntil(() -> shown(main, R.id.CommentList).size() > 0, 10000));
		assertEquals(List.of(501L), shown(main, R.id.CommentList));
		ListView list = (ListView) main.findViewById(R.id.CommentList);
		View row = row(list, 0);
		// Tapping the comment opens ReplyPage, which takes status 10002 and comment 501 through
		// its static fields. The row's status frame opens BlogDetailPage for 10002 with a long
		// extra, and its picture opens UserPage for user 2 with an int extra.
		list.performItemClick(row, 0, 0);
		assertEquals(ReplyPage.class.getName(), started(main));
		assertEquals(10002L, ReplyPage.replyBlogId);
		assertEquals(501L, ReplyPage.comment_id);
		row.findViewById(R.id.StatusFrame).performClick();
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(BlogDetailPage.class.getName(), in.getComponent().getClassName());
		assertEquals(10002L, in.getLongExtra("com.veldevan.microblog.extra_status_data", 0));
		row.findViewById(R.id.Picture).performClick();
		in = shadowOf(main).getNextStartedActivity();
		assertEquals(UserPage.class.getName(), in.getComponent().getClassName());
		assertEquals(2, in.getIntExtra("com.veldevan.microblog.extra_user_data", 0));

		// CommentTabBtn1 switches to the other comment list, which holds only 502. Its first
		// long-click option, once confirmed, deletes the comment and shows del_comment_success.
		main.findViewById(R.id.CommentTabBtn1).performClick();
		assertTrue(Host.runUntil(() -> shown(main, R.id.CommentList).equals(List.of(502L)), 10000));
		String[] opts = main.getResources().getStringArray(R.array.cmt_long_click_text);
		TimelineJobsTest.longClick(list, 0);
		choose(opts[0]);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> shown(main, R.id.CommentList).isEmpty(), 10000));
		assertEquals(main.getString(R.string.del_comment_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagesExpandReplyCopyAndDeleteConversation() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		main.findViewById(R.id.Tab3).performClick();
		assertTrue(Host.runUntil(() -> shown(main, R.id.MessageList).size() > 0, 10000));
		assertEquals(1, shown(main, R.id.MessageList).size());
		ListView list = (ListView) main.findViewById(R.id.MessageList);
		// Expands the only thread. The tab is left and shown again, and the ListView is looked up
		// afresh before checking that the thread's DetailViewFrame still holds its one message
		// view.
		list.performItemClick(row(list, 0), 0, 0);
		// the thread stays open when the tab is shown again
		main.findViewById(R.id.Tab1).performClick();
		main.findViewById(R.id.Tab3).performClick();
		list = (ListView) main.findViewById(R.id.MessageList);
		ViewGroup detail = (ViewGroup) row(list, 0).findViewById(R.id.DetailViewFrame);
		assertEquals(1, detail.getChildCount());
		// Long-clicking that message and choosing the copy option puts the message text on the
		// clipboard.
		detail.getChildAt(0).performLongClick();
		choose("复制文本");
		ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("明天中午一起吃饭吗？", cm.getText().toString());

		// Both the row's Reply button and the WriteMessage button start SendMsgPage.
		row(list, 0).findViewById(R.id.Reply).performClick();
		assertEquals(SendMsgPage.class.getName(), started(main));
		main.findViewById(R.id.WriteMessage).performClick();
		assertEquals(SendMsgPage.class.getName(), started(main));

		// A long click on the thread row offers deleting the whole conversation. After
		// confirmation the list empties and del_message_success is toasted.
		TimelineJobsTest.longClick(list, 0);
		choose("删除会话");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> shown(main, R.id.MessageList).isEmpty(), 10000));
		assertEquals(main.getString(R.string.del_message_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagesListEveryConversationAlsoAfterItsNewestIsDeleted() throws Exception {
		// 802 李四 → 王五, 803 and 804 赵六 → 王五, 805 王五 → 李四 (the seed has 801)
		WidgetJobsTest.seedWith("messages", "{\"from\": 2, \"to\": 3, \"text\": \"在吗\"}",
				"{\"from\": 4, \"to\": 3, \"text\": \"周末爬山\"}", "{\"from\": 4, \"to\": 3, \"text\": \"去不去\"}",
				"{\"from\": 3, \"to\": 2, \"text\": \"在\"}");
		// With the four added messages plus seed message 801, the third user sees one row per
		// conversation, keyed by its newest message. 805 stands for the thread with user 2 and 804
		// for the one with user 4, newest first.
		MainPage main = signIn("wangwu", "ww888888");
		main.findViewById(R.id.Tab3).performClick();
		assertTrue(Host.runUntil(() -> shown(main, R.id.MessageList).size() > 0, 10000));
		assertEquals(List.of(805L, 804L), shown(main, R.id.MessageList));
		ListView list = (ListView) main.findViewById(R.id.MessageList);
		list.performItemClick(row(list, 0), 0, 0);
		ViewGroup detail = (ViewGroup) row(list, 0).findViewById(R.id.DetailViewFrame);
		// The opened thread holds 805 and 802, with 805 as the first view. Deleting it leaves 802
		// as that conversation's newest, so the list becomes 804, 802 and the conversation is
		// still listed.
		assertEquals(2, detail.getChildCount());
		detail.getChildAt(0).performLongClick();
		choose("删除私信");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> shown(main, R.id.MessageList).equals(List.of(804L, 802L)), 10000));
	}
}
