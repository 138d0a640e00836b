/*
 * Drives the data export end to end. Each test signs in through AccountJobsTest.connect, then
 * starts an export either from MainPage's menu (answering its dialogs) or by calling exportData
 * directly. It then reads the serialized objects back from EXPORT, or opens them through
 * DirExplorerPage and BrowseExportPage. Stopping the server with Host.stopServer makes the fetch
 * fail, which checks that a failed or cancelled export posts no finished notification and leaves
 * an earlier export whole.
 */
package com.veldevan.MicroBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.veldevan.MicroBlog.service.TwitterService;
import com.veldevan.MicroBlog.twitter.Status;
import com.veldevan.MicroBlog.twitter.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;

/** Export of one's own data, the directory picker for exports, and browsing an export offline. */
public class ExportJobsTest extends Host {
	/**
	 * The export folder is named after the signed-in user's screen name, and the trailing slash is
	 * part of the value: the intent extras are compared with this exact string.
	 */
	static final String EXPORT = TwitterService.APP_FOLDER + "export/张三/";
	MainPage main;

	@Before
	public void setUp() throws Exception {
		// Every test below uses DataHolder.account right away, so connect must leave a connected
		// account in place.
		main = AccountJobsTest.connect("zhangsan@example.com", "zs123456");
	}

	/**
	 * Robolectric shadows this manager, so shadowOf(...).getNotification(id) reads back what the
	 * app posted under that id.
	 */
	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Starts the export from the menu, off Wi-Fi, confirming both questions. */
	void startExport() {
		WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched off before the menu item is chosen; the two positive clicks below
		// answer the two dialogs that follow.
		wifi.setWifiEnabled(false);
		main.onOptionsItemSelected(new RoboMenuItem(MainPage.MENU_EXPORTDATA));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the looper lets the first answer's handler show the next dialog before
		// getLatestAlertDialog is read again.
		Host.run(50);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(50);
	}

