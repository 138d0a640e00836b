package com.veldevan.MicroBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.veldevan.MicroBlog.Database.UserDbConnector;
import com.veldevan.MicroBlog.service.TwitterAccount;
import com.veldevan.MicroBlog.service.TwitterService;
import com.veldevan.MicroBlog.widget.TwitterWidgetProviderSmall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** J53 background fetch and notifications, J54 screen on/off hand-over, and the accounts kept over a kill. */
public class ServiceJobsTest extends Host {

	static final String ZS = "zhangsan@example.com";

	/**
	 * The one Application of the Robolectric run; the helpers below all reach system services
	 * through it.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs in through MainPage and waits until the account is connected. */
	static ActivityController<MainPage> signIn(String login, String password) throws Exception {
		ActivityController<MainPage> main = AccountJobsTest.signIn(login, password);
		// Fails the test unless the account is connected within 10 s.
		assertTrue(Host.runUntil(() -> DataHolder.account != null && DataHolder.account.isConnected(), 10000));
		return main;
	}

	/** The alarms whose intent goes to the class. */
	static List<ScheduledAlarm> alarmsFor(Class<?> cls) {
		// Matches on the saved intent's component class, so alarms for other receivers or services
		// are left out.
		return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
				.filter(a -> cls.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				.collect(Collectors.toList());
	}

	/** Fires the alarms of the class now, as the system does when they are due. */
	static void fireAlarms(Class<?> cls) {
		// alarmsFor returns a fresh list, so an alarm that firing arms again is not fired twice in
		// this loop.
		for (ScheduledAlarm a : alarmsFor(cls))
			shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(a);
	}

	/** The user leaves MainPage with "run in background": it finishes and stops. */
	static void leave(ActivityController<MainPage> main) {
		// Finish comes before pause and stop, so the page goes away rather than only being hidden;
		// Host.run lets the work posted on stopping run.
		main.get().finish();
		main.pause().stop();
		Host.run(100);
	}

	/** Another user posts, through the same code the service publishes with for an account not signed in. */
	static void post(String login, String password, String text) {
		// A one-slot array, so the anonymous handler can hand its answer out.
		Message[] answer = new Message[1];
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Copied because the looper recycles msg once handleMessage returns.
				answer[0] = Message.obtain(msg);
			}
		};
		TwitterAccount other = new TwitterAccount(login, password, app());
		other.tmpLogin();
		other.publishStatus(app(), 1, text, 360, 360, h, 3);
		// Waits up to 10 s for the handler to be called.
		assertTrue(Host.runUntil(() -> answer[0] != null, 10000));
		assertNull(answer[0].obj);
	}

	/** How many background fetches have ended: ClientBinder.freshData logs its four counts last. */
	static long fetchesDone() {
		// Counts only lines of four whole numbers, each possibly negative, such as "3 0 -1 2";
		// other "record" lines are not counted.
		return ShadowLog.getLogsForTag("record").stream().filter(l -> l.msg.matches("-?\\d+( -?\\d+){3}")).count();
	}

	/**
	 * The first background fetch of zhangsan, started as ClientBinder.init does after sign-in, with
	 * night mode off: it stores the lists' newest ids and tells nothing. It has ended when this
	 * returns, so that no later fetch runs beside it.
	 */
	static void firstFetch() {
		// commit rather than apply, so the preference is written before the service reads it.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("NightMode", false).commit();
		app().startService(new Intent(app(), TwitterService.class).setAction(TwitterService.FETCHING_DATA).addCategory(ZS));
		// Exactly one ended fetch; the extra 300 ms lets the fetch's last steps run before the
		// caller goes on.
		assertTrue(Host.runUntil(() -> fetchesDone() == 1, 10000));
		Host.run(300);
	}

	@Test
	public void backgroundFetchNotifiesANewMentionAndOpensTheAtMeTab() throws Exception {
		ActivityController<MainPage> main = signIn(ZS, "zs123456");
		firstFetch();
		// the service armed the next fetch for this account
		assertEquals(1, alarmsFor(TwitterService.class).size());
		Intent next = shadowOf(alarmsFor(TwitterService.class).get(0).operation).getSavedIntent();
		assertEquals(TwitterService.FETCHING_DATA, next.getAction());
		assertTrue(next.hasCategory(ZS));
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		// The first fetch only stores the newest ids, so there is no notice yet.
		assertNull(shadowOf(nm).getNotification(1));

		// Leaving first matters: while MainPage is shown, new data goes to its title instead of a
		// notice.
		leave(main);
		post("lisi", "lisi2011", "@张三 周六一起去爬山吧");
		fireAlarms(TwitterService.class);
		assertTrue(Host.runUntil(() -> shadowOf(nm).getNotification(1) != null, 10000));
		Notification n = shadowOf(nm).getNotification(1);
		// The text begins with the count, here "1", followed by the count_of_atme string.
		assertTrue(shadowOf(n).getContentText().toString().startsWith("1" + app().getString(R.string.count_of_atme)));
		// Firing sets up the next fetch again, still just one alarm.
		assertEquals(1, alarmsFor(TwitterService.class).size());

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainPage.VIEW_UNREAD_BLOG, tap.getAction());
		MainPage opened = Robolectric.buildActivity(MainPage.class, tap).setup().get();
		// curDisplay is set later than setup, so the test waits for it before reading the tabs.
		assertTrue(Host.runUntil(() -> opened.curDisplay != null, 5000));
		assertEquals(0, opened.chosenTab);
		assertEquals(2, opened.curDisplay.getCurTab());
		// Opening the page from the notice removes the notice.
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void withMentionNoticesOffTheNoticeTellsOfTheNewStatusAndOpensTheTimeline() throws Exception {
		ActivityController<MainPage> main = signIn(ZS, "zs123456");
		firstFetch();
		// Turned off after the first fetch, so that fetch ran with the default setting.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("NotifyNewAtme", false).commit();
		leave(main);
		post("lisi", "lisi2011", "@张三 周六一起去爬山吧");
		fireAlarms(TwitterService.class);
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		assertTrue(Host.runUntil(() -> shadowOf(nm).getNotification(1) != null, 10000));
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(app().getString(R.string.new_twitter), shadowOf(n).getContentText().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(0, tap.getIntExtra(MainPage.CHOSEN_TAB, -1));
		assertEquals(0, tap.getIntExtra(MainPage.SUB_TAB, -1));
	}

	@Test
	public void whileMainPageIsShownNewDataGoesToItsTitleNotToANotification() throws Exception {
		ActivityController<MainPage> main = signIn(ZS, "zs123456");
		firstFetch();
		post("lisi", "lisi2011", "@张三 周六一起去爬山吧");
		fireAlarms(TwitterService.class);
		// Two ended fetches: the first one and the one the alarm started.
		assertTrue(Host.runUntil(() -> fetchesDone() == 2, 10000));
		assertTrue(DataHolder.account.hasNewData(0) > 0);
		// Gives the page time to write the new count to its title.
		Host.run(300);
		assertEquals(app().getString(R.string.has_text) + "1" + app().getString(R.string.count_of_atme)
				+ app().getString(R.string.click_to_read),
				StartupJobsTest.title(main.get()));
		assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1));
	}

	@Test
	public void atNightTheFetchWaitsUntilTheNightEnds() throws Exception {
		signIn(ZS, "zs123456");
		// Local hour. The night runs from this hour to the next; % 24 turns 23 into 0.
		int hour = new Date().getHours();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("NightMode", true)
				.putString("NightTimeStartHour", hour + "").putString("NightTimeEndHour", (hour + 1) % 24 + "").commit();
		app().startService(new Intent(app(), TwitterService.class).setAction(TwitterService.FETCHING_DATA).addCategory(ZS));
		Host.run(1000);
		long wait = alarmsFor(TwitterService.class).get(0).triggerAtTime - SystemClock.elapsedRealtime();
		// 3500 to 3700 s is one hour within 100 s, the slack covering the run above and the
		// service's own time.
		assertTrue(wait > 3500 * 1000 && wait < 3700 * 1000);
		UserDbConnector db = UserDbConnector.getUserConnector(app(), 1);
		// No fetch ran, so nothing has been stored for the account.
		assertEquals(0, db.querySinceMessage());
		db.close();
	}

	@Test
	public void screenOffPausesTheWidgetAlarmsAndScreenOnResumesThem() throws Exception {
		ActivityController<MainPage> main = signIn(ZS, "zs123456");
		AppWidgetManager awm = AppWidgetManager.getInstance(app());
		// Adding a widget arms its update alarm.
		shadowOf(awm).createWidget(TwitterWidgetProviderSmall.class, R.layout.appwidget_provider_small);
		assertEquals(1, alarmsFor(TwitterWidgetProviderSmall.class).size());

		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.run(100);
		assertFalse(TwitterService.ScreenIsOn);
		assertTrue(alarmsFor(TwitterWidgetProviderSmall.class).isEmpty());

		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.run(100);
		assertTrue(TwitterService.ScreenIsOn);
		assertEquals(1, alarmsFor(TwitterWidgetProviderSmall.class).size());

		// leaving MainPage for the background hands the updating to the widgets as well
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.run(100);
		leave(main);
		assertEquals(1, alarmsFor(TwitterWidgetProviderSmall.class).size());
	}

	@Test
	public void accountsSavedOnLowMemorySignInAgainInANewService() throws Exception {
		ActivityController<MainPage> main = signIn(ZS, "zs123456");
		ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
		low.lowMemory = true;
		// Low memory is what makes leaving save the accounts to a file.
		shadowOf(app().getSystemService(ActivityManager.class)).setMemoryInfo(low);
		leave(main);
		// kept where only the app reads them, not on the shared card
		File saved = new File(app().getFilesDir(), "allusers");
		// One account per line, as "login:password".
		assertEquals(ZS + ":zs123456", Files.readAllLines(saved.toPath()).get(0));
		assertFalse(new File(TwitterService.APP_FOLDER, "allusers").exists());

		// the process is killed: the accounts are gone until the service is created again, and
		// the system restarts the service with no intent
		TwitterAccount.getUserPool().clear();
		// A null intent, as when the system restarts a killed service; start id 1.
		Robolectric.buildService(TwitterService.class).create().get().onStartCommand(null, 0, 1);
		// The file is removed once it has been read.
		assertFalse(saved.exists());
		assertTrue(Host.runUntil(() -> TwitterAccount.getAccountByLoginName(ZS) != null
				&& TwitterAccount.getAccountByLoginName(ZS).isConnected(), 10000));
	}
}
