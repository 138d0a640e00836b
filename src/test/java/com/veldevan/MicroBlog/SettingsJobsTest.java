/*
 * Drives the settings screens under Robolectric and checks what they leave behind in shared
 * preferences, scheduled alarms, toasts and files. Each test opens a page directly, clicks its
 * views or dialog items, and then reads the outcome back through MyPreference, the shadow
 * AlarmManager or the decoded bounds of saved pictures. Helpers write a PNG where a camera would,
 * pick an item in the newest dialog, and reopen the update preferences with one change applied so
 * that leaving the page runs its rescheduling. Two tests share the picked file path, so it is
 * removed after every test.
 */
package com.veldevan.MicroBlog;

import static com.veldevan.MicroBlog.ServiceJobsTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevan.MicroBlog.service.TwitterService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Settings: the hub, update/notification preferences, themes and colours, custom background, file picker. */
public class SettingsJobsTest extends Host {
	/**
	 * The folder the file picker's GetPhoto button moves to, as the picker test expects
	 * "/sdcard/DCIM/Camera/".
	 */
	static final File CAMERA = new File("/sdcard/DCIM/Camera");
	File picked = new File(CAMERA, "t4_pick.png");

	@After
	public void tearDown() {
		// Without this, a picture left by one test would show up in the next test's file listing;
		// deleting a file that does not exist only returns false.
		picked.delete();
	}

