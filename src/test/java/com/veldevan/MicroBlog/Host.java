package com.veldevan.MicroBlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.veldevan.MicroBlog.service.TwitterService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

import stubserver.MicroBlogServer;

/**
 * The host's part that Robolectric leaves out: it starts the stand-in server as the JVM's proxy,
 * starts TwitterService when the app asks for it, and runs the main looper while the app's own
 * threads work. Each test class extends it, so that each test starts as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
	static MicroBlogServer server;
	static ServiceController<TwitterService> service;
	static Intent lastStarted;

	/**
	 * After each test the app's threads end, as a killed process's would: the sleeping ones are
	 * woken (ClientBinder.init's first fetch after 30 s, MainPage's cache clearing after 5 s), each
	 * is waited for, and the services they asked for are dropped.
	 */
	@After
	public void stopHost() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith("com.veldevan.MicroBlog.")) {
				// Only sleeping threads are interrupted. The 10 s join keeps a stuck thread from
				// holding up every later test.
				if (t.getState() == Thread.State.TIMED_WAITING)
					t.interrupt();
				t.join(10000);
			}
		// Services asked for in this test must not be started in the next one.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		stopServer();
	}

	/** Starts the stand-in server from the seed data and sends every http:// request to it. */
	static void startServer() throws Exception {
		streamContent();
		if (server == null) {
			// The app writes under /sdcard, so the folder must exist before the server or the app
			// uses it.
			new File("/sdcard").mkdirs();
			server = MicroBlogServer.start(new File("stubs/seed/seed.json"));
		}
		server.useAsProxy();
	}

	/**
	 * URL.getContent() answers a stream on Android for every type; the JVM would decode images
	 * and other types into its own objects, so it is made to answer the stream as Android does.
	 */
	private static void streamContent() {
		// A JVM accepts setContentHandlerFactory only once and throws an Error on a second call.
		// The property records that it was done.
		if (System.getProperty("host.streamContent") != null)
			return;
		System.setProperty("host.streamContent", "set");
		java.net.URLConnection.setContentHandlerFactory(type -> new java.net.ContentHandler() {
			@Override
			public Object getContent(java.net.URLConnection c) throws java.io.IOException {
				return c.getInputStream();
			}
		});
	}

	/**
	 * Clears what a test leaves behind in the app's static state and on the device's storage,
	 * as a new process would find it, then starts a fresh stand-in server: before each test.
	 */
	@Before
	public void reset() throws Exception {
		stopServer();
		deleteAll(new File("/sdcard/TwitterForSina"));
		clear(com.veldevan.MicroBlog.Database.DbConnector.class, "dbHelper");
		clear(com.veldevan.MicroBlog.Database.UserDbConnector.class, "users");
		clear(com.veldevan.MicroBlog.service.TwitterAccount.class, "AccountLoaded", "UserPool", "UserList");
		clear(Class.forName("com.veldevan.MicroBlog.service.ClientBinder"), "threadMap", "pageThreadMap");
		clear(TwitterService.class, "toPublish", "failed");
		clear(DataHolder.class, "account", "crTwitterBundle", "handleOper");
		clear(EmotionDefine.class, "init");
		startServer();
	}

	private static void clear(Class<?> cls, String... names) throws Exception {
		for (String name : names) {
			java.lang.reflect.Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			Object v = f.get(null);
			// A map is emptied in place, a Boolean is set to false, and anything else is set to
			// null.
			if (v instanceof java.util.Map)
				((java.util.Map<?, ?>) v).clear();
			else if (v instanceof Boolean)
				f.set(null, false);
			else
				f.set(null, null);
		}
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteAll(c);
		f.delete();
	}

	static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
		// The next startServices then builds a fresh TwitterService.
		service = null;
	}

	/** Runs the main looper for about ms milliseconds of real time, starting asked-for services. */
	static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			startServices();
			// idleFor advances the looper clock by 50 ms, while the real sleep lets the app's own
			// threads run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		// Work posted during the last slice, and services asked for there, are handled before
		// returning.
		startServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, at most ms milliseconds. */
	static boolean runUntil(java.util.function.BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			// The condition is checked before the deadline, so a condition that already holds
			// always returns true.
			if (System.currentTimeMillis() > end)
				return false;
			run(50);
		}
		return true;
	}

	static void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// One TwitterService per test. Later intents go to that same instance through
			// startCommand.
			if (service == null)
				service = Robolectric.buildService(TwitterService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** The next activity the app asked for, past the login screens that MainPage's deferred login opens when nobody is signed in. */
	static Intent nextPastLogin() {
		Intent intent;
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent.getComponent() != null && intent.getComponent().getClassName().equals(LoginAct.class.getName()));
		return intent;
	}

	/** Starts the activity that from asked for next (waiting up to 10 s for it to be asked for), as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		runUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
		// lastStarted is kept for returnResult and for tests that read the intent's extras.
		Intent intent = lastStarted = shadowOf(from).getNextStartedActivity();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		run(100);
		return c.get();
	}

	/** Hands the result that child set back to from, which started it last through next. */
	static void returnResult(Activity from, Activity child) {
		shadowOf(from).receiveResult(lastStarted, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		run(100);
	}
}
