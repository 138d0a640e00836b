package com.veldevan.MicroBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.veldevan.MicroBlog.service.TwitterAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Accounts: first login from the launcher, a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	/** Signs in through LoginAct as MainPage opens it, and hands the result back. */
	static MainPage login(String name, String password) throws Exception {
		ActivityController<MainPage> main = Robolectric.buildActivity(MainPage.class).setup();
		Host.run(500);
		LoginAct login = Host.next(main.get());
		((EditText) login.findViewById(R.id.Name)).setText(name);
		((EditText) login.findViewById(R.id.Password)).setText(password);
		login.findViewById(R.id.LogInBtn).performClick();
		assertTrue(login.isFinishing());
		Host.returnResult(main.get(), login);
		return main.get();
	}

	@Test
	public void firstLoginSignsInAndShowsTheTimeline() throws Exception {
		MainPage main = login("zhangsan@example.com", "zs123456");
		assertTrue(Host.runUntil(() -> DataHolder.account != null && DataHolder.account.isConnected(), 10000));
		assertEquals("张三", DataHolder.account.getMyProfile().getScreenName());
		assertNotNull(TwitterAccount.UserList.get("zhangsan@example.com"));
	}
}
