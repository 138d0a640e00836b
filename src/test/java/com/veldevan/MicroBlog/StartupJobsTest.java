/*
 * Exercises MainPage's start-up and leaving paths under Robolectric. These cover signing the last
 * account in again after static state is wiped, the sign-in prompt and its refusal, first-start
 * display tuning, upgrade notes with cache clearing, the daily update check, the public timeline
 * for nobody signed in, and both exits from the back-key dialog. answeredStartup marks the one-off
 * start-up checks as done, so a test sees only the dialog it targets. newProcess resets static
 * fields by reflection while files and preferences stay, as after a restart. The leaving tests
 * first arm a fetch alarm, then check what survives: alarms, the service, the account and the
 * public-timeline rows.
 */
package com.veldevan.MicroBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.ListViewAdapter.UnloginBlogListAdapter;
import com.veldevan.MicroBlog.service.TwitterAccount;
import com.veldevan.MicroBlog.service.TwitterService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.MicroBlogServer;

/** Start and leave: J1-J4, J10, J11 (J5 needs the device's logcat, which this host lacks). */
public class StartupJobsTest extends Host {
	static final String APP = TwitterService.APP_FOLDER;
	Context ctx;

	@Before
	public void setUp() throws Exception {
		// Taken afresh before each test, so a test never sees another test's application.
		ctx = RuntimeEnvironment.getApplication();
	}

	/** The startup dialogs already answered, as on any later start. */
	void answeredStartup() {
		// Marks the display dialog as shown and sets the last version to 1. It stamps the
		// emotion-package and update checks with the current time so neither check is due.
		MyPreference.setAutoDisplayAdjustShown(ctx);
		MyPreference.setLastVersion(ctx, 1);
		MyPreference.setLastEmotionPackageCheck(ctx, System.currentTimeMillis());
		MyPreference.setLastUpdateCheck(ctx, System.currentTimeMillis());
	}

	static String title(Activity main) {
		// The account name is shown on the EditProfile button, so its text serves as the page
		// title.
		return ((Button) main.findViewById(R.id.EditProfile)).getText().toString();
	}

	static boolean shows(ListView list, String text) {
		ListAdapter a = list == null ? null : list.getAdapter(); // null before the page shows its list
		// The a != null guard also covers a list without an adapter. Each item is matched by
		// substring of its String.valueOf form.
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (String.valueOf(a.getItem(i)).contains(text))
				return true;
		return false;
	}

	/** What a new process finds: the static state gone, the databases and preferences kept. */
	static void newProcess() throws Exception {
		// The first two names belong to TwitterAccount and the last to DataHolder. Each is read
		// with a null target, so it must be static.
		for (String[] f : new String[][] { { "com.veldevan.MicroBlog.service.TwitterAccount", "AccountLoaded" },
				{ "com.veldevan.MicroBlog.service.TwitterAccount", "UserPool" },
				{ "com.veldevan.MicroBlog.DataHolder", "account" } }) {
			java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			Object v = field.get(null);
			// Maps are emptied in place rather than replaced, so any reference already held sees
			// the cleared map. A Boolean becomes false and anything else becomes null.
			if (v instanceof java.util.Map)
				((java.util.Map<?, ?>) v).clear();
			else
				field.set(null, v instanceof Boolean ? false : null);
		}
	}

	@Test
	public void launchSignsInTheLastAccountByItself() throws Exception {
		ActivityController<MainPage> first = AccountJobsTest.signIn("zhaoliu", "zl654321");
		assertTrue(Host.runUntil(() -> TwitterAccount.UserList.containsKey("zhaoliu")
				&& shows(first.get().findViewById(R.id.BlogBody), "新的一周开始了"), 10000));
		first.pause().stop().destroy();
		// Lets the destroyed page's pending work finish before static state is wiped.
		Host.run(500);
		newProcess();
		ActivityController<MainPage> c = Robolectric.buildActivity(MainPage.class).setup();
		MainPage main = c.get();
		// The new launch signs in by itself: the title becomes the account's name and no other
		// activity is started.
		assertTrue(Host.runUntil(() -> "赵六".equals(title(main)), 10000));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(Host.runUntil(() -> shows(main.findViewById(R.id.BlogBody), "新的一周开始了"), 10000));
	}

	@Test
	public void launchWithNoAccountAsksForOneAndClosesWhenRefused() throws Exception {
		answeredStartup();
		MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
		// With no account the page opens LoginAct. Finishing that page with no result makes
		// MainPage finish too.
		LoginAct login = Host.next(main);
		login.finish();
		Host.returnResult(main, login);
		assertTrue(main.isFinishing());
	}

