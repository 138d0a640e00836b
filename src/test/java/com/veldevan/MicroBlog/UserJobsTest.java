/*
 * Exercises UserPage, opened by screen name or by user id, with the account connected before each
 * test. The tests cover the info tab with its follow, unfollow, group, mention and message
 * actions, the posts, followings and followers tabs, unknown names, and a follow that fails while
 * the server is down. They also cover MyProfilePage's profile and head-image updates. openUser
 * builds the page from an intent, and shown flattens list and grid adapters into the values under
 * one key; TopicJobsTest reuses shown. newGroup and firstEditText drive dialogs by walking their
 * view trees.
 */
package com.veldevan.MicroBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.service.TwitterService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Users: a user's page and its tabs, follow/unfollow/@/DM/group from it, one's own profile. */
public class UserJobsTest extends Host {

	@Before
	public void setUp() throws Exception {
		AccountJobsTest.connect("zhangsan@example.com", "zs123456");
	}

	static UserPage openUser(String extra, Object value) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UserPage.class);
		// The runtime type picks the putExtra overload, so an id arrives as an int extra and a
		// name as a string; any other type fails the String cast.
		if (value instanceof Integer)
			in.putExtra(extra, (Integer) value);
		else
			in.putExtra(extra, (String) value);
		// setup drives the activity to resumed, then a short run lets its first loads start.
		UserPage page = Robolectric.buildActivity(UserPage.class, in).setup().get();
		Host.run(100);
		return page;
	}

	static String text(Activity page, int id) {
		TextView v = page.findViewById(id);
		// Returns null when the page has no TextView with that id, so polls can call it before the
		// view exists.
		return v == null ? null : v.getText().toString();
	}

	/** The values under key of the rows (or of the cells of grid rows) the list shows. */
	static List<Object> shown(ListView list, String key) {
		List<Object> out = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object row = a.getItem(i);
			if (!(row instanceof Map))
				continue;
			Object cells = ((Map<?, ?>) row).get("user_line");
			// A grid row keeps its cells as a Map array under "user_line", and null cells are
			// skipped. A row with users 1 and 3 and an empty third cell therefore gives [1, 3].
			if (cells instanceof Map[]) {
				for (Map<?, ?> c : (Map<?, ?>[]) cells)
					if (c != null)
						out.add(c.get(key));
			} else
				out.add(((Map<?, ?>) row).get(key));
		}
		return out;
	}

	/** Taps the view, picks "new group" in the group dialog it opens, and names the group. */
	static void newGroup(android.view.View opener, String name) {
		// The first dialog's positive button opens a naming dialog. The short run lets that dialog
		// appear, so getLatestAlertDialog returns it rather than the first.
		opener.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(50);
		AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
		firstEditText(named.getWindow().getDecorView()).setText(name);
		named.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static EditText firstEditText(android.view.View v) {
		// Searches depth-first in child order, returning the first EditText found, or null when
		// the tree has none.
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = firstEditText(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	@Test
	public void viewUserByNameShowsInfoStatusesFollowingsAndFollowers() throws Exception {
		UserPage page = openUser(UserPage.EXTRA_USER_SCREENNAME, "李四");
		// The info tab fills in from the server by name, and the city and introduction come with
		// it.
		assertTrue(Host.runUntil(() -> "李四".equals(text(page, R.id.NickName)), 20000));
		assertEquals("上海 浦东", text(page, R.id.City));
		assertEquals("咖啡爱好者", text(page, R.id.Introduce));

		page.findViewById(R.id.Tab2).performClick();
		ListView blogs = page.findViewById(R.id.BlogBody);
		assertTrue(Host.runUntil(() -> shown(blogs, "id").contains(10003L), 20000));

		page.findViewById(R.id.Tab3).performClick();
		ListView friends = page.findViewById(R.id.FriendGrid);
		// The followings grid holds only user 1. The followers are compared as a set, so their
		// order does not matter.
		assertTrue(Host.runUntil(() -> shown(friends, "_id").equals(Arrays.asList(1)), 20000));
		page.findViewById(R.id.Tab4).performClick();
		ListView fans = page.findViewById(R.id.FriendGrid);
		assertTrue(Host.runUntil(() -> new HashSet<>(shown(fans, "_id")).equals(new HashSet<>(Arrays.asList(1, 3))), 20000));

		// a name for another user arriving while the info tab shows: that user's info is shown
		page.findViewById(R.id.Tab1).performClick();
		// onNewIntent is called on the live page to deliver a second name without opening a new
		// activity.
		page.onNewIntent(new Intent(page, UserPage.class).putExtra(UserPage.EXTRA_USER_SCREENNAME, "赵六"));
		assertTrue(Host.runUntil(() -> "赵六".equals(text(page, R.id.NickName)), 20000));

		// by id: a user the app already holds, and oneself, who gets one's own profile page
		UserPage byId = openUser(UserPage.EXTRA_USER_ID, 2);
		assertEquals("李四", text(byId, R.id.NickName));
		UserPage self = openUser(UserPage.EXTRA_USER_ID, 1);
		// Asking for one's own id finishes UserPage at once and starts MyProfilePage instead.
		assertTrue(self.isFinishing());
		assertEquals(MyProfilePage.class.getName(),
				shadowOf(self).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unknownScreenNameToastsAndCloses() {
		UserPage page = openUser(UserPage.EXTRA_USER_SCREENNAME, "无此人");
		// An unknown name closes the page and shows a toast naming the name that failed.
		assertTrue(Host.runUntil(page::isFinishing, 20000));
		assertEquals("无法获取无此人的资料", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void followGroupUnfollowAtAndMessageFromUserInfo() throws Exception {
		UserPage page = openUser(UserPage.EXTRA_USER_SCREENNAME, "赵六");
		Button follow = page.findViewById(R.id.Follow);
		// The test waits until the follow button is enabled. For a user not yet followed, the
		// button offers to follow and the relation label says the user is not followed.
		assertTrue(Host.runUntil(() -> follow.isEnabled() && "关注".equals(follow.getText().toString()), 20000));
		assertEquals("未关注", text(page, R.id.FriendShip));

		// A successful follow flips the button to unfollow and shows a success toast.
		follow.performClick();
		assertTrue(Host.runUntil(() -> "取消关注".equals(follow.getText().toString()), 20000));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

		// put the followed user into a new group
		newGroup(page.findViewById(R.id.SetGroup), "同学");
		Host.run(50);
		assertEquals("已添加到分组", ShadowToast.getTextOfLatestToast());
		// The new group is read back by name from user 1's local database. Its only member is the
		// followed user, id 4.
		UserDbConnector db = UserDbConnector.getUserConnector(page, 1);
		long gid = db.getAllGroups().get("同学");
		assertEquals(Arrays.asList(4), db.getGroupMemberSelection(gid));
		db.close();

		// A second click unfollows, and the button offers to follow again.
		follow.performClick();
		assertTrue(Host.runUntil(() -> "关注".equals(follow.getText().toString()), 20000));
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());

		// Mention opens the compose page with "@name:" in the "default" extra. Message opens the
		// send page with the receiver filled in.
		page.findViewById(R.id.AtUser).performClick();
		Intent at = shadowOf(page).getNextStartedActivity();
		assertEquals(CrTwitterPage.class.getName(), at.getComponent().getClassName());
		assertEquals("@赵六:", at.getStringExtra("default"));
		page.findViewById(R.id.SendMsg).performClick();
		SendMsgPage send = Host.next(page);
		assertEquals("赵六", text(send, R.id.Receiver));
	}

	@Test
	public void failedFollowGivesTheButtonBackForARetry() throws Exception {
		UserPage page = openUser(UserPage.EXTRA_USER_SCREENNAME, "赵六");
		Button follow = page.findViewById(R.id.Follow);
		assertTrue(Host.runUntil(() -> follow.isEnabled() && "关注".equals(follow.getText().toString()), 20000));

		// Stopping the server makes the follow request fail. After the failure toast, a short run
		// lets the page re-enable the button with its original label.
		Host.stopServer();
		follow.performClick();
		assertTrue(Host.runUntil(() -> "关注失败".equals(ShadowToast.getTextOfLatestToast()), 20000));
		Host.run(100);
		assertTrue(follow.isEnabled());
		assertEquals("关注", follow.getText().toString());
	}

	@Test
	public void ownProfileSubmitsChangesAndRefuseATakenName() throws Exception {
		// The page is built with no intent extras, and the form starts from the account's profile.
		MyProfilePage me = Robolectric.buildActivity(MyProfilePage.class).setup().get();
		assertEquals("张三", text(me, R.id.ScreenName));
		((EditText) me.findViewById(R.id.ScreenName)).setText("张三丰");
		((Spinner) me.findViewById(R.id.Sex)).setSelection(1);
		((EditText) me.findViewById(R.id.Discription)).setText("太极");
		// Spinner index 1 is stored as gender "f". After the success toast, the account's profile
		// holds the new name, gender and description.
		me.findViewById(R.id.Submit).performClick();
		assertTrue(Host.runUntil(() -> "资料已更新".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals("张三丰", DataHolder.account.getMyProfile().getScreenName());
		assertEquals("f", DataHolder.account.getMyProfile().getGender());
		assertEquals("太极", text(me, R.id.Discription));

		((EditText) me.findViewById(R.id.ScreenName)).setText("李四");
		// The second submit reuses user 2's name. The update fails, the account keeps the earlier
		// name, and Submit is enabled again.
		me.findViewById(R.id.Submit).performClick();
		assertTrue(Host.runUntil(() -> "资料更新失败".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals("张三丰", DataHolder.account.getMyProfile().getScreenName());
		assertTrue(me.findViewById(R.id.Submit).isEnabled());
	}

	@Test
	public void ownProfileUploadsAPickedHeadImage() throws Exception {
		MyProfilePage me = Robolectric.buildActivity(MyProfilePage.class).setup().get();
		String before = DataHolder.account.getMyProfile().getProfileImageUrl();
		me.findViewById(R.id.EditImage).performClick();
		// Item 1 of the image dialog starts a GET_CONTENT pick that expects a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// a gallery that hands back no intent at all
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK, null);
		// Submit stays disabled, so the null result was ignored.
		assertFalse(me.findViewById(R.id.SubmitImage).isEnabled());
		// a gallery that hands back only the picture's Uri
		File file = new File(TwitterService.APP_FOLDER + "head.png");
		file.getParentFile().mkdirs();
		Bitmap head = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
		head.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			head.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The decodable picture enables the submit, and the upload changes the profile image URL.
		assertTrue(me.findViewById(R.id.SubmitImage).isEnabled());
		me.findViewById(R.id.SubmitImage).performClick();
		assertTrue(Host.runUntil(() -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertNotEquals(before, DataHolder.account.getMyProfile().getProfileImageUrl());
		before = DataHolder.account.getMyProfile().getProfileImageUrl();
		// Toasts are cleared so the next wait matches only the second upload's toast, and before
		// now holds the URL from the first upload.
		ShadowToast.reset();
		// the gallery hands back the cropped picture
		Bitmap crop = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
		crop.eraseColor(0xff3366cc);
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", crop));
		// The bitmap is read from the "data" extra, enables the submit, and its upload changes the
		// URL again.
		assertTrue(me.findViewById(R.id.SubmitImage).isEnabled());
		me.findViewById(R.id.SubmitImage).performClick();
		assertTrue(Host.runUntil(() -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertNotEquals(before, DataHolder.account.getMyProfile().getProfileImageUrl());
	}
}
