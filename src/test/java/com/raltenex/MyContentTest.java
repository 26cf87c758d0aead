/*
 * Robolectric tests for a logged-in user's own articles, comments and courses. Each test logs in
 * as a user from the server data and opens a list screen. It then drives the editor or dialog that
 * screen opens and checks results in the list rows and also by querying the server's JSON API
 * directly through api and apiList. follow turns the intent a screen started into a running
 * activity, and back replays pause and resume so a list that reloads on resume shows the change.
 * waitRows polls until adapter and ListView agree on a row count with no dialog showing; the tests
 * share no state but the static user constants.
 */
package com.raltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My comments, my articles and my courses, run against the server stand-in. */
public class MyContentTest extends AppTestBase {
	// users of stubs/appserver-data.json
	static final String TEACHER = "3", TEACHER_NAME = "13800000003", TEACHER_ARTICLE = "102";
	/**
	 * The member logs in with gid 3, the teacher with gid 4.
	 */
	static final String MEMBER = "4", MEMBER_NAME = "13800000004";

	// ---- helpers -------------------------------------------------------------------------

	/** Asks the server stand-in directly (setting up or checking what the app did). */
	private JSONObject api(String query) throws Exception {
		// Blocks the test thread until the whole answer is read, then decodes it as UTF-8 and
		// parses it as a JSON object.
		HttpURLConnection c = (HttpURLConnection) new URL(app.getJumpUrl() + "index.php?app=1&" + query).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private JSONArray apiList(String query) throws Exception {
		JSONObject answer = api(query);
		// A null data field counts as an empty list; otherwise data holds the array as a JSON
		// string, so it is read as a string and then parsed.
		return answer.isNull("data") ? new JSONArray() : new JSONArray(answer.getString("data"));
	}

	private static String enc(String s) throws Exception {
		// Query values such as Chinese titles must be URL-encoded before they go into the query
		// string.
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Starts the activity that `from` asked for and returns its controller. */
	private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		// Asserts the class before building, so a wrong screen fails here rather than as a later
		// cast error.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The user comes back to the screen after another one closed. */
	private static void back(ActivityController<?> screen) {
		// Pause then resume, as when the user comes back from a screen that closed.
		screen.pause().resume();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView1);
	}

	/** The row view of a list, laid out like the ListView does it. */
	private static View row(Activity a, int pos) {
		ListView lv = list(a);
		// Builds the row through the adapter with no view to reuse, so it does not depend on the
		// ListView having laid out children.
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** Position of the row showing this title, or -1. */
	private static int rowOf(Activity a, String title) {
		// Linear scan that returns the first row whose title matches.
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
			if (text(row(a, i), R.id.title).equals(title)) {
				return i;
			}
		}
		return -1;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Also requires the latest dialog to be closed, so a loading dialog has gone before rows are
	 * read; with n of 0 it waits for an empty list.
	 */
	private static void waitRows(Activity a, int n) {
		// the list view's own count moves only when the adapter tells it
		waitFor(() -> list(a).getAdapter().getCount() == n && list(a).getCount() == n && !ShadowDialogShowing());
	}

	private static boolean ShadowDialogShowing() {
		// Null when the test has made no dialog, which counts as none showing.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	/** Clicks a button of the confirmation dialog now showing. */
	private static void dialogButton(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails if the latest dialog has already closed, so the click cannot land on a dialog that
		// is gone.
		assertTrue(d.isShowing());
		d.findViewById(id).performClick();
	}

	private ActivityController<UserAddNewsinfoActivity> publish(Activity list, String title, String body) {
		((UserNewsListActivity) list).OpenNewsFa(null);
		// OpenNewsFa starts the editor, and follow builds it from that intent.
		ActivityController<UserAddNewsinfoActivity> ed = follow(list, UserAddNewsinfoActivity.class);
		type(ed.get(), R.id.editText1, title);
		type(ed.get(), R.id.editText3, body);
		// Returns right after submitting, without waiting, since a refused submit keeps the editor
		// open and the caller checks which case happened.
		ed.get().findViewById(R.id.button1).performClick();
		return ed;
	}

	// ---- my articles ---------------------------------------------------------------------

	@Test
	public void myArticlesAddOpenEditDelete() throws Exception {
		logIn(MEMBER, MEMBER_NAME, "3", "");
		ActivityController<UserNewsListActivity> sc = Robolectric.buildActivity(UserNewsListActivity.class).setup();
		UserNewsListActivity a = sc.get();
		waitRows(a, 0);

		ActivityController<UserAddNewsinfoActivity> ed = publish(a, "我的第一篇", "正文内容");
		// The editor finishes only after a successful save.
		waitFor(() -> ed.get().isFinishing());
		back(sc);
		waitRows(a, 1);
		assertEquals("我的第一篇", text(row(a, 0), R.id.title));
		assertEquals("正文内容", text(row(a, 0), R.id.description));

		// a row opens the article
		row(a, 0).findViewById(R.id.newsl).performClick();
		follow(a, ArtViewActivity.class);
		// ArtViewActivity.id is static, set by the list before it starts the viewer; the server
		// must know it under the new title.
		String aid = ArtViewActivity.id;
		assertEquals("我的第一篇", api("c=article&id=" + aid).getJSONObject("data").getString("title"));

		// edit: the editor loads the article, saves the change to the same article
		row(a, 0).findViewById(R.id.editl).performClick();
		ActivityController<UserAddNewsinfoActivity> ed2 = follow(a, UserAddNewsinfoActivity.class);
		EditText title = (EditText) ed2.get().findViewById(R.id.editText1);
		// The editor fills the title from the server after start, so the test waits before
		// changing it.
		waitFor(() -> title.getText().toString().equals("我的第一篇"));
		title.setText("改过的标题");
		ed2.get().findViewById(R.id.button1).performClick();
		waitFor(() -> ed2.get().isFinishing());
		back(sc);
		waitFor(() -> list(a).getAdapter().getCount() == 1 && text(row(a, 0), R.id.title).equals("改过的标题"));
		// The server still lists one article, so the edit replaced the article instead of adding
		// one.
		assertEquals(1, apiList("c=member&a=mylist&tid=4&id=" + MEMBER).length());

		// "add" after an edit opens an empty editor again
		a.OpenNewsFa(null);
		// The editor must not keep the edited article's fields from before.
		ActivityController<UserAddNewsinfoActivity> ed3 = follow(a, UserAddNewsinfoActivity.class);
		assertEquals("", ((EditText) ed3.get().findViewById(R.id.editText1)).getText().toString());
		// exit closes the editor without saving anything.
		ed3.get().exit(null);

		// delete asks first, then removes it
		row(a, 0).findViewById(R.id.dellin).performClick();
		dialogButton(R.id.negativeButton); // 确定删除
		// The row must leave both the list and the server.
		waitRows(a, 0);
		assertEquals(0, apiList("c=member&a=mylist&tid=4&id=" + MEMBER).length());
	}

	@Test
	public void articleRules_emptyTitleRefused_deleteOnlyAfterConfirming() throws Exception {
		logIn(MEMBER, MEMBER_NAME, "3", "");
		ActivityController<UserNewsListActivity> sc = Robolectric.buildActivity(UserNewsListActivity.class).setup();
		UserNewsListActivity a = sc.get();
		waitRows(a, 0);

		// A title of only spaces counts as empty.
		ActivityController<UserAddNewsinfoActivity> ed = publish(a, "  ", "有正文没有标题");
		// Runs the posted work so the refusal toast is shown before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("请输入资讯标题", ShadowToast.getTextOfLatestToast());
		assertFalse(ed.get().isFinishing());
		assertEquals(0, apiList("c=member&a=mylist&tid=4&id=" + MEMBER).length());

		// a titled one goes through; "稍后再议" keeps it
		type(ed.get(), R.id.editText1, "留下的资讯");
		ed.get().findViewById(R.id.button1).performClick();
		waitFor(() -> ed.get().isFinishing());
		back(sc);
		waitRows(a, 1);
		row(a, 0).findViewById(R.id.dellin).performClick();
		dialogButton(R.id.positiveButton); // 稍后再议
		// Choosing to wait must leave the article on the server and in the list.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, apiList("c=member&a=mylist&tid=4&id=" + MEMBER).length());
		assertEquals(1, list(a).getAdapter().getCount());
	}

	// ---- my comments ---------------------------------------------------------------------

	@Test
	public void myCommentsTabsAndOpenPost() throws Exception {
		// the member comments on the teacher's article; the teacher comments on the member's
		api("c=member&a=myadd&tid=4&id=" + MEMBER + "&title=" + enc("会员的帖子") + "&description=d&body=b");
		// The teacher's article id comes from the server data.
		String teacherAid = TEACHER_ARTICLE;
		// The member's new article id is read back from that member's list.
		String memberAid = apiList("c=member&a=mylist&tid=4&id=" + MEMBER).getJSONObject(0).getString("id");
		api("c=comment&a=add&aid=" + memberAid + "&id=" + TEACHER + "&body=" + enc("老师说得好"));
		api("c=comment&a=add&aid=" + teacherAid + "&id=" + MEMBER + "&body=" + enc("会员的提问"));

		logIn(MEMBER, MEMBER_NAME, "3", "");
		ActivityController<MyMessListActivity> sc = Robolectric.buildActivity(MyMessListActivity.class).setup();
		MyMessListActivity a = sc.get();
		// Two underline views mark the tabs: the selected one is 6 high, the other 3.
		View mine = a.findViewById(R.id.selectline), toMe = a.findViewById(R.id.selectedline);
		// opens on comments to me
		waitRows(a, 1);
		assertEquals("老师说得好", text(row(a, 0), R.id.content));
		// The screen opens on comments to me, so that line is the tall one.
		waitFor(() -> toMe.getHeight() == 6 && mine.getHeight() == 3);

		// the "my comments" tab
		a.findViewById(R.id.mym).performClick();
		waitFor(() -> list(a).getAdapter().getCount() == 1 && text(row(a, 0), R.id.content).equals("会员的提问"));
		waitFor(() -> mine.getHeight() == 6 && toMe.getHeight() == 3);

		// a row opens its post; coming back keeps the tab's list
		row(a, 0).findViewById(R.id.linearl).performClick();
		follow(a, UserBetweenActivity.class);
		// UserBetweenActivity.id is static; it holds the commented post, the teacher's article.
		assertEquals(teacherAid, UserBetweenActivity.id);
		back(sc);
		waitRows(a, 1);
		assertEquals("会员的提问", text(row(a, 0), R.id.content));

		// and back to comments to me
		a.findViewById(R.id.getme).performClick();
		waitFor(() -> list(a).getAdapter().getCount() == 1 && text(row(a, 0), R.id.content).equals("老师说得好"));
		waitFor(() -> toMe.getHeight() == 6 && mine.getHeight() == 3);
	}

	// ---- my courses ----------------------------------------------------------------------

	private ActivityController<JianQunActivity> newCourse(UserKechengListActivity a, String name, String price) {
		// OpenNewsFa starts the course screen; the fourth field is filled with the teacher's login
		// name.
		a.OpenNewsFa(null);
		ActivityController<JianQunActivity> c = follow(a, JianQunActivity.class);
		type(c.get(), R.id.editText1, name);
		type(c.get(), R.id.editText2, price);
		type(c.get(), R.id.editText3, TEACHER_NAME);
		type(c.get(), R.id.editText4, "每周六");
		// AddJianQun submits at once; the caller decides whether to wait for the screen to finish.
		c.get().AddJianQun(null);
		return c;
	}

	private boolean classroomListed(String lx, String title) throws Exception {
		// Lists the first page of up to 20 classroom courses of type lx.
		JSONArray l = apiList("c=product&a=type&tid=34&page=1&list=20&lx=" + lx);
		for (int i = 0; i < l.length(); i++) {
			if (l.getJSONObject(i).getString("title").equals(title)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void myCoursesCreateListDelete() throws Exception {
		logIn(TEACHER, TEACHER_NAME, "4", "");
		ActivityController<UserKechengListActivity> sc = Robolectric.buildActivity(UserKechengListActivity.class).setup();
		UserKechengListActivity a = sc.get();
		// The teacher may already have courses, so counts are taken relative to the server's n.
		int n = apiList("c=member&a=shipin_search&id=" + TEACHER).length();
		waitRows(a, n);

		ActivityController<JianQunActivity> c = newCourse(a, "书法课", "99");
		waitFor(() -> c.get().isFinishing());
		back(sc);
		waitRows(a, n + 1);
		int r = rowOf(a, "书法课");
		// The price is shown with a currency sign in front.
		assertEquals("￥99", text(row(a, r), R.id.price));
		// A price of 99 makes the course paid, type 1.
		assertTrue(classroomListed("1", "书法课"));

		row(a, r).findViewById(R.id.delbutton).performClick();
		dialogButton(R.id.negativeButton); // 确定删除
		waitRows(a, n);
		assertEquals(-1, rowOf(a, "书法课"));
		assertFalse(classroomListed("1", "书法课"));

		// the server down: the new course screen says so and stays
		server.stop();
		// With the server stopped, the same request fails.
		ActivityController<JianQunActivity> down = newCourse(a, "书法课", "99");
		waitFor(() -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()));
		// No loading dialog may be left open after the failure.
		assertFalse(ShadowDialogShowing());
		assertFalse(down.get().isFinishing());
	}

	@Test
	public void courseRules_nameRequired_pricedIsPaid_deleteOnlyAfterConfirming() throws Exception {
		logIn(TEACHER, TEACHER_NAME, "4", "");
		ActivityController<UserKechengListActivity> sc = Robolectric.buildActivity(UserKechengListActivity.class).setup();
		UserKechengListActivity a = sc.get();
		int n = apiList("c=member&a=shipin_search&id=" + TEACHER).length();
		waitRows(a, n);

		// A name of only spaces is refused during the click itself, so the toast can be read
		// without idling.
		ActivityController<JianQunActivity> c = newCourse(a, " ", "10");
		assertEquals("请输入课程名称", ShadowToast.getTextOfLatestToast());
		assertFalse(c.get().isFinishing());
		// The refused course never reaches the server.
		assertEquals(n, apiList("c=member&a=shipin_search&id=" + TEACHER).length());

		// empty price and 0 are free (lx 0), any other price is paid (lx 1)
		for (String[] p : new String[][] { { "免费一", "" }, { "免费二", "0" }, { "收费课", "0.5" } }) {
			// Each course must finish its screen before the next one is made.
			ActivityController<JianQunActivity> k = newCourse(a, p[0], p[1]);
			waitFor(() -> k.get().isFinishing());
		}
		// Each course is listed under its own type and not under the other.
		assertTrue(classroomListed("0", "免费一") && classroomListed("0", "免费二") && classroomListed("1", "收费课"));
		assertFalse(classroomListed("1", "免费一") || classroomListed("1", "免费二") || classroomListed("0", "收费课"));

		back(sc);
		// All three new courses show once the list reloads.
		waitRows(a, n + 3);
		row(a, rowOf(a, "收费课")).findViewById(R.id.delbutton).performClick();
		dialogButton(R.id.positiveButton); // 稍后再议
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Choosing to wait keeps every course on the server.
		assertEquals(n + 3, apiList("c=member&a=shipin_search&id=" + TEACHER).length());
	}
}
