package com.veldevan.MicroBlog;

import static com.veldevan.MicroBlog.ServiceJobsTest.ZS;
import static com.veldevan.MicroBlog.ServiceJobsTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldevan.MicroBlog.service.TwitterService;
import com.veldevan.MicroBlog.widget.TwitterWidgetProvider;
import com.veldevan.MicroBlog.widget.TwitterWidgetProviderBig;
import com.veldevan.MicroBlog.widget.TwitterWidgetProviderSmall;
import com.veldevan.MicroBlog.widget.WidgetSmallConfigure;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.MicroBlogServer;

/** J55 small widget, J56 normal and big widgets, and the download of a promoted app. */
public class WidgetJobsTest extends Host {

	/** Restarts the stand-in server from the seed with more entries (JSON) in the section. */
	static void seedWith(String section, String... entries) throws Exception {
		// Paths.get resolves against the working directory, so these tests must run from the
		// project root.
		JSONObject seed = new JSONObject(
				new String(Files.readAllBytes(Paths.get("stubs/seed/seed.json")), StandardCharsets.UTF_8));
		// A section that is missing, or is not an array, becomes an empty array, so the appends
		// below always find one.
		if (seed.optJSONArray(section) == null)
			seed.put(section, new JSONArray());
		for (String entry : entries)
			seed.getJSONArray(section).put(new JSONObject(entry));
		// The running server is stopped first so that the one built from the changed seed takes
		// its place.
		Host.stopServer();
		Host.server = MicroBlogServer.start(new ByteArrayInputStream(seed.toString().getBytes(StandardCharsets.UTF_8)));
		Host.server.useAsProxy();
	}

	static int place(Class<? extends AppWidgetProvider> provider, int layout) {
		return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
	}

	static View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	static String text(int id, int view) {
		return ((TextView) widget(id).findViewById(view)).getText().toString();
	}

	/** Taps a view of the widget and returns the activity that this started. */
	static Intent tap(int id, int view) {
		// Drains activities started earlier, so that the intent returned is the one this tap
		// started, or null when it started none.
		while (shadowOf(app()).getNextStartedActivity() != null)
			;
		widget(id).findViewById(view).performClick();
		Host.run(100);
		return shadowOf(app()).getNextStartedActivity();
	}