	/** Writes a w×h PNG file as a camera or another app would leave it. */
	static void writePng(File f, int w, int h) throws Exception {
		// FileOutputStream cannot create missing folders, so the camera folder must exist before
		// the write.
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The colour is arbitrary: later checks look only at the picture's width and height.
		b.eraseColor(Color.rgb(30, 120, 200));
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void chooseItem(int which) {
		// Clicks the row at index which in the dialog shown last; the short run of the main looper
		// lets the click's handlers save and apply the choice before the caller asserts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		Host.run(50);
	}

	@Test
	public void settingsHubOpensItsPagesAndSetsDisplayQuality() throws Exception {
		ConfigPage config = Robolectric.buildActivity(ConfigPage.class).setup().get();
		int[] views = { R.id.ConfigDis, R.id.ConfigNotiUpdate, R.id.OtherOpts };
		String[] keys = { "DisplaySlider", "UpdateTimeInterval", "ImageSaveFolder" };
		// Each of the three hub entries must open PreferencesPage, and finding that entry's key
		// proves the page built the right section.
		for (int i = 0; i < views.length; i++) {
			config.findViewById(views[i]).performClick();
			PreferencesPage prefs = Host.next(config);
			assertNotNull(prefs.findPreference(keys[i]));
		}
		// The theme entry goes to another activity; only the started intent is checked, the page
		// is not launched.
		config.findViewById(R.id.ConfigTheme).performClick();
		assertEquals(ThemeSelectPage.class.getName(),
				shadowOf(config).getNextStartedActivity().getComponent().getClassName());

		// The defaults passed to getBoolean are the opposite of the expected value, so each
		// assertion holds only if the click actually stored the setting.
		config.findViewById(R.id.UseLowDis).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("WifiListThumbnail", true));
		config.findViewById(R.id.UseHighDis).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("WifiListThumbnail", false));
	}

	@Test
	public void clearCacheDeletesOnlyPicturesUnusedForAWeek() throws Exception {
		File dir = new File(TwitterService.APP_FOLDER + "pic");
		dir.mkdirs();
		File old = new File(dir, "old.png"), recent = new File(dir, "recent.png");
		old.createNewFile();
		recent.createNewFile();
		// 8 days back is 8*24*3600*1000L = 691,200,000 ms, past the one-week limit; the other file
		// at 6 days stays inside it. The long factor comes last, but the int product 691,200 of
		// the first three still fits.
		old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		recent.setLastModified(System.currentTimeMillis() - 6 * 24 * 3600 * 1000L);

		ConfigPage config = Robolectric.buildActivity(ConfigPage.class).setup().get();
		config.findViewById(R.id.ClearCache).performClick();
		// Waits up to 20 s for the toast that reports a single deleted picture; only the 8-day-old
		// file may go.
		assertTrue(Host.runUntil(() -> "清理完成，共删除1张图片".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	/** The fetch alarm the preferences page set for the account just now, if any. */
	static boolean fetchRearmed(String login) {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent in = shadowOf(a.operation).getSavedIntent();
			// A match needs the fetch action, the account as category, an ELAPSED_REALTIME alarm
			// and a trigger exactly 60 s after the current clock. The last condition holds only if
			// the alarm was set without the clock moving since then.
			if ("com.veldevan.microblog.fetch".equals(in.getAction()) && in.hasCategory(login)
					&& a.getType() == AlarmManager.ELAPSED_REALTIME
					&& a.getTriggerAtMs() == SystemClock.elapsedRealtime() + 60000)
				return true;
		}
		return false;
	}

	/** Opens the update preferences, lets change alter them, and leaves the page. */
	static void leaveUpdatePrefs(java.util.function.Consumer<PreferencesPage> change) {
		// Moves the paused clock 5 s forward first, so an alarm left from an earlier round now
		// triggers 5 s too early to match fetchRearmed. Only an alarm set again in this round
		// counts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ActivityController<PreferencesPage> c = Robolectric.buildActivity(PreferencesPage.class,
				new Intent(PreferencesPage.ACTION_CONFIG_NOTI)).setup();
		// The change is made while the page is shown, and finish followed by pause and stop runs
		// the page's leaving logic that may reschedule.
		change.accept(c.get());
		c.get().finish();
		c.pause().stop();
	}

	@Test
	public void leavingUpdatePrefsRearmsTheFetchOnlyForANewIntervalOrNightModeOff() throws Exception {
		// A connected account gives the rescheduled fetch a login to carry as its category.
		AccountJobsTest.connect("zhangsan@example.com", "zs123456");
		String login = "zhangsan@example.com";

		leaveUpdatePrefs(p -> ((ListPreference) p.findPreference("UpdateTimeInterval")).setValue("1800"));
		// The list value is in seconds: "1800" gives 1800 × 1000 = 1,800,000 ms.
		assertEquals(1800000L, MyPreference.getUpdateInterval(app()));
		assertTrue(fetchRearmed(login));
		assertEquals("已按新设置安排自动更新", ShadowToast.getTextOfLatestToast());

		leaveUpdatePrefs(p -> ((CheckBoxPreference) p.findPreference("NightMode")).setChecked(false));
		assertTrue(fetchRearmed(login));

		// Turning night mode on must not reschedule anything, and the toast then only confirms the
		// save.
		leaveUpdatePrefs(p -> ((CheckBoxPreference) p.findPreference("NightMode")).setChecked(true));
		assertFalse(fetchRearmed(login));
		assertEquals("设置已保存", ShadowToast.getTextOfLatestToast());

		// no automatic update: nothing is scheduled
		leaveUpdatePrefs(p -> ((CheckBoxPreference) p.findPreference("AutoUpdate")).setChecked(false));
		// Turning automatic update off must likewise leave no matching alarm.
		assertFalse(fetchRearmed(login));
	}

	@Test
	public void themesOfferDownloadAndColoursAlphaAndTextSizeApply() throws Exception {
		// The rows are in this order: the custom background, the theme in use, and a skin package
		// that is not installed.
		ThemeSelectPage page = Robolectric.buildActivity(ThemeSelectPage.class).setup().get();
		ListView themes = page.findViewById(R.id.ThemeList);
		Button custom = themes.getChildAt(0).findViewById(R.id.Action);
		Button own = themes.getChildAt(1).findViewById(R.id.Action);
		Button skin = themes.getChildAt(2).findViewById(R.id.Action);
		// The custom row stays disabled until a custom background has been saved.
		assertFalse(custom.isEnabled());
		assertEquals("请先设置自定义背景", custom.getText().toString());
		assertEquals("当前主题", own.getText().toString());
		assertEquals("下载", skin.getText().toString());
		// Clicking the skin row only starts a view intent with a search URI for the skin package;
		// getNextStartedActivity also consumes that intent.
		skin.performClick();
		assertEquals("market://search?q=pname:com.veldevan.MicroBlog.Skin.Blue",
				shadowOf(page).getNextStartedActivity().getDataString());

		page.findViewById(R.id.Composer).performClick();
		// Item 2 of the colour dialog is red. It is stored and also applied at once to the preview
		// text.
		chooseItem(2);
		assertEquals(Color.RED, MyPreference.getNameColor(app()));
		assertEquals(Color.RED, ((TextView) page.findViewById(R.id.Composer)).getCurrentTextColor());

		// white text on an opaque slot turns black
		page.findViewById(R.id.PostDate).performClick();
		chooseItem(1);
		page.findViewById(R.id.Content).performClick();
		chooseItem(2);
		// The choices on the date and content entries leave the 100 slot background, and the
		// content colour is black both in preferences and in the preview.
		assertEquals(R.drawable.blog_slot_bg_100, MyPreference.getSlotBackgroundResource(app()));
		assertEquals(Color.BLACK, MyPreference.getContentColor(app()));
		assertEquals(Color.BLACK, ((TextView) page.findViewById(R.id.Content)).getCurrentTextColor());

		// text size: steps stay within 0..10 and cancel restores it
		page.findViewById(R.id.TextSize).performClick();
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		Button small = sizes.findViewById(R.id.Small);
		// Size 0 is the lower bound, so the button that shrinks the text starts disabled.
		assertFalse(small.isEnabled());
		sizes.findViewById(R.id.Enlarge).performClick();
		// Each step is saved as soon as it is made, which is why cancelling has to restore the
		// stored size.
		assertEquals(1, MyPreference.getTextSize(app()));
		sizes.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.run(50);
		// After cancel, the size is back at the 0 it had before the dialog opened.
		assertEquals(0, MyPreference.getTextSize(app()));
	}

	@Test
	public void customBackgroundIsScaledSavedAndUsed() throws Exception {
		// the app as started (its service makes the app folder the pictures go to)
		Robolectric.buildActivity(MainPage.class).setup();
		// Waits up to 20 s, because the folder appears only once the started app has created it.
		assertTrue(Host.runUntil(() -> new File(TwitterService.APP_FOLDER).isDirectory(), 20000));
		ThemeSelectPage page = Robolectric.buildActivity(ThemeSelectPage.class).setup().get();
		page.findViewById(R.id.CustomizeBgBtn).performClick();
		// The picker intent is taken first. Delivering a result carrying the path in the "file"
		// extra then acts as if FileExplorerPage had returned.
		Intent pick = Host.nextPastLogin();
		assertEquals(FileExplorerPage.class.getName(), pick.getComponent().getClassName());
		// A 600×1000 portrait picture, written before the result is delivered so the page can read
		// it.
		writePng(picked, 600, 1000);
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file", picked.getPath()));
		Host.run(50);

		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is read: outWidth and outHeight are filled in without decoding pixels.
		// The same options object serves all three reads, since each read overwrites those fields.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(TwitterService.APP_FOLDER + "custom_bg_portrait.png", o);
		// 600×1000 is halved to 300×500 for portrait. Landscape swaps this to 500×300, and the
		// thumbnail is 48 wide.
		assertEquals(300, o.outWidth);
		assertEquals(500, o.outHeight);
		BitmapFactory.decodeFile(TwitterService.APP_FOLDER + "custom_bg_land.png", o);
		assertEquals(500, o.outWidth);
		assertEquals(300, o.outHeight);
		BitmapFactory.decodeFile(TwitterService.APP_FOLDER + "custom_bg_thumb.png", o);
		assertEquals(48, o.outWidth);

		ListView themes = page.findViewById(R.id.ThemeList);
		Button custom = themes.getChildAt(0).findViewById(R.id.Action);
		assertEquals("使用", custom.getText().toString());
		custom.performClick();
		// Using the custom background asks for confirmation. Accepting switches the theme package
		// and sets the 50 slot background and yellow names, and the two rows swap their labels.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(50);
		assertEquals(MyPreference.PACKAGE_FOR_CUSTOMIZEDBG, MyPreference.getThemeBackgroundResourcePackage(app()));
		assertEquals(R.drawable.blog_slot_bg_50, MyPreference.getSlotBackgroundResource(app()));
		assertEquals(Color.YELLOW, MyPreference.getNameColor(app()));
		assertEquals("当前主题", custom.getText().toString());
		assertEquals("使用", ((Button) themes.getChildAt(1).findViewById(R.id.Action)).getText().toString());
	}

	@Test
	public void filePickerListsPicturesFiltersAndHandsBackTheChosenPath() throws Exception {
		// A small 40×30 picture is enough for it to be listed.
		writePng(picked, 40, 30);
		FileExplorerPage page = Robolectric.buildActivity(FileExplorerPage.class, new Intent()).setup().get();
		TextView dir = page.findViewById(R.id.Directory);
		// The picker opens at /sdcard/. Its directory label is filled in later, hence the waits of
		// up to 20 s.
		assertTrue(Host.runUntil(() -> "/sdcard/".equals(dir.getText().toString()), 20000));
		page.findViewById(R.id.GetPhoto).performClick();
		assertTrue(Host.runUntil(() -> "/sdcard/DCIM/Camera/".equals(dir.getText().toString()), 20000));
		ListView files = page.findViewById(R.id.FileList);
		assertTrue(UserJobsTest.shown(files, "fileName").contains("t4_pick.png"));

		((EditText) page.findViewById(R.id.SearchText)).setText("T4_PICK");
		// The upper-case query still matches the lower-case name, and no other file matches it.
		assertEquals(java.util.Arrays.asList("t4_pick.png"), UserJobsTest.shown(files, "fileName"));
		// Position 0 is the only row left after filtering. Selecting it finishes the page with
		// RESULT_OK and the path in "file".
		files.performItemClick(null, 0, 0);
		page.findViewById(R.id.Select).performClick();
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals(picked.getPath(), shadowOf(page).getResultIntent().getStringExtra("file"));

		// up one directory; leaving with nothing chosen cancels
		FileExplorerPage again = Robolectric.buildActivity(FileExplorerPage.class, new Intent()).setup().get();
		TextView dir2 = again.findViewById(R.id.Directory);
		again.findViewById(R.id.GetPhoto).performClick();
		assertTrue(Host.runUntil(() -> "/sdcard/DCIM/Camera/".equals(dir2.getText().toString()), 20000));
		again.findViewById(R.id.UpDir).performClick();
		// UpDir moves from the camera folder to its parent.
		assertTrue(Host.runUntil(() -> "/sdcard/DCIM/".equals(dir2.getText().toString()), 20000));
		again.findViewById(R.id.Select).performClick();
		// Select with no file chosen gives RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}
}
