/*
 * Exercises TopicPage with the test account connected before each test. The tests cover the hot
 * topic list and a tap that searches a topic, and adding and removing followed topics, including
 * refusals of duplicate and empty names. They also cover a topic search started from an extra or
 * from the search box, and a user search by name. open builds the page from an intent with an
 * optional extra and gives it a short run to load, and addTopic drives the add dialog. Rows are
 * read back through UserJobsTest.shown.
 */
package com.veldevan.MicroBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Topics and search: hot and own topics, topic search, user search. */
public class TopicJobsTest extends Host {

	@Before
	public void setUp() throws Exception {
		AccountJobsTest.connect("zhangsan@example.com", "zs123456");
	}

	static TopicPage open(String extra, String value) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), TopicPage.class);
		if (extra != null)
			in.putExtra(extra, value);
		// setup runs the activity's lifecycle up to resumed, and the 300 ms run lets its first
		// loads proceed before the test looks at it.
		TopicPage page = Robolectric.buildActivity(TopicPage.class, in).setup().get();
		Host.run(300);
		return page;
	}

	static void addTopic(TopicPage page, String topic) {
		page.findViewById(R.id.AddFollowTopic).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's first EditText takes the topic. The positive button submits it, and a short
		// run lets the result show.
		UserJobsTest.firstEditText(d.getWindow().getDecorView()).setText(topic);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(50);
	}

	@Test
	public void hotTopicsRefreshAndATapSearchesTheTopic() {
		TopicPage page = open(null, null);
		page.findViewById(R.id.Refresh).performClick();
		ListView list = page.findViewById(R.id.TopicList);
		// A refresh of the hot topics lists two topics in this order, each wrapped in # marks.
		assertTrue(Host.runUntil(() -> UserJobsTest.shown(list, "topic_name").equals(Arrays.asList("#天气#", "#爬山#")), 20000));

		// Tapping the first row searches that topic: the title shows it and the post list holds
		// the one match.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.run(100);
		assertEquals("#天气#", UserJobsTest.text(page, R.id.Topic));
		ListView found = page.findViewById(R.id.BlogBody);
		assertTrue(Host.runUntil(() -> UserJobsTest.shown(found, "id").equals(Arrays.asList(10001L)), 20000));
	}

	@Test
	public void myTopicsAddRefuseDuplicateAndEmptyAndDelete() {
		TopicPage page = open(null, null);
		page.findViewById(R.id.TopicListTabBtn1).performClick();
		ListView list = page.findViewById(R.id.TopicList);
		addTopic(page, "爬山");
		// The added topic shows wrapped in # marks. Adding it again and adding an empty name are
		// each refused with a toast.
		assertEquals(Arrays.asList("#爬山#"), UserJobsTest.shown(list, "topic_name"));
		addTopic(page, "爬山");
		assertEquals("已经关注了这个话题", ShadowToast.getTextOfLatestToast());
		addTopic(page, "");
		assertEquals("话题不能为空", ShadowToast.getTextOfLatestToast());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		list.performLongClick();
		// The item listener is called directly on row 0. The confirm dialog's positive button then
		// removes the topic from both the shown list and the account's stored topics.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
		assertEquals(Collections.emptyList(), UserJobsTest.shown(page.findViewById(R.id.TopicList), "topic_name"));
		assertEquals(Collections.emptyList(), DataHolder.account.getMyTopicList(page));
	}

	@Test
	public void topicSearchShowsMatchesAndAddsTheTopicToMine() {
		TopicPage page = open(TopicPage.TopicExtra, "天气");
		ListView found = page.findViewById(R.id.BlogBody);
		assertTrue(Host.runUntil(() -> UserJobsTest.shown(found, "id").contains(10001L), 20000));
		View add = page.findViewById(R.id.AddToMyList);
		// Adding the searched topic shows a toast, hides the add button and makes the account
		// report interest in it.
		add.performClick();
		assertEquals("话题已添加", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, add.getVisibility());
		assertTrue(DataHolder.account.isInterestedIn("天气", page));

		// a new query typed into the search box
		page.findViewById(R.id.SearchSwitch).performClick();
		((android.widget.EditText) page.findViewById(R.id.SearchText)).setText("香山");
		// The new query replaces the results with its two matches, and the add button is shown
		// again for the new topic.
		page.findViewById(R.id.Search).performClick();
		ListView again = page.findViewById(R.id.BlogBody);
		assertTrue(Host.runUntil(() -> UserJobsTest.shown(again, "id").equals(Arrays.asList(10003L, 10002L)), 20000));
		assertEquals(View.VISIBLE, page.findViewById(R.id.AddToMyList).getVisibility());
	}

	@Test
	public void userSearchShowsMatchesMostFollowedFirst() {
		// my new name shares a character with 赵六, who has no followers
		DataHolder.account.updateUserProfile(RuntimeEnvironment.getApplication(), "张三六", null, null, null, null, null, 0);
		// The search waits until the profile holds the new name, so the own account can match the
		// query.
		assertTrue(Host.runUntil(() -> "张三六".equals(DataHolder.account.getMyProfile().getScreenName()), 20000));
		TopicPage page = open(TopicPage.NameExtra, "六");
		assertEquals("搜索用户：六", UserJobsTest.text(page, R.id.Topic));
		ListView grid = page.findViewById(R.id.FriendGrid);
		// Both matches show, with the own account (id 1) first and the user with no followers (id
		// 4) after it.
		assertTrue(Host.runUntil(() -> UserJobsTest.shown(grid, "_id").size() == 2, 20000));
		assertEquals(Arrays.asList(1, 4), UserJobsTest.shown(grid, "_id"));
	}
}
