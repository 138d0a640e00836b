/*
 * Drives the account screens through Robolectric against the server that Host provides. It covers
 * the first sign-in from MainPage, adding a second account from the account list, switching,
 * disconnecting, reconnecting and removing an account, and the register button. The helpers build
 * on each other: signIn creates MainPage, fills the LoginAct it starts, and hands the finished
 * activity's result back to MainPage. login and connect unwrap and wait on that, while accounts,
 * row and addAccount reach the account list the same way. Results are read from the static
 * DataHolder.account, TwitterAccount.UserList, MyPreference and the account database.
 */
package com.veldevan.MicroBlog;

import static com.veldevan.MicroBlog.StartupJobsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veldevan.MicroBlog.service.SingleAccount;
import com.veldevan.MicroBlog.service.TwitterAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

/** Accounts: log in / add (J6, with a wrong password), switch (J7), connect / disconnect / remove (J8), register (J9). */
public class AccountJobsTest extends Host {

	/** Signs in through LoginAct as MainPage opens it, and hands the result back. */
	static MainPage login(String name, String password) throws Exception {
		// The controller has already been through setup, so get returns a live MainPage. Sign-in
		// is still running in the background when this returns, so callers wait on it themselves.
		return signIn(name, password).get();
	}

	/** Signs in and waits until the account is connected. */
	static MainPage connect(String name, String password) throws Exception {
		MainPage main = login(name, password);
		// Allows 20 seconds, twice the limit the cases use. If the wait runs out the assertion
		// fails instead of returning an unconnected page.
		assertTrue(Host.runUntil(() -> DataHolder.account != null && DataHolder.account.isConnected(), 20000));
		return main;
	}

	/**
	 * MainPage opens LoginAct as soon as it is set up, and Host.next takes that activity. LoginAct
	 * must finish on the log-in tap; only after Host.returnResult delivers its result does
	 * MainPage start signing in. The controller is returned, not the activity, so callers can
	 * still drive MainPage's lifecycle.
	 */
	static ActivityController<MainPage> signIn(String name, String password) throws Exception {
		ActivityController<MainPage> main = Robolectric.buildActivity(MainPage.class).setup();
		LoginAct login = Host.next(main.get());
		((EditText) login.findViewById(R.id.Name)).setText(name);
		((EditText) login.findViewById(R.id.Password)).setText(password);
		login.findViewById(R.id.LogInBtn).performClick();
		assertTrue(login.isFinishing());
		Host.returnResult(main.get(), login);
		return main;
	}

	static boolean signedIn(String login) {
		// Short-circuits on a null account. A connected account counts only once its login is also
		// a key of UserList, so an account that is connected but not yet stored does not pass.
		return DataHolder.account != null && DataHolder.account.isConnected()
				&& login.equals(DataHolder.account.getName()) && TwitterAccount.UserList.containsKey(login);
	}

	/** Opens LoginAct from MainPage's menu Switch. */
	static LoginAct accounts(MainPage main) throws Exception {
		// Menu item id 1 is the Switch entry, which makes MainPage start LoginAct as the account
		// list.
		main.onOptionsItemSelected(new RoboMenuItem(1));
		return Host.next(main);
	}

	/** The account list's row of login, with its buttons bound. */
	static View row(LoginAct act, String login) {
		ListView list = act.findViewById(R.id.LogedInList);
		ListAdapter a = list.getAdapter();
		// Matches each adapter item's key_login_name entry. getView with a null convert view
		// inflates a fresh row bound to that item, so a caller must call row again to see changed
		// labels. Returns null when no row matches, which the removal case checks.
		for (int i = 0; i < a.getCount(); i++)
			if (login.equals(((Map<?, ?>) a.getItem(i)).get("key_login_name")))
				return a.getView(i, null, list);
		return null;
	}

