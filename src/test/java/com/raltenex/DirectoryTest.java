/*
 * Tests the friend directory, its search, the receiver-picking screen and the group-send screen
 * against the base class's local server, checking the views and then the server or the local
 * database. Setup runs the start screen once to create the local tables and logs in user 1 with no
 * token. The static api and enc helpers, which ChatTest also imports, call the server's index.php
 * directly so a test can change server data first or read back what the app sent. receivers()
 * reads the QunUserInfo table that ticks on the picking screen write into and that a successful
 * send clears.
 */
package com.raltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenex.lib.directory.SideBar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The directory and group send, against the server stand-in (stubs/appserver-data.json). */
public class DirectoryTest extends AppTestBase {

	@Before
	public void loggedInWithTables() {
		// the local tables come from the start screen, as on a phone
		Robolectric.buildActivity(StartMainActivity.class).create().destroy();
		// User 1 begins with three friends (users 2, 3 and 4), which the row counts below rely on.
		logIn("1", "13800000001", "1", "");
	}

	/** Asks the server stand-in directly (what another user did, or what the app left there). */
	static JSONObject api(Applicationi app, String query) throws Exception {
		// index.php is appended straight to getJumpUrl and query values are not encoded here, so
		// callers pass non-ASCII values through enc.
		HttpURLConnection c = (HttpURLConnection) new URL(app.getJumpUrl() + "index.php?app=1&" + query).openConnection();
		try (InputStream in = c.getInputStream()) {
			// The whole body is read as UTF-8 and must be one JSON object; an HTTP error status
			// makes getInputStream throw, which fails the test.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static String enc(String s) throws Exception {
		// Form encoding in UTF-8: a space becomes + and each Chinese character becomes three %XX
		// bytes.
		return URLEncoder.encode(s, "UTF-8");
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.main_lv);
	}

	private static int count(Activity a) {
		ListAdapter ad = list(a).getAdapter();
		// Gives -1, unlike ChatTest's count, when no adapter is set, so open keeps waiting and
		// rowOf's loop runs zero times.
		return ad == null ? -1 : ad.getCount();
	}

