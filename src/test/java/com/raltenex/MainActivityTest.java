/*
 * Robolectric tests that reach the home screen through the start screen and check it against the
 * server's data: the news list, the VIP video grid, the banner pager, the update offer, the
 * back-key quit prompt, the bottom buttons and the IM token fetch. startHome builds MainActivity
 * from the intent the start screen launched. It then polls until both lists have rows and the
 * pager has an adapter, so later assertions see laid-out views; the home and homeScreen fields
 * keep that activity for the helpers. The update tests go on from the version dialog to run
 * UpDateService under a ServiceController and read the notification it posts. The article tests
 * open ArtViewActivity from a news row or from a preset id.
 */
package com.raltenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.raltenex.lib.CustomDialog;
import com.util.UpDateService;

import io.rong.imkit.IMSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, update download and article view, each reached from the start screen. */
public class MainActivityTest extends AppTestBase {
	/**
	 * Set by startHome; list, pager and nextActivity all read it, so they work only after
	 * startHome has run in the same test.
	 */
	private MainActivity home;
	/**
	 * Kept so a test can drive the lifecycle of this same instance, as the banner test does with
	 * pause, stop and destroy.
	 */
	private ActivityController<MainActivity> homeScreen;

	/** Start screen, forward, home with the server's news and VIP videos laid out. */
	private MainActivity startHome() {
		// Home is built from the intent the start screen started, so it receives whatever extras
		// that screen put in.
		Intent next = StartMainActivityTest.startAndForward();
		homeScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
		home = homeScreen.get();
		// Rows appear only after the server answers arrive, so the test polls until both adapter
		// views have children and the pager has an adapter; asserting any earlier would see empty
		// views.
		waitFor(() -> list(R.id.listView1).getChildCount() > 0 && list(R.id.gridView1).getChildCount() > 0
				&& pager().getAdapter() != null);
		return home;
	}

	private AdapterView<?> list(int id) {
		return (AdapterView<?>) home.findViewById(id);
	}

