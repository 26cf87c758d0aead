/*
 * Drives the account screens through Robolectric against the app and server that AppTestBase
 * provides, together with its logIn and waitFor. Each test acts on real views: open sets up a
 * screen, type and click or tap act on it, and clickToast waits for the toast the action shows.
 * Screen changes are read from the app's queue of started activities, and each follow or
 * assertStarted consumes one entry in order. Server replies are checked through its SMS outbox,
 * and SMS delivery is simulated by receiveSms. The local UserInfo table is read back through
 * storedUser, which needs the tables that startApp creates.
 */
package com.raltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.util.UpDateService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, reset password, My, profile, settings, feedback. */
public class AccountTest extends AppTestBase {
	// users of stubs/appserver-data.json (password 123456)
	static final String ORDINARY = "13800000001", VIP = "13800000002", TEACHER = "13800000003";

	// ---- helpers -------------------------------------------------------------------------

	/** The app's start: creates the local tables (and restores a stored login). */
	private static void startApp() {
		// create() runs only onCreate, without start or resume, which is enough for the start
		// screen's setup work.
		Robolectric.buildActivity(StartMainActivity.class).create();
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> cls) {
		// setup() takes the screen through create, start, resume and visible, so its views are
		// laid out and accept clicks.
		return Robolectric.buildActivity(cls).setup();
	}

	/** The screen the app started last; fails when it is not of this class. */
	private <T extends Activity> ActivityController<T> follow(Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so a started screen can be
		// followed or asserted only once. The rebuilt activity receives that intent with its
		// extras.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private void assertStarted(Class<?> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	/**
	 * setText replaces the whole content, so passing "" clears the field.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		// performClick returns true only when a click listener ran, so the assertion fails on a
		// view with no handler.
		assertTrue(a.findViewById(id).performClick());
	}

	/** Taps the text the user sees: the view showing it, or the row holding it. */
	private static void tap(Activity a, String label) {
		// Finds the first TextView whose text equals the label exactly. It then climbs to the
		// nearest clickable ancestor, so tapping a row's caption clicks the row.
		View v = find(a.getWindow().getDecorView(), label);
		assertNotNull("no view shows " + label, v);
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		// isShown also checks every parent, so a row hidden for the current role fails here
		// instead of being clicked.
		assertTrue(v.isShown());
		v.performClick();
	}

	/**
	 * Depth-first and in child order: when two views show the same label, the first in layout
	 * order is returned.
	 */
	private static View find(View v, String label) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static void waitToast(String part) {
		// Checks only the latest toast, so a toast with the same text shown earlier already
		// satisfies it. The feedback test resets toasts for that reason.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(part));
	}