	private static View row(Activity a, int pos) {
		return list(a).getAdapter().getView(pos, null, list(a));
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Builds every row afresh and compares exact names; -1 when no row shows that name.
	 */
	private static int rowOf(Activity a, String name) {
		for (int i = 0; i < count(a); i++) {
			if (name(row(a, i)).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The receivers kept in the local QunUserInfo table. */
	private List<String> receivers() {
		// The database path is the files directory and the database name joined as they are.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getFilesDir() + app.getDbName(), null);
		List<String> ids = new ArrayList<String>();
		// Sorted by UserId, so lists compare with equals whatever order the ticks were made in.
		try (Cursor c = db.rawQuery("select UserId from QunUserInfo order by UserId", null)) {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		}
		db.close();
		return ids;
	}

	private Activity open(Class<? extends Activity> cls) {
		Activity a = Robolectric.buildActivity(cls).setup().get();
		// Waits until the adapter has at least one row, that is until the server list has arrived.
		waitFor(() -> count(a) > 0);
		return a;
	}

	@Test
	public void friendsSortedByPinyinWithOneHeaderPerLetterAndRowOpensPrivateChat() throws Exception {
		// user 5 takes a name under the same letter as 李会员 and becomes a friend
		api(app, "c=member&a=myinfo&go=1&id=5&u_name=" + enc("李四"));
		api(app, "c=member&a=add_friend&id=1&fid=5");
		Activity a = open(DirectoryActivity.class);

		String[] names = { "李会员(13800000002)", "李四(13800000005)", "王老师(13800000003)", "赵同学(13800000004)" };
		// null marks a row whose letter header is hidden because the row before has the same
		// letter: both 李 names sort under L.
		String[] headers = { "L", null, "W", "Z" };
		assertEquals(4, count(a));
		for (int i = 0; i < 4; i++) {
			View r = row(a, i);
			assertEquals(names[i], name(r));
			TextView word = (TextView) r.findViewById(R.id.word);
			// The message is the row's name, so a failure tells which row's header was wrong.
			assertEquals(names[i], headers[i] != null, word.getVisibility() == View.VISIBLE);
			if (headers[i] != null) {
				assertEquals(headers[i], word.getText().toString());
			}
			// Friends never show the add button.
			assertEquals(View.GONE, r.findViewById(R.id.addbutt).getVisibility());
		}

		// Row 2 is 王老师, user 3, so the private chat targets id 3.
		row(a, 2).findViewById(R.id.infoRowContainer).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, chat.getAction());
		assertEquals("rong", chat.getData().getScheme());
		assertEquals("/conversation/private", chat.getData().getPath());
		assertEquals("3", chat.getData().getQueryParameter("targetId"));
	}

	@Test
	public void sideBarJumpsToLetterAndShowsItWhileTouched() {
		Activity a = open(DirectoryActivity.class);
		SideBar bar = (SideBar) a.findViewById(R.id.side_bar);
		TextView dialog = (TextView) a.findViewById(R.id.dialog);
		assertTrue(bar.getHeight() > 0);
		// Touches the middle of the W slot: the bar has 27 equal slots, W is slot 22 counting from
		// 0, so y = height × 22.5 / 27, about 0.83 of the height.
		float y = bar.getHeight() * (('W' - 'A') + 0.5f) / 27; // 27 letters: A to Z and #
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals("W", dialog.getText().toString());
		// Idling first lets any posted selection change run before the position is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// 李会员 (L), 王老师 (W), 赵同学 (Z): the list moves to the W group
		assertEquals(1, list(a).getSelectedItemPosition());
		// ACTION_UP at the same point hides the letter overlay again.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
		assertFalse(dialog.getVisibility() == View.VISIBLE);
	}

	@Test
	public void searchByEmailShowsStrangerWithAddButtonThatAddsFriend() throws Exception {
		Activity a = open(DirectoryActivity.class);
		EditText key = (EditText) a.findViewById(R.id.keytext);
		// Whitespace only is refused with a toast, and the list keeps the three friends already
		// loaded.
		key.setText("  ");
		((DirectoryActivity) a).sousuo(key);
		assertEquals("请输入要搜索的关键词", ShadowToast.getTextOfLatestToast());
		assertEquals(3, count(a));

		// A partial e-mail matches only user 5, who is no friend of user 1, so that row shows the
		// add button.
		key.setText("chen@");
		((DirectoryActivity) a).sousuo(key);
		waitFor(() -> count(a) == 1);
		View r = row(a, 0);
		assertEquals("陈新人(13800000005)", name(r));
		View add = r.findViewById(R.id.addbutt);
		assertEquals(View.VISIBLE, add.getVisibility());
		// The button hides at once on tap; the success toast comes only when the server request
		// has finished.
		add.performClick();
		assertEquals(View.GONE, add.getVisibility());
		waitFor(() -> "添加好友成功".equals(ShadowToast.getTextOfLatestToast()));

		// a friend found by e-mail has no add button
		key.setText("vip@");
		((DirectoryActivity) a).sousuo(key);
		waitFor(() -> count(a) == 1 && name(row(a, 0)).startsWith("李会员"));
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.addbutt).getVisibility());

		((DirectoryActivity) a).UserDirectory(key);
		waitFor(() -> count(a) == 4);
		assertTrue(rowOf(a, "陈新人(13800000005)") >= 0);
	}

	@Test
	public void groupSendGoesToTickedReceiversAndClearsThem() throws Exception {
		Activity pick = open(DirectoryQunActivity.class);
		// Tapping the row container, not the box, ticks a receiver, and each tick is written to
		// QunUserInfo at once.
		row(pick, rowOf(pick, "李会员(13800000002)")).findViewById(R.id.infoRowContainer).performClick();
		row(pick, rowOf(pick, "王老师(13800000003)")).findViewById(R.id.infoRowContainer).performClick();
		assertEquals(List.of("2", "3"), receivers());

		((DirectoryQunActivity) pick).AddMessQun(null);
		// The recorded intent is handed to a real build, so the send screen starts as the picking
		// screen asked.
		Intent next = shadowOf(pick).getNextStartedActivity();
		SendMessQunActivity send = Robolectric.buildActivity(SendMessQunActivity.class, next).setup().get();
		// Receivers show as name(phone), comma-joined, here in the order 2, 3.
		assertEquals("李会员(13800000002),王老师(13800000003)",
				((TextView) send.findViewById(R.id.qunfaren)).getText().toString());
		EditText text = (EditText) send.findViewById(R.id.editText2);
		// "好" on its own is refused with the prompt toast, and nothing is sent.
		text.setText("好");
		send.findViewById(R.id.button1).performClick();
		assertEquals("您好，请输入群发内容！", ShadowToast.getTextOfLatestToast());

		text.setText("周六上课");
		send.findViewById(R.id.button1).performClick();
		waitFor(() -> "-_- 群发成功！".equals(ShadowToast.getTextOfLatestToast()));
		// After success the text box is emptied and every tick is removed from QunUserInfo, so the
		// next send starts with no receivers.
		assertEquals("", text.getText().toString());
		assertTrue(receivers().isEmpty());

		// each receiver has it in the conversation with the sender
		for (String to : new String[] { "2", "3" }) {
			// Each receiver's own token reads their private conversation with user 1 from the
			// server, and its last element must be the group text.
			String token = new JSONObject(api(app, "c=member&a=token_sx&id=" + to).getString("data")).getString("token");
			JSONArray msgs = new JSONArray(api(app, "c=im&a=messages&type=private&target=1&token=" + token).getString("data"));
			assertEquals("周六上课", msgs.getJSONObject(msgs.length() - 1).getString("content"));
		}
	}

	@Test
	public void withTheServerDownTheScreensSaySoAndGiveTheirControlsBack() {
		Activity pick = open(DirectoryQunActivity.class);
		row(pick, rowOf(pick, "王老师(13800000003)")).findViewById(R.id.infoRowContainer).performClick();
		((DirectoryQunActivity) pick).AddMessQun(null);
		SendMessQunActivity send = Robolectric.buildActivity(SendMessQunActivity.class, shadowOf(pick).getNextStartedActivity()).setup().get();
		// The server stops only after the send screen is built, so the failure happens on the send
		// itself.
		server.stop();
		((EditText) send.findViewById(R.id.editText2)).setText("周六上课");
		send.findViewById(R.id.button1).performClick();
		waitFor(() -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()));
		// On failure the button is enabled again and its label restored, so the user can retry.
		assertTrue(send.findViewById(R.id.button1).isEnabled());
		assertEquals("开始群发", ((TextView) send.findViewById(R.id.button1)).getText().toString());

		for (Class<? extends Activity> cls : List.of(DirectoryActivity.class, DirectoryQunActivity.class)) {
			// Clearing toasts makes sure that the failure toast awaited next comes from this
			// screen and not the one before.
			ShadowToast.reset();
			Activity a = Robolectric.buildActivity(cls).setup().get();
			waitFor(() -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// a letter tapped before any list has loaded does nothing
			SideBar bar = (SideBar) a.findViewById(R.id.side_bar);
			long t = SystemClock.uptimeMillis();
			// A tap in the middle of the bar before any list has loaded must not throw; reaching
			// the end is the check.
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2f, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, bar.getHeight() / 2f, 0));
		}
	}

	@Test
	public void sendScreenWithoutReceiversSaysSoAndCloses() {
		// Built with no intent and nothing ticked: the screen shows a toast during creation and
		// finishes at once.
		SendMessQunActivity send = Robolectric.buildActivity(SendMessQunActivity.class).setup().get();
		assertEquals("请先选择发送对象！", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
	}

	@Test
	public void eachBoxAgreesWithReceiversTableAfterTapsAndRowReuse() {
		Activity a = open(DirectoryQunActivity.class);
		ListView lv = list(a);
		int li = rowOf(a, "李会员(13800000002)"), wang = rowOf(a, "王老师(13800000003)");
		int zhao = rowOf(a, "赵同学(13800000004)");

		// the box itself
		View r = lv.getAdapter().getView(li, null, lv);
		CheckBox box = (CheckBox) r.findViewById(R.id.checkBox1);
		// performClick on a CheckBox toggles it and fires the row's listener, which adds or
		// removes the receiver in the table.
		box.performClick();
		assertTrue(box.isChecked());
		assertEquals(List.of("2"), receivers());
		box.performClick();
		assertFalse(box.isChecked());
		assertEquals(List.of(), receivers());

		// the row, then the same row view reused for other people, as scrolling does
		r.findViewById(R.id.infoRowContainer).performClick();
		assertTrue(box.isChecked());
		assertEquals(List.of("2"), receivers());
		// Binding r to 赵同学, user 4, unchecks the box to match that person and leaves the table
		// untouched.
		View reused = lv.getAdapter().getView(zhao, r, lv);
		assertFalse(box.isChecked());
		assertEquals(List.of("2"), receivers());
		// reused is the same view as r, so ticking it adds user 4 while user 2 stays.
		reused.findViewById(R.id.infoRowContainer).performClick();
		assertEquals(List.of("2", "4"), receivers());
		lv.getAdapter().getView(wang, reused, lv);
		assertFalse(box.isChecked());
		assertEquals(List.of("2", "4"), receivers());
		// Binding back to 李会员 checks the box again from the table: each getView takes the box
		// state from QunUserInfo, not from the recycled view.
		lv.getAdapter().getView(li, reused, lv);
		assertTrue(box.isChecked());
		assertEquals(List.of("2", "4"), receivers());
	}
}