	private ViewPager pager() {
		return (ViewPager) home.findViewById(R.id.vp);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private Intent nextActivity() {
		// Robolectric hands each started intent out once, so repeated calls return successive
		// intents and then null when none are left.
		return shadowOf(home).getNextStartedActivity();
	}

	/** Whether every request the app has sent through FinalHttp has had its answer. */
	private static boolean requestsAnswered() {
		// Looks for pending requests by scanning live threads for a class name under the FinalHttp
		// prefix; it returns false at the first match and true when there is none.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith("net.tsz.afinal.FinalHttp")) {
				return false;
			}
		}
		return true;
	}

	private static CustomDialog latestCustomDialog() {
		// getLatestDialog gives null when no dialog was made, and null fails the instanceof check,
		// so the assertion covers that case as well.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof CustomDialog);
		return (CustomDialog) d;
	}

	private static AlertDialog versionDialog() {
		// Searches all shown dialogs rather than only the latest, since other dialogs may open
		// after the version one; returns the first showing AlertDialog whose message holds the
		// update text, or null, which the no-update test asserts.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("更新版本")) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private void saveLogin(String userId, String name, String gid, String token) {
		// Opens the same file the app uses (files dir plus db name); CREATE IF NOT EXISTS lets
		// this run whether or not the app has already made the table.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getFilesDir() + app.getDbName(), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS UserInfo(_id integer primary key autoincrement,UserId varchar(80), UserName varchar(20),UserLoginName varchar(50),UserLoginPass varcher(80),User_sex varcher(5), User_Birthday varchar(30),User_photo varchar(100),User_type varchar(80),User_Mobile varchar(20),User_Addr varchar(100),User_QQ varchar(50),addTime varchar(30),netId varchar(80),Usertoken varchar(80),Usermoney varchar(10),UserGid varchar(80))");
		// The login name repeats the user name, the password is fixed and the type is 1; passing
		// an empty token makes home fetch one, as the token test needs.
		db.execSQL("insert into UserInfo(UserId,UserName,UserLoginName,UserLoginPass,User_type,addTime,Usertoken,UserGid)"
				+ " values(?,?,?,?,'1','2015-03-07',?,?)", new Object[] { userId, name, name, "123456", token, gid });
		db.close();
	}

	@Test
	public void homeShowsServerAdsNewsAndVipVideosAndTurnsTheBanner() throws Exception {
		startHome();
		AdapterView<?> news = list(R.id.listView1);
		// Four news items and two VIP videos come from the server data, and the first row of each
		// is checked field by field.
		assertEquals(4, news.getAdapter().getCount());
		assertEquals("期中考试复习要点", text(news.getChildAt(0), R.id.title));
		assertEquals("2015-03-15", text(news.getChildAt(0), R.id.time));
		AdapterView<?> vip = list(R.id.gridView1);
		assertEquals(2, vip.getAdapter().getCount());
		View first = vip.getChildAt(0);
		assertEquals("VIP数学精讲第二课", text(first, R.id.title));
		assertEquals("30", text(first, R.id.jiage));
		assertEquals("王老师", text(first, R.id.laoshi));

		// The banner advances on its own timer, so the test polls until it moves from item 0 to 1
		// instead of sleeping.
		waitFor(() -> pager().getCurrentItem() == 1);

		// leaving home stops the banner's timer
		homeScreen.pause().stop().destroy();
		// The executor is private, so reflection reads it; after destroy it must report shutdown,
		// or the banner would keep ticking.
		java.lang.reflect.Field timer = MainActivity.class.getDeclaredField("scheduledExecutorService");
		timer.setAccessible(true);
		assertTrue(((java.util.concurrent.ExecutorService) timer.get(home)).isShutdown());
	}

	@Test
	public void withTheServerDownHomeClosesItsTokenDialog() {
		// With the server stopped before home is built, every request home sends fails.
		server.stop();
		Robolectric.buildActivity(MainActivity.class).setup();
		// First wait for the FinalHttp threads to end, then idle the main looper so their failure
		// callbacks run before the dialogs are checked.
		waitFor(MainActivityTest::requestsAnswered);
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// A dialog may still show only if the user can cancel it; a showing dialog that cannot
			// be cancelled would block the screen.
			assertFalse(d.isShowing() && !shadowOf(d).isCancelable());
		}
	}

	@Test
	public void withoutServerAdsShowsTheThreeFallbackBanners() {
		// With no ads from the server, home uses three banners of its own, so the pager counts 3
		// and the third dot shows.
		server.clear("ads");
		startHome();
		assertEquals(3, pager().getAdapter().getCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.v_dot2).getVisibility());
	}

	@Test
	public void vipVideoPlaysForVipAndTeacherOthersGetTheMembershipPrompt() {
		startHome();
		View row = list(R.id.gridView1).getChildAt(0);

		// With the gid the setup leaves in place, the click gives the membership prompt rather
		// than the video.
		row.performClick();
		CustomDialog prompt = latestCustomDialog();
		assertEquals("会员提示", text(prompt.getWindow().getDecorView(), R.id.ctitle));
		prompt.findViewById(R.id.negativeButton).performClick(); // 开通
		assertFalse(prompt.isShowing());
		assertEquals(OpenMemberActivity.class.getName(), nextActivity().getComponent().getClassName());

		// Gids 3 and 4 are the member and teacher gids MyContentTest logs in with; both play the
		// first video, whose id is 402.
		for (String gid : new String[] { "3", "4" }) {
			app.setGid(gid);
			row.performClick();
			assertEquals(ShowVideoActivity.class.getName(), nextActivity().getComponent().getClassName());
			assertEquals("402", ShowVideoActivity.getId());
		}
	}

	@Test
	public void newerServerVersionOffersUpdateWhichStartsTheDownload() {
		startHome();
		AlertDialog dialog = versionDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 现在更新
		// Runs the work the button click posted, so the service start is queued before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpDateService.class.getName(), service.getComponent().getClassName());
		// The download URL is the web URL plus a fixed path, and the app name is passed on for the
		// notification.
		assertEquals(app.getWebUrl() + "/down/raltenex.apk", service.getStringExtra("Key_Down_Url"));
		assertEquals(app.getAppName(), service.getStringExtra("Key_App_Name"));
	}

	@Test
	public void noUpdateOfferWhenTheAppIsAsNewAsTheServerVersion() {
		// Sets the installed versionCode to 2, which the assertion confirms the app reads, so it
		// is no older than the server's version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		assertEquals(2, app.getVersionCode());
		startHome();
		waitFor(MainActivityTest::requestsAnswered);
		shadowOf(Looper.getMainLooper()).idle(); // the answers' callbacks, the version one among them
		assertNull(versionDialog());
	}

	@Test
	public void backAsksBeforeQuitting() {
		startHome();
		// A full press, down then up, raises the prompt without finishing the activity.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(home.isFinishing());
		CustomDialog ask = latestCustomDialog();
		assertTrue(ask.isShowing());
		ask.findViewById(R.id.negativeButton).performClick(); // 点错了
		assertFalse(ask.isShowing());
		assertFalse(home.isFinishing());

		// A second press; confirming this time finishes home.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		latestCustomDialog().findViewById(R.id.positiveButton).performClick(); // 马上退出
		assertTrue(home.isFinishing());
	}

	@Test
	public void bottomButtonsOpenTheirScreens() {
		startHome();
		// Each row holds a button id, the screen it must open, and the article id it must set, or
		// null for screens that take none.
		Object[][] buttons = { { R.id.TextView01, TheteacherActivity.class, "0" }, { R.id.TextView02, TheteacherActivity.class, "4" },
				{ R.id.TextView03, TheteacherActivity.class, "2" }, { R.id.TextView04, TheteacherActivity.class, "1" },
				{ R.id.TextView05, TheteacherActivity.class, "3" }, { R.id.xuexi, TheteacherActivity.class, "0" },
				{ R.id.TextView06, DirectoryActivity.class, null }, { R.id.wt, RongsationListActivity.class, null },
				{ R.id.wo, MyActivity.class, null } };
		for (Object[] b : buttons) {
			// Resetting to "x" before each click proves that this click set the id, not an earlier
			// one.
			TheteacherActivity.setArtID("x");
			// performClick returns true only when a click listener is attached.
			assertTrue(home.findViewById((Integer) b[0]).performClick());
			assertEquals(((Class<?>) b[1]).getName(), nextActivity().getComponent().getClassName());
			if (b[2] != null) {
				assertEquals(b[2], TheteacherActivity.getArtID());
			}
		}
	}

	@Test
	public void savedLoginWithoutTokenFetchesStoresAndConnectsIt() {
		saveLogin("2", "13800000002", "3", "");
		startHome();
		// The IM session gets user id 2 only once home has fetched a token and connected.
		waitFor(() -> "2".equals(IMSession.getUserId()));
		String token = app.getToken();
		// Any fetched token passes; the test asks only that it has at least five characters.
		assertTrue(token.length() >= 5);
		assertEquals(token, IMSession.getToken());
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getFilesDir() + app.getDbName(), null);
		// The fetched token must also be written back to that user's row.
		Cursor c = db.rawQuery("select Usertoken from UserInfo where UserId=?", new String[] { "2" });
		assertTrue(c.moveToFirst());
		assertEquals(token, c.getString(0));
		c.close();
		db.close();
	}

	// ---- update download ----

	private UpDateService download(Intent intent) {
		// create, then one start command with flags 0 and start id 1.
		ServiceController<UpDateService> c = Robolectric.buildService(UpDateService.class, intent).create();
		c.startCommand(0, 1);
		final UpDateService service = c.get();
		// The service stops itself when the download ends either way, so that is the signal to
		// check results.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	private String notificationTitle() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification must exist; its title is read by inflating the RemoteViews.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		return text(n.contentView.apply(app, null), R.id.notificationTitle);
	}

	@Test
	public void updateDownloadsTheFileWithItsNotificationAndOffersToInstall() throws Exception {
		startHome();
		versionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The intent home started when update was chosen.
		download(shadowOf(app).getNextStartedService());

		assertEquals(app.getAppName() + "下载完成，点击安装", notificationTitle());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		File saved = new File(install.getData().getPath());
		// The saved file must match, byte for byte, the file the server hands out.
		assertArrayEquals(Files.readAllBytes(new File("stubs/www/down/raltenex.apk").toPath()),
				Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void failedDownloadSaysSoAndSavesNothing() {
		Intent intent = new Intent(app, UpDateService.class);
		intent.putExtra("Key_App_Name", app.getAppName());
		// No file of this name is served, so the download fails.
		intent.putExtra("Key_Down_Url", app.getWebUrl() + "/down/missing.apk");
		UpDateService service = download(intent);
		assertEquals(app.getAppName() + "下载失败", notificationTitle());
		assertNull(shadowOf(app).getNextStartedActivity());
		// A failed download must leave no partial file in external storage.
		assertFalse(new File(service.getExternalFilesDir(null), "missing.apk").exists());
	}

	// ---- article view ----

	@Test
	public void newsRowOpensTheArticleWithTitleTimeAndBody() {
		startHome();
		list(R.id.listView1).getChildAt(0).findViewById(R.id.title).performClick();
		Intent intent = nextActivity();
		assertEquals(ArtViewActivity.class.getName(), intent.getComponent().getClassName());
		final ArtViewActivity art = Robolectric.buildActivity(ArtViewActivity.class, intent).setup().get();
		// Title and body load from the server after start, so the test waits for the title to
		// fill.
		waitFor(() -> text(art.getWindow().getDecorView(), R.id.Arttitle).length() > 0);
		assertEquals("期中考试复习要点", text(art.getWindow().getDecorView(), R.id.Arttitle));
		assertEquals("2015-03-15", text(art.getWindow().getDecorView(), R.id.ArtTitleTime));
		WebView body = (WebView) art.findViewById(R.id.ArtCont);
		// The body goes in through loadDataWithBaseURL, so the last such call holds the article
		// text.
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("第一章至第五章为重点"));
	}

	@Test
	public void unknownArticleShowsTheServerMessage() {
		// The id is static and set before launch; 999 has no article, so the server's message
		// appears as a toast.
		ArtViewActivity.setId("999");
		Robolectric.buildActivity(ArtViewActivity.class).setup();
		waitFor(() -> "文章不存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
