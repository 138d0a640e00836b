/*
 * Covers MainPage's friends tab. It checks the grid of followings and followers shown three to a
 * row, the order in which a reloaded first page of followings is stored, and groups built from
 * friends that then narrow the timeline. The tests sign in with TimelineJobsTest.signIn, switch
 * tabs by clicking views, and poll grid until the asynchronously filled adapter shows the expected
 * names.
 */
package com.veldevan.MicroBlog;

import static com.veldevan.MicroBlog.StartupJobsTest.title;
import static com.veldevan.MicroBlog.TimelineJobsTest.row;
import static com.veldevan.MicroBlog.TimelineJobsTest.signIn;
import static com.veldevan.MicroBlog.TimelineJobsTest.timeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevan.MicroBlog.Database.UserDbConnector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The friends tab: followings, followers, and the groups that narrow the timeline. */
public class FriendsJobsTest extends Host {

	/** Names in the friends grid, row by row, three cells each. */
	static List<String> grid(MainPage main) {
		List<String> names = new ArrayList<>();
		ListView list = (ListView) main.findViewById(R.id.FriendGrid);
		// An empty list while the grid is not yet inflated or filled lets runUntil keep polling
		// instead of failing.
		if (list == null || list.getAdapter() == null)
			return names;
		// The last adapter entry is not counted as a row of friends: with three followers, the
		// test below expects a count of 2 and reads one row.
		int rows = list.getAdapter().getCount() - 1;
		for (int r = 0; r < rows; r++) {
			View line = row(list, r);
			for (int id : new int[] { R.id.View01, R.id.View02, R.id.View03 }) {
				View cell = line.findViewById(id);
				// Cells past the last friend of a row are hidden, so only visible cells add names;
				// two friends give one row with one hidden cell.
				if (cell.getVisibility() == View.VISIBLE)
					names.add(((TextView) cell.findViewById(R.id.PersonName)).getText().toString());
			}
		}
		return names;
	}

	@Test
	public void followingsAndFollowersShowThreeToARow() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		main.findViewById(R.id.Tab4).performClick();
		assertTrue(Host.runUntil(() -> grid(main).size() == 2, 10000));
		// Followings arrive in this order, and the second cell of the first row is clicked below.
		assertEquals(List.of("王五", "李四"), grid(main));
		ListView list = (ListView) main.findViewById(R.id.FriendGrid);
		row(list, 0).findViewById(R.id.View02).performClick();
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(UserPage.class.getName(), in.getComponent().getClassName());
		// The user page gets the clicked friend's id as an int extra.
		assertEquals(2, in.getIntExtra("com.veldevan.microblog.extra_user_data", 0));