	static Object readFirst(String file) throws Exception {
		// Returns only the first object of the file; the merge check further down reads a whole
		// file by looping until EOFException.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(EXPORT + file))) {
			return in.readObject();
		}
	}

	@Test
	public void exportWritesStatusesFavouritesProfileAndPicturesThenNotifies() throws Exception {
		// a head picture of one's own, so that there is a picture to export
		Bitmap head = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		// A solid fill gives the bitmap real content to upload.
		head.eraseColor(0xffcc3333);
		String before = DataHolder.account.getMyProfile().getProfileImageUrl();
		DataHolder.account.updateUserHeadBmp(main, head, null, 0);
		// A changed profile image URL shows that the upload has finished; that URL is later the
		// key under which pic_path_map records the picture.
		assertTrue(Host.runUntil(() -> !before.equals(DataHolder.account.getMyProfile().getProfileImageUrl()), 20000));
		String url = DataHolder.account.getMyProfile().getProfileImageUrl();

		startExport();
		// The export is expected to post notification 10307 when it is done; waiting up to 30 s
		// covers statuses, favourites, profile and pictures.
		assertTrue(Host.runUntil(() -> shadowOf(notifications()).getNotification(10307) != null, 30000));
		Notification n = shadowOf(notifications()).getNotification(10307);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The notification's content intent must open BrowseExportPage on exactly EXPORT.
		assertEquals(BrowseExportPage.class.getName(), open.getComponent().getClassName());
		assertEquals(EXPORT, open.getStringExtra("com.veldevan.microblog.extra_exported_dir"));

		// Checks the first object of each file: mystatus starts with status 10002, myfavourite
		// with 10001, and myprofile holds the signed-in user.
		assertEquals(10002L, ((Status) readFirst("mystatus")).getId());
		assertEquals(10001L, ((Status) readFirst("myfavourite")).getId());
		assertEquals("张三", ((User) readFirst("myprofile")).getScreenName());
		@SuppressWarnings("unchecked")
		HashMap<String, String> pics = (HashMap<String, String>) readFirst("pic_path_map");
		// pic_path_map maps a picture URL to its local file; the new head picture must be there,
		// non-empty, inside the export's pics0 folder.
		File pic = new File(pics.get(url));
		assertEquals(new File(EXPORT + "pics0").getAbsolutePath(), pic.getParent());
		assertTrue(pic.length() > 0);

		// exporting again merges with the earlier file: the new status first, the others once
		boolean[] posted = { false };
		// publishStatus reports through this handler, and a message whose obj is null is taken as
		// success.
		DataHolder.account.publishStatus(main, 0, "又一条", 200f, 200f, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				posted[0] = m.obj == null;
			}
		}, 0);
		assertTrue(Host.runUntil(() -> posted[0], 20000));
		// Called directly, without the menu dialogs. The file is read right after it returns with
		// no looper run, so the test relies on the call having written it.
		DataHolder.account.exportData(-1);
		List<String> texts = new ArrayList<>();
		// Reads every Status until EOFException ends the stream.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(EXPORT + "mystatus"))) {
			while (true)
				texts.add(((Status) in.readObject()).getText());
		} catch (java.io.EOFException end) {
		}
		// The expected list holds the new text first and the earlier one once, so statuses already
		// in the previous file are not written twice.
		assertEquals(Arrays.asList("又一条", "周末去香山爬山，红叶正好。"), texts);
	}

	@Test
	public void cancellingAnExportThatCannotReachTheServerAborts() throws Exception {
		// With the server stopped, after 500 ms the latest dialog is the export's progress dialog.
		// Cancelling it must end in the cancelled toast, with no finished notification.
		Host.stopServer();
		startExport();
		Host.run(500);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		assertTrue(Host.runUntil(() -> "导出已取消".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertNull(shadowOf(notifications()).getNotification(10307));
	}

	@Test
	public void anExportThatCannotReachTheServerStopsByItselfAsAborted() throws Exception {
		// first with an earlier export to merge with, then without one
		DataHolder.account.exportData(-1);
		// A first, successful export leaves a mystatus file whose first id is kept for the
		// comparison below.
		long first = ((Status) readFirst("mystatus")).getId();
		Host.stopServer();
		startExport();
		assertTrue(Host.runUntil(() -> "导出已取消".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// the earlier export is kept whole
		assertEquals(first, ((Status) readFirst("mystatus")).getId());
		assertEquals(10001L, ((Status) readFirst("myfavourite")).getId());
		// Removing mystatus makes the second run go through the case with no earlier status file
		// to merge with.
		new File(EXPORT + "mystatus").delete();
		// Resetting the toast keeps the wait below from matching the toast of the first failed
		// run.
		ShadowToast.reset();
		startExport();
		assertTrue(Host.runUntil(() -> "导出已取消".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertNull(shadowOf(notifications()).getNotification(10307));
	}

	@Test
	public void anExportIsFoundInTheDirectoryPickerAndBrowsedOffline() throws Exception {
		DataHolder.account.exportData(-1);
		main.onOptionsItemSelected(new RoboMenuItem(MainPage.MENU_VIEW_EXPORTED));
		// Host.next starts the activity the menu asked for, here the directory picker.
		DirExplorerPage dirs = Host.next(main);
		assertEquals("请选择要浏览的导出目录", ShadowToast.getTextOfLatestToast());
		ListView list = dirs.findViewById(R.id.FileList);
		// The picker fills its list asynchronously; it must end up with exactly one entry, the
		// user's export folder.
		assertTrue(Host.runUntil(() -> UserJobsTest.shown(list, "fileName").equals(Arrays.asList("张三")), 20000));
		list.performItemClick(null, 0, 0);
		// Tapping a folder picks it and closes the picker.
		assertTrue(dirs.isFinishing());
		BrowseExportPage browse = Host.next(dirs);
		// Host.lastStarted is the intent next used, so the picked folder can be checked as it was
		// passed.
		assertEquals(EXPORT, Host.lastStarted.getStringExtra("com.veldevan.microblog.extra_exported_dir"));

		// the server is gone: everything below comes from the files
		Host.stopServer();
		// Profile name and city are read from the export, since the server is already stopped.
		assertEquals("张三", UserJobsTest.text(browse, R.id.EditProfile));
		assertEquals("北京 海淀", UserJobsTest.text(browse, R.id.City));
		browse.findViewById(R.id.Compose).performClick();
		// Compose shows the exported statuses (10002) and Refresh the favourites (10001); pressing
		// Compose again checks that the page switches back.
		assertEquals(Arrays.asList(10002L), UserJobsTest.shown(browse.findViewById(R.id.BlogBody), "id"));
		browse.findViewById(R.id.Refresh).performClick();
		assertEquals(Arrays.asList(10001L), UserJobsTest.shown(browse.findViewById(R.id.BlogBody), "id"));
		browse.findViewById(R.id.Compose).performClick();
		assertEquals(Arrays.asList(10002L), UserJobsTest.shown(browse.findViewById(R.id.BlogBody), "id"));
	}

	@Test
	public void theBrowsePageShowsTheExportANewIntentNames() throws Exception {
		DataHolder.account.exportData(-1);
		// first opened on a directory that holds no export
		Intent other = new Intent(RuntimeEnvironment.getApplication(), BrowseExportPage.class)
				.putExtra("com.veldevan.microblog.extra_exported_dir", TwitterService.APP_FOLDER + "export/");
		// The page is first opened on the export root, which holds no profile, so City stays
		// empty.
		ActivityController<BrowseExportPage> page = Robolectric.buildActivity(BrowseExportPage.class, other).setup();
		assertEquals("", UserJobsTest.text(page.get(), R.id.City));
		// newIntent with the user's folder must reload the page that is already open, without
		// building a new activity.
		page.newIntent(new Intent(other).putExtra("com.veldevan.microblog.extra_exported_dir", EXPORT));
		assertEquals("张三", UserJobsTest.text(page.get(), R.id.EditProfile));
		assertEquals("北京 海淀", UserJobsTest.text(page.get(), R.id.City));
		page.get().findViewById(R.id.Compose).performClick();
		assertEquals(Arrays.asList(10002L), UserJobsTest.shown(page.get().findViewById(R.id.BlogBody), "id"));
	}

	@Test
	public void aFolderPickedThatHoldsNoExportIsBrowsedEmpty() throws Exception {
		DataHolder.account.exportData(-1);
		main.onOptionsItemSelected(new RoboMenuItem(MainPage.MENU_VIEW_EXPORTED));
		DirExplorerPage dirs = Host.next(main);
		ListView list = dirs.findViewById(R.id.FileList);
		assertTrue(Host.runUntil(() -> UserJobsTest.shown(list, "fileName").equals(Arrays.asList("张三")), 20000));
		// the folder above the export is chosen with the select button
		dirs.findViewById(R.id.Select).performClick();
		BrowseExportPage browse = Host.next(dirs);
		assertEquals(TwitterService.APP_FOLDER + "export/", Host.lastStarted.getStringExtra("com.veldevan.microblog.extra_exported_dir"));
		browse.findViewById(R.id.Compose).performClick();
		// A folder with no export files gives empty status and favourite lists rather than an
		// error.
		assertTrue(UserJobsTest.shown(browse.findViewById(R.id.BlogBody), "id").isEmpty());
		browse.findViewById(R.id.Refresh).performClick();
		assertTrue(UserJobsTest.shown(browse.findViewById(R.id.BlogBody), "id").isEmpty());
	}
}