	/** Adds an account through NewAccount's dialog, as J6 does from the account list. */
	static void addAccount(MainPage main, String name, String password) throws Exception {
		LoginAct act = accounts(main);
		// NewAccount opens an AlertDialog with the same Name, Password and LogInBtn ids as the
		// sign-in screen. The log-in tap finishes the account list, whose result then goes back to
		// MainPage.
		act.findViewById(R.id.NewAccount).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.Name)).setText(name);
		((EditText) d.findViewById(R.id.Password)).setText(password);
		d.findViewById(R.id.LogInBtn).performClick();
		assertTrue(act.isFinishing());
		Host.returnResult(main, act);
		// Waits until the new login is connected, current and stored in UserList.
		assertTrue(Host.runUntil(() -> signedIn(name), 10000));
	}

	@Test
	public void firstLoginSignsInAndKeepsTheAccount() throws Exception {
		MainPage main = login("zhangsan@example.com", "zs123456");
		// The first stored account gets id 1, keeps a non-empty token and an empty password, and
		// becomes the last login. Its database UserDB_1 exists and MainPage's title turns to the
		// profile's screen name.
		assertTrue(Host.runUntil(() -> signedIn("zhangsan@example.com"), 10000));
		assertEquals("张三", DataHolder.account.getMyProfile().getScreenName());
		SingleAccount kept = TwitterAccount.UserList.get("zhangsan@example.com");
		assertEquals(1, kept.id);
		assertEquals("", kept.password);
		assertFalse(kept.token.isEmpty());
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals("zhangsan@example.com", MyPreference.getLastLogin(ctx));
		assertTrue(ctx.getDatabasePath("UserDB_1").exists());
		assertTrue(Host.runUntil(() -> "张三".equals(title(main)), 5000));
	}

	@Test
	public void wrongPasswordSaysSoAndKeepsNothing() throws Exception {
		// A wrong password leaves DataHolder.account set but unconnected, shows login_wrong_pw as
		// the title and stores no account.
		MainPage main = login("lisi", "lisi2012");
		String wrong = main.getString(R.string.login_wrong_pw);
		assertTrue(Host.runUntil(() -> wrong.equals(title(main)), 10000));
		assertFalse(DataHolder.account.isConnected());
		assertTrue(TwitterAccount.UserList.isEmpty());
	}

	@Test
	public void addsASecondAccountFromTheAccountList() throws Exception {
		MainPage main = login("zhangsan@example.com", "zs123456");
		assertTrue(Host.runUntil(() -> signedIn("zhangsan@example.com"), 10000));
		// The added account becomes current: title, last login and the home timeline (10003 then
		// 10002) follow it, while the first account stays findable by login name.
		addAccount(main, "lisi", "lisi2011");
		assertTrue(Host.runUntil(() -> "李四".equals(title(main)), 5000));
		assertEquals(2, TwitterAccount.UserList.size());
		assertEquals("lisi", MyPreference.getLastLogin(main));
		assertNotNull(TwitterAccount.getAccountByLoginName("zhangsan@example.com"));
		// the home tab fetches the new account's timeline by itself
		assertTrue(Host.runUntil(() -> TimelineJobsTest.shown(main, R.id.BlogBody).equals(List.of(10003L, 10002L)), 10000));
	}

	@Test
	public void switchesToAnotherSignedInAccount() throws Exception {
		MainPage main = login("zhangsan@example.com", "zs123456");
		assertTrue(Host.runUntil(() -> signedIn("zhangsan@example.com"), 10000));
		// a stored account whose timeline this page never fetched
		TimelineJobsTest.other("lisi", "lisi2011");
		LoginAct act = accounts(main);
		row(act, "lisi").findViewById(R.id.Switch).performClick();
		assertEquals(MainPage.USER_SWITCHED, shadowOf(act).getResultCode());
		Host.returnResult(main, act);
		assertEquals("lisi", DataHolder.account.getName());
		assertEquals("李四", title(main));
		assertEquals("lisi", MyPreference.getLastLogin(main));
		assertTrue(Host.runUntil(() -> TimelineJobsTest.shown(main, R.id.BlogBody).equals(List.of(10003L, 10002L)), 10000));
	}

	@Test
	public void disconnectsConnectsAndRemovesAnAccount() throws Exception {
		MainPage main = login("zhangsan@example.com", "zs123456");
		assertTrue(Host.runUntil(() -> signedIn("zhangsan@example.com"), 10000));
		addAccount(main, "lisi", "lisi2011");
		LoginAct act = accounts(main);
		Button connect = row(act, "zhangsan@example.com").findViewById(R.id.Connect);
		// A connected account's button reads disconnect. Tapping it drops the account from the
		// lookup by login name, and the row is built again to read the new label, connect.
		assertEquals(act.getString(R.string.disconnect), connect.getText().toString());
		connect.performClick();
		Host.run(100);
		assertNull(TwitterAccount.getAccountByLoginName("zhangsan@example.com"));
		connect = row(act, "zhangsan@example.com").findViewById(R.id.Connect);
		assertEquals(act.getString(R.string.connect), connect.getText().toString());
		connect.performClick();
		// Reconnecting runs in the background, so the case waits for the account to be found again
		// and connected.
		assertTrue(Host.runUntil(() -> TwitterAccount.getAccountByLoginName("zhangsan@example.com") != null
				&& TwitterAccount.getAccountByLoginName("zhangsan@example.com").isConnected(), 10000));

		// the current account asks first
		row(act, "lisi").findViewById(R.id.Remove).performClick();
		// Removing the current account asks twice: first the removal dialog, then one titled
		// logoff_current_user. After both, DataHolder.account is null and the login is gone from
		// UserList, from the list and from the account table, while the other row remains.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(100);
		AlertDialog current = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.logoff_current_user), shadowOf(current).getTitle().toString());
		current.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(100);
		assertNull(DataHolder.account);
		assertFalse(TwitterAccount.UserList.containsKey("lisi"));
		assertNull(row(act, "lisi"));
		com.veldevan.MicroBlog.Database.DbConnector db = com.veldevan.MicroBlog.Database.DbConnector.getConnector(act);
		// The selection uses a placeholder for the login; a count of 0 shows the account row was
		// deleted from the database.
		android.database.Cursor c = db.queryAccount("login like ?", new String[] { "lisi" });
		assertEquals(0, c.getCount());
		c.close();
		db.close();
		assertNotNull(row(act, "zhangsan@example.com"));
	}

	@Test
	public void registerOpensTheBrowser() throws Exception {
		// Register needs no signed-in account, so LoginAct is built on its own; its tap must start
		// an ACTION_VIEW intent for an http page.
		LoginAct act = Robolectric.buildActivity(LoginAct.class).setup().get();
		act.findViewById(R.id.Register).performClick();
		Intent web = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().startsWith("http://"));
	}
}