	/** Delivers an SMS with this body, as the phone's SMS_RECEIVED broadcast does (a real GSM PDU). */
	private void receiveSms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		// The address length is the number of digits, not of bytes, as the GSM address field
		// requires.
		pdu.write(from.length());
		pdu.write(0x81);
		// Digits are packed two per byte with each pair swapped, padded with F when the count is
		// odd. For example, the pair 1 and 0 of a sender starting with 10 becomes the string "01",
		// written as 0x01.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00); // PID
		pdu.write(0x08); // UCS2
		byte[] scts = { 0x51, 0x30, 0x70, 0x21, 0x43, 0x65, 0x00 };
		pdu.write(scts, 0, scts.length);
		byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
		// The user data length is a byte count: a body of n UTF-16 units gives 2n bytes.
		// write(int) keeps only the low 8 bits, so the body must stay within 127 units.
		pdu.write(ud.length);
		pdu.write(ud, 0, ud.length);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The PDU goes in as an Object[] of byte[] under "pdus" with format "3gpp", the form the
		// platform's SMS parsing reads from this broadcast.
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
	}

	/** The body of the last SMS the server texted to this mobile. */
	private String lastSms(String mobile) {
		List<String> out = server.getSmsOutbox();
		String last = out.get(out.size() - 1);
		// Outbox entries read "SMS to <mobile>: <body>". The assertion proves the newest one went
		// to this mobile, and the body is everything after the first ": ".
		assertTrue(last, last.startsWith("SMS to " + mobile + ": "));
		return last.substring(last.indexOf(": ") + 2);
	}

	/** The code in the last SMS the server texted to this mobile. */
	private String lastCode(String mobile) {
		// Keeps every digit of the body, which equals the code only when the body holds no other
		// digits.
		return lastSms(mobile).replaceAll("\\D", "");
	}

	private Cursor storedUser(String userId) {
		// Opens the app's own database file at getFilesDir plus getDbName. Columns 0 to 2 are
		// UserId, UserGid and UserLoginPass, read by index in the tests.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getFilesDir() + app.getDbName(), null);
		return db.rawQuery("select UserId,UserGid,UserLoginPass from UserInfo where UserId=?", new String[] { userId });
	}

	private ActivityController<UserLoginActivity> logInThroughScreen(String phone, String pass) {
		ActivityController<UserLoginActivity> login = open(UserLoginActivity.class);
		type(login.get(), R.id.sjhno, phone);
		type(login.get(), R.id.password, pass);
		// Returns as soon as the click is made, before the server answers, so callers wait on
		// isFinishing or a toast.
		click(login.get(), R.id.submit);
		return login;
	}

	/** Clicks and waits for the toast it shows. */
	private static String clickToast(Activity a, int id) {
		// The count is taken before the click, so a toast already on screen cannot end the wait,
		// unlike waitToast.
		int n = ShadowToast.shownToastCount();
		click(a, id);
		waitFor(() -> ShadowToast.shownToastCount() > n);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String tapToast(Activity a, String label) {
		int n = ShadowToast.shownToastCount();
		tap(a, label);
		waitFor(() -> ShadowToast.shownToastCount() > n);
		return ShadowToast.getTextOfLatestToast();
	}

	// ---- log in ------------------------------------------------------------------------

	@Test
	public void logInStoresTheUserOpensMyAndIsRestoredOnTheNextStart() {
		startApp();
		ActivityController<UserLoginActivity> login = logInThroughScreen(TEACHER, "123456");
		// The screen finishes only after the server accepts the login, and then My is the next
		// started screen.
		waitFor(() -> login.get().isFinishing());
		assertStarted(MyActivity.class);
		assertEquals("ok", app.getUserlogin());
		assertEquals("3", app.getCurrentUserId());
		assertEquals("4", app.getGid());
		Cursor stored = storedUser("3");
		assertTrue(stored.moveToFirst());
		assertEquals("4", stored.getString(1));

		// Clearing the in-memory login and starting again shows the start screen restoring it from
		// the stored row.
		app.setUserlogin("");
		app.setUserId("");
		app.setGid("");
		startApp();
		assertEquals("ok", app.getUserlogin());
		assertEquals("3", app.getCurrentUserId());
		assertEquals("4", app.getGid());
	}

	@Test
	public void logInChecksTheFieldsShowsTheServersRefusalAndOffersTheOtherWays() {
		startApp();
		Activity a = open(UserLoginActivity.class).get();
		type(a, R.id.password, "123456");
		// Both numbers are refused before any request: the first has 10 digits, and the second has
		// 11 but starts with 2.
		for (String phone : new String[] { "1380000000", "23800000001" }) {
			type(a, R.id.sjhno, phone);
			assertEquals("您好，请输入手机号！", clickToast(a, R.id.submit));
		}
		type(a, R.id.sjhno, ORDINARY);
		// A 5-character password is refused on the screen. A wrong 6-character one reaches the
		// server, whose refusal is shown and leaves the login empty and no screen started.
		type(a, R.id.password, "12345");
		assertEquals("您好，请输入正确的密码！", clickToast(a, R.id.submit));
		type(a, R.id.password, "654321");
		assertEquals("用户名或密码错误", clickToast(a, R.id.submit));
		assertEquals("登  录", text(a, R.id.submit));
		assertEquals("", app.getUserlogin());
		assertNull(shadowOf(app).getNextStartedActivity());

		assertTrue(tapToast(a, "微信").contains("微信登录此功能还未开发"));
		assertTrue(tapToast(a, "微博").contains("微博登录此功能还未开发"));
		assertTrue(tapToast(a, "QQ").contains("QQ登录此功能还未开发"));
		tap(a, "忘记密码？");
		assertStarted(RetrievePasswordActivity.class);
		tap(a, "注册新用户");
		assertStarted(UserRegistryActivity.class);

		// Once a login is set, opening the login screen finishes it at once and goes on to My.
		logIn("1", ORDINARY, "1", "");
		assertTrue(open(UserLoginActivity.class).get().isFinishing());
		assertStarted(MyActivity.class);
	}

	// ---- register ----------------------------------------------------------------------

	@Test
	public void registerWithTheTextedCodeLogsInAndTheAccountLogsInLater() {
		startApp();
		Activity a = open(UserRegistryActivity.class).get();
		type(a, R.id.sjhno, "13900000009");
		// The screen toasts once the server has texted a code. Replaying that same SMS through the
		// broadcast must make the screen copy the code into its field.
		assertTrue(clickToast(a, R.id.button2).contains("验证码已发送"));
		String code = lastCode("13900000009");
		receiveSms("10690000", lastSms("13900000009"));
		waitFor(() -> text(a, R.id.yanzheng).equals(code));
		type(a, R.id.messword, "abc123");
		click(a, R.id.button1);
		waitFor(a::isFinishing);
		assertEquals("ok", app.getUserlogin());
		String id = app.getCurrentUserId();
		Cursor stored = storedUser(id);
		assertTrue(stored.moveToFirst());
		assertEquals("abc123", stored.getString(2));
		// the log in screen it opens sees the login and goes on to My
		assertTrue(follow(UserLoginActivity.class).get().isFinishing());
		assertStarted(MyActivity.class);

		// Only the in-memory login is cleared; logging in again with the new password must give
		// back the same user id.
		app.setUserlogin("");
		ActivityController<UserLoginActivity> login = logInThroughScreen("13900000009", "abc123");
		waitFor(() -> login.get().isFinishing());
		assertEquals(id, app.getCurrentUserId());
	}

	@Test
	public void registerChecksPhonePasswordAndCodeAndListensForSmsOnlyWhileShown() {
		startApp();
		ActivityController<UserRegistryActivity> reg = open(UserRegistryActivity.class);
		Activity a = reg.get();
		// A 10-digit phone is refused first, then a 5-character password, each with its own
		// prompt.
		type(a, R.id.sjhno, "1390000001");
		type(a, R.id.messword, "abc123");
		assertEquals("您好，请输入您的手机号！", clickToast(a, R.id.button1));
		type(a, R.id.sjhno, "13900000008");
		type(a, R.id.messword, "abc12");
		assertEquals("您好，请输入您的密码！", clickToast(a, R.id.button1));
		type(a, R.id.messword, "abc123");
		assertTrue(clickToast(a, R.id.button2).contains("验证码已发送"));
		String body = lastSms("13900000008");
		// An empty code is refused on the screen, while a wrong four-digit one is sent to the
		// server and refused there.
		type(a, R.id.yanzheng, "");
		assertEquals("您好，请输入正确的验证码！", clickToast(a, R.id.button1));
		// the server, which made the code, refuses any other
		type(a, R.id.yanzheng, "0000");
		assertEquals("验证码不正确", clickToast(a, R.id.button1));
		assertEquals("", app.getUserlogin());

		// a phone already registered is refused by the server (a new code once the minute is over)
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		assertEquals("获取验证码", text(a, R.id.button2));
		type(a, R.id.sjhno, ORDINARY);
		assertTrue(clickToast(a, R.id.button2).contains("验证码已发送"));
		type(a, R.id.yanzheng, lastCode(ORDINARY));
		assertEquals("该手机号已注册，请直接登录", clickToast(a, R.id.button1));

		// away from the screen, an SMS no longer fills the field
		reg.pause();
		type(a, R.id.yanzheng, "");
		receiveSms("10690000", body);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("", text(a, R.id.yanzheng));
	}

	// ---- reset password ----------------------------------------------------------------

	@Test
	public void resetPasswordWithTheTextedCodeThenTheNewPasswordLogsIn() {
		startApp();
		Activity a = open(RetrievePasswordActivity.class).get();
		// The code and new-password row stays hidden until the server has accepted the phone and
		// sent a code.
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout3).getVisibility());
		type(a, R.id.sjhno, TEACHER);
		click(a, R.id.button2);
		waitFor(() -> a.findViewById(R.id.linearLayout3).getVisibility() == View.VISIBLE);
		type(a, R.id.messword, "newpass1");
		type(a, R.id.yanzheng, "0000");
		assertEquals("验证码不正确", clickToast(a, R.id.button1));
		String code = lastCode(TEACHER);
		receiveSms("10690000", lastSms(TEACHER));
		waitFor(() -> text(a, R.id.yanzheng).equals(code));
		click(a, R.id.button1);
		waitFor(a::isFinishing);
		assertStarted(UserLoginActivity.class);

		// The old password is refused after the reset, and only the new one logs in with the
		// teacher's group.
		logInThroughScreen(TEACHER, "123456");
		waitToast("用户名或密码错误");
		ActivityController<UserLoginActivity> login = logInThroughScreen(TEACHER, "newpass1");
		waitFor(() -> login.get().isFinishing());
		assertEquals("4", app.getGid());
	}

	@Test
	public void logInRegisterAndResetGiveTheirButtonsBackWhenOfflineOrTheServerIsDown() {
		startApp();
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the app see no connection. The original is restored below so
		// the later requests go out.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (Class<? extends Activity> cls : List.of(UserRegistryActivity.class, RetrievePasswordActivity.class)) {
			// the user closes the "no network" alert with back and taps the button
			Activity a = open(cls).get();
			assertEquals("您好，请输入您的手机号！", clickToast(a, R.id.button1));
		}
		shadowOf(cm).setActiveNetworkInfo(online);

		// With the server stopped, each button must end with the network-failure toast and return
		// the screen to its idle state. That means no dialog left showing, both buttons enabled
		// and their labels back to the values in screens.
		server.stop();
		Activity login = logInThroughScreen(ORDINARY, "123456").get();
		waitToast("网络连接失败！");
		assertTrue(login.findViewById(R.id.submit).isEnabled());
		assertEquals("登  录", text(login, R.id.submit));
		Object[][] screens = { { UserRegistryActivity.class, "注  册", "获取验证码" }, { RetrievePasswordActivity.class, "修改密码", "获取验证码" } };
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Activity a = open((Class<? extends Activity>) s[0]).get();
			type(a, R.id.sjhno, "13900000007");
			type(a, R.id.messword, "abc123");
			type(a, R.id.yanzheng, "1234");
			for (int id : new int[] { R.id.button1, R.id.button2 }) {
				assertEquals("网络连接失败！", clickToast(a, id));
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
				assertTrue(a.findViewById(R.id.button1).isEnabled() && a.findViewById(R.id.button2).isEnabled());
				assertEquals(s[1], text(a, R.id.button1));
				assertEquals(s[2], text(a, R.id.button2));
			}
		}
	}

	// ---- My ----------------------------------------------------------------------------

	@Test
	public void myShowsNameAndPhotoFromTheServerAndEachRowOpensItsScreen() {
		logIn("2", VIP, "3", "");
		Activity a = open(MyActivity.class).get();
		ImageView photo = (ImageView) a.findViewById(R.id.imageView3);
		waitFor(() -> text(a, R.id.UserName).equals("李会员"));
		// the server's photo replaces the placeholder head
		waitFor(() -> shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.head);
		// Each tap starts one screen and assertStarted consumes it, so the rows are checked in
		// this order without leftovers.
		Object[][] rows = { { "个人资料", UserInfoActivity.class }, { "我的消息", MyMessListActivity.class },
				{ "我的文章", UserNewsListActivity.class }, { "我的收藏", UserCollectionActivity.class },
				{ "我的订单", UserPaymentActivity.class }, { "设置", SSetActivity.class } };
		for (Object[] row : rows) {
			tap(a, (String) row[0]);
			assertStarted((Class<?>) row[1]);
		}
	}

	@Test
	public void myRowsFollowTheRole() {
		String[][] roles = { { "1", ORDINARY, "1" }, { "2", VIP, "3" }, { "3", TEACHER, "4" } };
		// visibility of: orders, VIP offer, my courses
		int[][] shown = { { View.VISIBLE, View.VISIBLE, View.GONE }, { View.VISIBLE, View.GONE, View.GONE },
				{ View.GONE, View.GONE, View.VISIBLE } };
		for (int i = 0; i < roles.length; i++) {
			logIn(roles[i][0], roles[i][1], roles[i][2], "");
			Activity a = open(MyActivity.class).get();
			assertEquals(roles[i][1], shown[i][0], a.findViewById(R.id.zhifu2).getVisibility());
			assertEquals(roles[i][1], shown[i][1], a.findViewById(R.id.openvip).getVisibility());
			assertEquals(roles[i][1], shown[i][2], a.findViewById(R.id.qun).getVisibility());
			// Only rows shown for that role are tapped, since tap asserts visibility.
			if (i == 0) {
				tap(a, "开通会员");
				assertStarted(OpenMemberActivity.class);
			}
			if (i == 2) {
				tap(a, "我的课程");
				assertStarted(UserKechengListActivity.class);
			}
		}
	}

	@Test
	public void mySendsAGuestToLogInAndLogsOutAUserTheServerDoesNotKnow() {
		startApp();
		open(MyActivity.class);
		assertStarted(UserLoginActivity.class);

		// The user is written only to the local table, so the server does not know it. My must
		// then clear the login, the user id and the stored row.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getFilesDir() + app.getDbName(), null);
		db.execSQL("insert into UserInfo(UserId,UserName,UserLoginPass,User_type,UserGid) values(?,?,?,?,?)",
				new Object[] { "99", "13800000099", "123456", "1", "1" });
		logIn("99", "13800000099", "1", "");
		open(MyActivity.class);
		waitFor(() -> app.getUserlogin().isEmpty());
		assertEquals("", app.getCurrentUserId());
		assertFalse(storedUser("99").moveToFirst());
	}

	// ---- profile -----------------------------------------------------------------------

	@Test
	public void profileShowsTheUserAndEachEditScreenSavesItsValue() {
		logIn("1", ORDINARY, "1", "");
		ActivityController<UserInfoActivity> info = open(UserInfoActivity.class);
		Activity a = info.get();
		waitFor(() -> text(a, R.id.UserName).equals("张小明"));
		assertEquals(ORDINARY, text(a, R.id.usernameinfo));
		assertEquals("13800000001", text(a, R.id.lxfs));
		assertEquals("北京市海淀区中关村大街1号", text(a, R.id.TextView04));

		edit(info, "昵称", UserModifyInfoUserRealNameActivity.class, "张小明", "张大明", R.id.UserName, "请输入昵称");
		edit(info, "联系电话", UserModifyu_mobileActivity.class, "13800000001", "13911112222", R.id.lxfs, "请输入联系电话");
		edit(info, "地址", UserModifyuseraddrActivity.class, "北京市海淀区中关村大街1号", "天津市和平区", R.id.TextView04, "请输入地址");

		tap(a, "修改全部资料");
		ActivityController<UsermodifyInfoActivity> allScreen = follow(UsermodifyInfoActivity.class);
		Activity all = allScreen.get();
		waitFor(() -> text(all, R.id.title).equals("张大明"));
		assertEquals("13911112222", text(all, R.id.lxfs));
		assertEquals("天津市和平区", text(all, R.id.content));
		type(all, R.id.title, "");
		assertEquals("请输入昵称", tapToast(all, "保  存"));
		type(all, R.id.title, "小明");
		type(all, R.id.content, "杭州市西湖区");
		// Checked before saving, so a reload on resume would show up as the typed value being
		// replaced.
		keepsTypingOverPauseAndResume(allScreen, R.id.title, "小明");
		tap(all, "保  存");
		waitFor(all::isFinishing);
		// The profile screen reloads on resume, which is how the saved values reach it.
		info.pause().resume();
		waitFor(() -> text(a, R.id.UserName).equals("小明"));
		assertEquals("杭州市西湖区", text(a, R.id.TextView04));
		assertEquals("13911112222", text(a, R.id.lxfs));
	}

	/** The user leaves the edit screen and comes back: what they typed is still there. */
	private static void keepsTypingOverPauseAndResume(ActivityController<? extends Activity> screen, int id, String typed) {
		screen.pause().resume();
		// Waits for the dialog opened on resume to close, so any reload has finished before the
		// field is read.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(typed, text(screen.get(), id));
	}

	/** Opens one edit screen from its profile row: it loads the value, refuses empty with its own prompt, saves the new one. */
	private <T extends Activity> void edit(ActivityController<UserInfoActivity> info, String row, Class<T> cls,
			String old, String now, int shownId, String prompt) {
		tap(info.get(), row);
		ActivityController<T> screen = follow(cls);
		Activity e = screen.get();
		waitFor(() -> text(e, R.id.title).equals(old));
		// A single space is refused like an empty field, so the screen checks the trimmed text.
		type(e, R.id.title, " ");
		assertEquals(prompt, tapToast(e, "保  存"));
		type(e, R.id.title, now);
		keepsTypingOverPauseAndResume(screen, R.id.title, now);
		tap(e, "保  存");
		waitFor(e::isFinishing);
		info.pause().resume();
		waitFor(() -> text(info.get(), shownId).equals(now));
	}

	// ---- settings ----------------------------------------------------------------------

	@Test
	public void settingsShowTheVersionOfferTheUpdateAndOpenFeedbackAndAboutUs() {
		logIn("1", ORDINARY, "1", "");
		Activity a = open(SSetActivity.class).get();
		// The installed version shows as "V 1". The server's newer version 2 brings the update
		// dialog, whose positive button starts UpDateService with the download URL extra.
		assertEquals("V 1", text(a, R.id.TextView02));
		waitFor(() -> text(a, R.id.textView3).equals("New V2.0"));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(update).getMessage().toString().contains("更新版本：2"));
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpDateService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getStringExtra("Key_Down_Url").endsWith("/down/raltenex.apk"));

		tap(a, "意见反馈");
		assertStarted(GuestBookInfoActivity.class);
		tap(a, "关于我们");
		assertStarted(ArtViewActivity.class);
		// The about-us row passes its article id through the static field rather than the intent.
		assertEquals("54", ArtViewActivity.id);
	}

	// ---- feedback ----------------------------------------------------------------------

	@Test
	public void feedbackRefusesTooShortThenSendsAndClearsTheField() {
		logIn("1", ORDINARY, "1", "");
		Activity a = open(GuestBookInfoActivity.class).get();
		// A one-character message is refused. A sent one clears the field and gives the button its
		// label back.
		type(a, R.id.editText2, "好");
		assertEquals("您好，请输入留言内容！", clickToast(a, R.id.button1));
		type(a, R.id.editText2, "课程很好，希望多一些直播");
		assertTrue(clickToast(a, R.id.button1).contains("提交成功"));
		assertEquals("", text(a, R.id.editText2));
		assertEquals("提   交", text(a, R.id.button1));

		// the server down: feedback and My say so and give their controls back
		server.stop();
		type(a, R.id.editText2, "课程很好，希望多一些直播");
		assertEquals("网络连接失败！", clickToast(a, R.id.button1));
		assertTrue(a.findViewById(R.id.button1).isEnabled());
		assertEquals("提   交", text(a, R.id.button1));
		// Without this reset, the failure toast just shown would satisfy the waitToast for My at
		// once.
		ShadowToast.reset();
		open(MyActivity.class);
		waitToast("网络连接失败！");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void feedbackSendsAGuestToLogIn() {
		// A guest opening feedback is sent to log in. After coming back, the button reads as a
		// login button and sends there again.
		ActivityController<GuestBookInfoActivity> book = open(GuestBookInfoActivity.class);
		assertStarted(UserLoginActivity.class);
		book.pause().resume();
		assertEquals("登录", text(book.get(), R.id.button1));
		click(book.get(), R.id.button1);
		assertStarted(UserLoginActivity.class);
	}
}