	/**
	 * Depth-first over the view tree. It returns the first TextView whose text equals the given
	 * text, or null when there is none. contentEquals also matches styled text.
	 */
	static TextView findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	@Test
	public void smallWidgetShowsTheNewestStatusPagesAndOpensTheApp() throws Exception {
		ServiceJobsTest.signIn(ZS, "zs123456");
		int id = place(TwitterWidgetProviderSmall.class, R.layout.appwidget_provider_small);
		// the launcher opens the widget's configure page, whose button places it
		WidgetSmallConfigure conf = Robolectric.buildActivity(WidgetSmallConfigure.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// The launcher places the widget only on RESULT_OK carrying the same widget id, which the
		// next two lines check.
		conf.findViewById(R.id.CloseBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
		assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// the widget's own alarm updates it while MainPage loads the timeline
		assertTrue(Host.runUntil(() -> {
			// Alarms are fired on every round because the timeline may come in only after the
			// first update.
			ServiceJobsTest.fireAlarms(TwitterWidgetProviderSmall.class);
			return text(id, R.id.status1).startsWith("新的一周开始了");
		}, 10000));
		assertEquals("王五", text(id, R.id.friend_name1));
		assertEquals("最近更新：第1条", text(id, R.id.unread_of_total_num));

		// Paging to the next status redraws the widget and starts no activity.
		assertNull(tap(id, R.id.sw_next_btn));
		assertTrue(text(id, R.id.status1).startsWith("@张三 香山的照片"));
		assertEquals("最近更新：第2条", text(id, R.id.unread_of_total_num));

		Intent see = tap(id, R.id.content_wrap1);
		assertEquals(MainPage.VIEW_UNREAD_BLOG, see.getAction());
		assertEquals(ZS, see.getStringExtra(MainPage.EXTRA_LOGIN_NAME));
		// This is the status paged to above. The big widget's third row below opens the same one.
		assertEquals(10003, see.getLongExtra(MainPage.EXTRA_TOPSTATUS_ID, 0));
		Intent write = tap(id, R.id.enterButton);
		assertEquals(CrTwitterPage.class.getName(), write.getComponent().getClassName());
		assertEquals(ZS, write.getStringExtra("crtwitter_account_using"));

		// changed to an account with nothing fetched yet, the widget shows no status
		TimelineJobsTest.other("zhaoliu", "zl654321");
		tap(id, R.id.logo);
		assertEquals("", text(id, R.id.friend_name1));
		assertEquals("", text(id, R.id.status1));

		// removed from the home screen, the widget is updated no more
		assertFalse(ServiceJobsTest.alarmsFor(TwitterWidgetProviderSmall.class).isEmpty());
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(app(), TwitterWidgetProviderSmall.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		Host.run(100);
		assertTrue(ServiceJobsTest.alarmsFor(TwitterWidgetProviderSmall.class).isEmpty());
	}

	@Test
	public void normalWidgetCountsNewMentionsAndBigWidgetShowsTheNextStatuses() throws Exception {
		ServiceJobsTest.signIn(ZS, "zs123456");
		ServiceJobsTest.firstFetch();
		ServiceJobsTest.post("lisi", "lisi2011", "@张三 周六一起去爬山吧");
		ServiceJobsTest.fireAlarms(TwitterService.class);
		// Waits for the new mention before placing the widget, so its first drawing already counts
		// it.
		assertTrue(Host.runUntil(() -> DataHolder.account.hasNewData(0) > 0, 10000));

		int id = place(TwitterWidgetProvider.class, R.layout.appwidget_provider);
		assertTrue(text(id, R.id.status1).startsWith("@张三 周六"));
		assertEquals("您有1条新微博", text(id, R.id.unread_of_total_num));
		assertEquals("1", text(id, R.id.at_me_count));
		// its periodic update, the count unchanged, is drawn afresh as the home screen draws it
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// With recreation on, each update inflates its RemoteViews afresh. An update that only
		// changed some views of the earlier drawing would lose the status text and fail the checks
		// below.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		// The saved intent of the provider's alarm is handed straight to the provider, which runs
		// just this one update.
		Intent update = shadowOf(ServiceJobsTest.alarmsFor(TwitterWidgetProvider.class).get(0).operation).getSavedIntent();
		widgets.getAppWidgetProviderFor(id).onReceive(app(), update);
		assertTrue(text(id, R.id.status1).startsWith("@张三 周六"));
		assertEquals("您有1条新微博", text(id, R.id.unread_of_total_num));
		// Turned off again so that the taps below act on the views as they are normally kept.
		widgets.setAlwaysRecreateViewsDuringUpdate(false);
		Intent atMe = tap(id, R.id.at_me_btn);
		assertEquals(MainPage.VIEW_UNREAD_BLOG, atMe.getAction());
		assertEquals(0, atMe.getIntExtra(MainPage.CHOSEN_TAB, -1));
		assertEquals(2, atMe.getIntExtra(MainPage.SUB_TAB, -1));

		int big = place(TwitterWidgetProviderBig.class, R.layout.appwidget_provider_big);
		assertTrue(text(big, R.id.status1).startsWith("@张三 周六"));
		assertTrue(text(big, R.id.status2).startsWith("新的一周开始了"));
		assertTrue(text(big, R.id.status3).startsWith("@张三 香山的照片"));
		assertEquals(10005, tap(big, R.id.content_wrap2).getLongExtra(MainPage.EXTRA_TOPSTATUS_ID, 0));
		assertEquals(10003, tap(big, R.id.content_wrap3).getLongExtra(MainPage.EXTRA_TOPSTATUS_ID, 0));
	}

	@Test
	public void aPromotionTappedOnTheProfilePageIsDownloadedAndOfferedForInstall() throws Exception {
		// "content" becomes the apk file's body, which the last checks compare.
		seedWith("promotions", "{\"adName\": \"天气通\", \"apk\": \"weather.apk\", \"content\": \"PK weather app\"}");
		MainPage main = ServiceJobsTest.signIn(ZS, "zs123456").get();
		HelpPageTest.tapMenu(main, R.string.menu_edit_profile);
		MyProfilePage page = Host.next(main);
		View frame = page.findViewById(R.id.MyProfileFrame);
		assertTrue(Host.runUntil(() -> findText(frame, "天气通") != null, 10000));
		// offline the download is refused, and leaves the next one free to start
		ConnectivityManager cm = page.getSystemService(ConnectivityManager.class);
		// Kept so that going back online restores the same network.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// No active network is what the app reads as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		findText(frame, "天气通").performClick();
		Host.run(500);
		// peek leaves the queue as it is, unlike getNextStartedActivity.
		assertNull(shadowOf(app()).peekNextStartedActivity());
		shadowOf(cm).setActiveNetworkInfo(online);
		findText(frame, "天气通").performClick();
		assertEquals("开始下载应用：天气通", ShadowToast.getTextOfLatestToast());
		// Only peeks, so the next line still takes this intent.
		assertTrue(Host.runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 10000));
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("PK weather app", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
		// the ongoing progress notice is gone once the file is there
		assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(0));
	}
}