	@Test
	public void firstStartTunesTheDisplayAndOffersItsSettings() throws Exception {
		// answeredStartup is not called here, so the display-tuning dialog is the newest dialog.
		Robolectric.buildActivity(MainPage.class).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.ini_config_title), shadowOf(d).getTitle().toString());
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The defaults make a missing key fail the next assertion. If DisplaySlider is missing,
		// slider is !WifiListThumbnail, and WifiListThumbnail == !WifiListThumbnail cannot hold.
		// If both keys are missing, slider is false while WifiListThumbnail defaults to true.
		boolean slider = p.getBoolean("DisplaySlider", !p.getBoolean("WifiListThumbnail", true));
		assertEquals(slider, p.getBoolean("WifiListThumbnail", !slider));
		assertTrue(shadowOf(d).getMessage().toString()
				.contains(ctx.getString(slider ? R.string.open_slider : R.string.ban_slider)));
		assertFalse(MyPreference.getAutoDisplayAdjustShown(ctx));
		// The neutral button records the dialog as shown and opens PreferencesPage at its display
		// section.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(100);
		assertTrue(MyPreference.getAutoDisplayAdjustShown(ctx));
		Intent prefs = Host.nextPastLogin();
		assertEquals(PreferencesPage.class.getName(), prefs.getComponent().getClassName());
		assertEquals("com.veldevan.MicroBlog.PreferencesPage.action_config_display", prefs.getAction());
		// shown once only (the upgrade notes, next in line, are answered too: their cache clearing
		// would outlive the test)
		MyPreference.setLastVersion(ctx, 1);
		Robolectric.buildActivity(MainPage.class).setup();
		// A second launch must put up a dialog with a different title.
		assertFalse(ctx.getString(R.string.ini_config_title)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
	}

	@Test
	public void upgradeShowsNotesOnceAndClearsTheCacheButNotTheExports() throws Exception {
		answeredStartup();
		// A stored version of 0 is older than the app, so the upgrade notes are due.
		MyPreference.setLastVersion(ctx, 0);
		// These are a picture in the cache, a file in the cache folder and an export. The test
		// expects only the cache-folder file to be removed.
		File cached = new File(APP + "pic/a.png"), old = new File(APP + "cache/x"),
				export = new File(APP + "export/zhangsan/mystatus");
		for (File f : new File[] { cached, old, export }) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		Robolectric.buildActivity(MainPage.class).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getTitle().toString(), shadowOf(d).getTitle().toString().endsWith(ctx.getString(R.string.update_log_title) + ":"));
		assertEquals(1, MyPreference.getLastVersion(ctx));
		// The removal is waited for up to 9 s rather than checked at once after launch.
		assertTrue(Host.runUntil(() -> !old.exists(), 9000));
		assertTrue(cached.exists());
		assertTrue(export.exists());
		Robolectric.buildActivity(MainPage.class).setup();
		// A further launch leaves the same dialog object as the newest, so the notes appear only
		// once.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == d);
	}

	@Test
	public void updateCheckOffersOnlyANewerVersionOncePerDay() throws Exception {
		answeredStartup();
		// A stamp of 0 forces the check. The seeded server offers version 1, which the last
		// version already matches, so no dialog follows.
		MyPreference.setLastUpdateCheck(ctx, 0);
		Robolectric.buildActivity(MainPage.class).setup();
		assertTrue(Host.runUntil(() -> MyPreference.getLastUpdateCheck(ctx) > 0, 5000));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The replacement needs an exact match of the seed's text. If that text changes, the seed
		// keeps version 1 and the wait for a dialog fails.
		String seed = new String(Files.readAllBytes(Paths.get("stubs/seed/seed.json")), StandardCharsets.UTF_8)
				.replace("\"update\": {\"version\": 1, \"text\": \"第一版\"}",
						"\"update\": {\"version\": 2, \"text\": \"修正;若干问题\"}");
		MicroBlogServer newer = MicroBlogServer.start(new ByteArrayInputStream(seed.getBytes(StandardCharsets.UTF_8)));
		// A second MicroBlogServer is started from the edited seed and stopped in finally,
		// whatever the assertions do.
		try {
			newer.useAsProxy();
			MyPreference.setLastUpdateCheck(ctx, 0);
			Robolectric.buildActivity(MainPage.class).setup();
			assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("修正;若干问题", shadowOf(d).getMessage().toString());
			assertTrue(MyPreference.getLastUpdateCheck(ctx) > 0);
			// Accepting the offer starts an ACTION_VIEW intent on the package search URI.
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.run(100);
			Intent market = Host.nextPastLogin();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://search?q=pname:com.veldevan.MicroBlog", market.getDataString());
			Robolectric.buildActivity(MainPage.class).setup();
			Host.run(1000);
			// The stamp is now set, so a launch on the same day shows no new offer.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() == d);
		} finally {
			newer.stop();
		}
	}

	@Test
	public void grandShowsThePublicTimelineToNobodySignedIn() throws Exception {
		answeredStartup();
		MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
		LoginAct login = Host.next(main);
		// The Grand button opens TopicPage signed out, with the browseGrand action.
		login.findViewById(R.id.Grand).performClick();
		TopicPage topic = Host.next(login);
		assertEquals("com.veldevan.microblog.Action.browseGrand", topic.getIntent().getAction());
		ListView list = topic.findViewById(R.id.BlogBody);
		assertTrue(Host.runUntil(() -> shows(list, "新的一周开始了"), 10000));
		assertTrue(shows(list, "周末去香山爬山"));
		// The adapter may be wrapped in a HeaderViewListAdapter when the list has header or footer
		// views, so both forms are accepted.
		assertTrue(list.getAdapter() instanceof UnloginBlogListAdapter
				|| ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof UnloginBlogListAdapter);
		// With nobody signed in, rows have no click handler.
		assertNull(list.getOnItemClickListener());
		DbConnector db = DbConnector.getConnector(ctx);
		// The stored public timeline, given as its ids newest first.
		assertEquals("(10005,10004,10003,10002,10001)", db.getGrandSelection(20));
		db.close();
	}

	/** Back key, then the dialog's button at index which; the page is then stopped and destroyed. */
	static void leave(ActivityController<MainPage> c, int which) {
		// The back key must bring up the quit dialog. The button then chooses the exit: the
		// positive one runs on in the background and the neutral one quits.
		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(c.get().getString(R.string.if_quit_app), shadowOf(d).getTitle().toString());
		d.getButton(which).performClick();
		Host.run(100);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	/** Signs in and lets the background fetch start, as ClientBinder.init does 30 s later. */
	ActivityController<MainPage> signedInWithFetch() throws Exception {
		answeredStartup();
		ActivityController<MainPage> c = AccountJobsTest.signIn("zhaoliu", "zl654321");
		assertTrue(Host.runUntil(() -> DataHolder.account != null && DataHolder.account.isConnected(), 10000));
		// Sends the fetch action directly rather than waiting the 30 s, then waits until the
		// service has armed its next fetch alarm.
		ctx.startService(new Intent(ctx, TwitterService.class).setAction("com.veldevan.microblog.fetch")
				.addCategory("zhaoliu"));
		assertTrue(Host.runUntil(() -> !fetchAlarms().isEmpty(), 5000));
		return c;
	}

	java.util.List<?> fetchAlarms() {
		// Alarms without an operation are skipped. The rest are kept only if their saved intent
		// carries the fetch action, whatever the account.
		java.util.List<Object> ret = new java.util.ArrayList<>();
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(
				(AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (a.operation != null && "com.veldevan.microblog.fetch"
					.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				ret.add(a);
		return ret;
	}

	@Test
	public void runInBackgroundKeepsFetchingAndShrinksTheDatabase() throws Exception {
		ActivityController<MainPage> c = signedInWithFetch();
		// Loads the public timeline so the shrink after leaving can be observed.
		DataHolder.account.freshFreeLookStatus(ctx, null, 0);
		DbConnector db = DbConnector.getConnector(ctx);
		assertTrue(Host.runUntil(() -> !"()".equals(db.getGrandSelection(20)), 5000));
		leave(c, AlertDialog.BUTTON_POSITIVE);
		// After leaving to the background the public-timeline rows are removed from the database.
		assertTrue(Host.runUntil(() -> "()".equals(db.getGrandSelection(20)), 5000));
		db.close();
		// Running on keeps the alarm, the service and the account, unlike quitting.
		assertFalse(fetchAlarms().isEmpty());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertNotNull(TwitterAccount.getAccountByLoginName("zhaoliu"));
	}

	@Test
	public void quitStopsTheServiceAndTheFetchAlarms() throws Exception {
		ActivityController<MainPage> c = signedInWithFetch();
		final int[] exit = { -1 };
		// Kept so the JVM's own security manager can be restored in finally, even if the
		// assertions fail.
		SecurityManager before = System.getSecurityManager();
		// the host cannot let the app end the test's JVM: System.exit is refused and recorded
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkPermission(java.security.Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// Records the exit code; the exception then stops System.exit from ending the JVM.
				exit[0] = status;
				throw new SecurityException("exit refused in the test host");
			}
		});
		try {
			leave(c, AlertDialog.BUTTON_NEUTRAL);
			// Quitting must reach System.exit with status 0 within 10 s.
			assertTrue(Host.runUntil(() -> exit[0] == 0, 10000));
		} finally {
			System.setSecurityManager(before);
		}
		// Quitting also kills the process and removes every fetch alarm, and TwitterService is the
		// service stopped.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(fetchAlarms().isEmpty());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(TwitterService.class.getName(), stopped.getComponent().getClassName());
	}
}