		Message[] done = new Message[1];
		// Another account follows the signed-in user so that the followers list gains a third
		// name.
		TimelineJobsTest.other("zhaoliu", "zl654321").addFriend(main, 1, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				// The message is copied with Message.obtain, since the looper recycles the
				// original after handleMessage returns.
				done[0] = Message.obtain(m);
			}
		}, 11);
		assertTrue(Host.runUntil(() -> done[0] != null, 10000));
		main.findViewById(R.id.FriendTabBtn1).performClick();
		assertTrue(Host.runUntil(() -> grid(main).size() == 3, 10000));
		assertEquals(1, list.getAdapter().getCount() - 1);
		// The three followers fill one row; they are sorted because the test does not rely on the
		// order in which they arrive.
		assertEquals(List.of("李四", "王五", "赵六"), grid(main).stream().sorted().toList());

		main.findViewById(R.id.FriendTabBtn3).performClick();
		in = shadowOf(main).getNextStartedActivity();
		assertEquals(TopicPage.class.getName(), in.getComponent().getClassName());
		// The third button opens TopicPage with an empty name.
		assertEquals("", in.getStringExtra("extra_name"));
	}

	@Test
	public void reloadedFirstPageOfFollowingsIsListedWhole() {
		// 李四 was the first page; it is reloaded as 赵六, 王五
		UserDbConnector db = UserDbConnector.getUserConnector(RuntimeEnvironment.getApplication(), 1);
		// Three rows are stored for user 1's followings.
		db.insertFriend(0, 2, 1);
		db.insertFriend(0, 4, 1);
		db.insertFriend(0, 3, 2);
		// The first page must give 4 then 3, and no longer 2, the entry from the earlier load.
		assertEquals(List.of(4, 3), db.getFriendSelection(0, false, 0));
		db.close();
	}

	@Test
	public void groupWithPinyinPickedMemberNarrowsTheTimeline() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		main.findViewById(R.id.Tab4).performClick();
		assertTrue(Host.runUntil(() -> grid(main).size() == 2, 10000));
		main.findViewById(R.id.FriendTabBtn2).performClick();
		Host.run(100);
		// This title is shown while no group exists.
		assertEquals("还没有分组", title(main));

		UserJobsTest.newGroup(main.findViewById(R.id.CrChoseGroup), "新闻");
		Host.run(100);
		assertEquals("分组：新闻", title(main));
		// The add-member button appears only once a group is chosen.
		assertEquals(View.VISIBLE, main.findViewById(R.id.AddMember).getVisibility());

		main.findViewById(R.id.AddMember).performClick();
		// The picker dialog is built asynchronously, so the test waits until it shows its name
		// list.
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.NameList) != null
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
		Dialog pick = ShadowDialog.getLatestDialog();
		ListView names = (ListView) pick.findViewById(R.id.NameList);
		assertEquals(2, names.getAdapter().getCount());
		((EditText) pick.findViewById(R.id.SearchText)).setText("ww");
		assertEquals(1, names.getAdapter().getCount());
		assertEquals("王五", names.getAdapter().getItem(0));
		names.performItemClick(null, 0, 0);
		// Picking a name adds that friend to the group, and the grid now shows only the group's
		// members.
		assertEquals(List.of("王五"), grid(main));

		main.findViewById(R.id.Tab1).performClick();
		main.findViewById(R.id.ChooseGroup).performClick();
		TimelineJobsTest.choose("新闻");
		Host.run(100);
		assertEquals("分组：新闻", title(main));
		// Choosing the group on the timeline keeps only statuses of its members; ShowAll below
		// brings back the full timeline.
		assertEquals(List.of(10005L, 10001L), timeline(main));
		main.findViewById(R.id.ShowAll).performClick();
		assertEquals(List.of(10005L, 10003L, 10002L, 10001L), timeline(main));
	}

	@Test
	public void manageGroupRemovesMemberAndDeletesGroup() throws Exception {
		MainPage main = signIn("zhangsan@example.com", "zs123456");
		main.findViewById(R.id.Tab4).performClick();
		assertTrue(Host.runUntil(() -> grid(main).size() == 2, 10000));
		main.findViewById(R.id.Tab1).performClick();
		UserJobsTest.newGroup(main.findViewById(R.id.ChooseGroup), "同学");
		Host.run(200);
		// a new group from the timeline opens it on the friends tab for editing
		assertEquals(3, main.chosenTab);
		// Creating a group from the timeline's chooser switches to the friends tab (index 3) and
		// its group sub-tab (index 2).
		assertEquals(2, main.curDisplay.getCurTab());
		assertEquals("分组：同学", title(main));
		main.findViewById(R.id.AddMember).performClick();
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.NameList) != null
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.NameList)).performItemClick(null, 0, 0);
		assertEquals(1, grid(main).size());

		ListView list = (ListView) main.findViewById(R.id.FriendGrid);
		// A long click on a member asks whether to remove it, and the positive button confirms.
		row(list, 0).findViewById(R.id.View01).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(100);
		assertEquals(List.of(), grid(main));

		// Deleting the last group returns to the title for no groups, and the group chooser lists
		// no items.
		main.findViewById(R.id.DelGroup).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(100);
		assertEquals("还没有分组", title(main));
		main.findViewById(R.id.CrChoseGroup).performClick();
		assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}
}
