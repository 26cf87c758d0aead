/*
 * Exercises the chat screens against the local server that the base class starts for each test:
 * the conversation list and its group and friends tabs, reconnecting after a bad token or a
 * stopped server, the conversation screen, and the originality screen. Each test logs a user in,
 * builds an activity with Robolectric and uses waitFor until an adapter fills or a log line or
 * toast appears. Small view helpers find the first ListView under a fragment, count rows with zero
 * for a missing adapter, and flatten a row's TextViews into one string for contains checks.
 */
package com.raltenex;

import static com.raltenex.DirectoryTest.api;
import static com.raltenex.DirectoryTest.enc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenex.date.UserKeTang;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** Chat list, conversation and the originality screen, against the server and IM stand-ins. */
public class ChatTest extends AppTestBase {

	@Before
	public void tables() {
		// Creating and destroying the start screen before each test builds the local tables that
		// the chat screens read.
		Robolectric.buildActivity(StartMainActivity.class).create().destroy();
	}

	private String tokenOf(String id) throws Exception {
		// The token_sx reply's data field is itself a JSON string, so it is parsed a second time
		// to reach the token.
		return new JSONObject(api(app, "c=member&a=token_sx&id=" + id).getString("data")).getString("token");
	}

	/** The first view of this class under v (depth first). */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls) {
		// Returns v itself when it matches, so a ListView root is its own result; otherwise
		// children are searched in order, the leftmost matching subtree wins, and null means none.
		if (cls.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The list that the IM stand-in's fragment in `id` shows. */
	private static ListView imList(FragmentActivity a, int id) {
		// Throws NullPointerException if no fragment sits under id or its view is not created yet,
		// so call it only after setup().
		return find(a.getSupportFragmentManager().findFragmentById(id).getView(), ListView.class);
	}

	private static int count(ListView lv) {
		ListAdapter ad = lv.getAdapter();
		// Zero rather than -1 for a missing adapter, so waitFor(count > 0) simply keeps waiting.
		return ad == null ? 0 : ad.getCount();
	}

	/** The text shown by row pos (all its TextViews). */
	private static String text(ListView lv, int pos) {
		// Builds a fresh row with no convertView, so the text reflects the adapter's data at call
		// time.
		return texts(lv.getAdapter().getView(pos, null, lv));
	}

	private static String texts(View v) {
		if (v instanceof TextView) {
			// Each TextView adds its text plus a trailing space, so fields "A" and "B" give "A B "
			// and words from two fields never run together; leaves that are not TextViews add
			// nothing.
			return ((TextView) v).getText() + " ";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	private static Uri nextChat(Activity a) {
		// Consumes the next recorded start, requires it to be a VIEW intent as the chat links are,
		// and returns its URI; a click that started nothing fails with NullPointerException.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getData();
	}

	@Test
	public void chatListFetchesMissingTokenConnectsAndShowsConversations() throws Exception {
		logIn("1", "13800000001", "1", "");
		RongsationListActivity a = Robolectric.buildActivity(RongsationListActivity.class).setup().get();
		ListView conv = imList(a, R.id.content);
		// The token given to logIn is empty, so the list only fills after the screen has fetched
		// one; the next assert checks that it stored the server's token for user 1.
		waitFor(() -> count(conv) > 0);
		assertEquals(tokenOf("1"), app.getToken());
		assertTrue(text(conv, 0), text(conv, 0).contains("王老师") && text(conv, 0).contains("谢谢王老师！"));

		// Position 0 with id 0 goes through the list's item-click listener, which must start a
		// private chat with user 3.
		conv.performItemClick(conv.getAdapter().getView(0, null, conv), 0, 0);
		Uri chat = nextChat(a);
		assertEquals("/conversation/private", chat.getPath());
		assertEquals("3", chat.getQueryParameter("targetId"));
	}

	@Test
	public void chatListTabsOpenClassroomGroupsAndFriends() throws Exception {
		logIn("1", "13800000001", "1", tokenOf("1"));
		RongsationListActivity a = Robolectric.buildActivity(RongsationListActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.tongshil);

		a.findViewById(R.id.main_group_liner).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tongshi).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.top3).getVisibility());
		// Expected rows come from the server itself: paid groups (lx=1) first, then free ones
		// (lx=0), so the first free row sits at index paidCount.
		int paidCount = new org.json.JSONArray(api(app, "c=product&a=type&tid=34&lx=1&list=1").getString("data")).length();
		int freeCount = new org.json.JSONArray(api(app, "c=product&a=type&tid=34&lx=0&list=1").getString("data")).length();
		waitFor(() -> count(lv) == paidCount + freeCount);
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.VISIBLE, first.findViewById(R.id.viplin).getVisibility());
		assertTrue(((TextView) first.findViewById(R.id.price)).getText().toString().startsWith("\uffe5"));
		// Row paidCount is the first free group: no VIP strip, and tapping mmfl opens a discussion
		// whose targetId is that item's discussionId.
		View free = lv.getAdapter().getView(paidCount, null, lv);
		assertEquals(View.GONE, free.findViewById(R.id.viplin).getVisibility());
		free.findViewById(R.id.mmfl).performClick();
		Uri group = nextChat(a);
		assertEquals("/conversation/discussion", group.getPath());
		assertEquals(((Map<?, ?>) lv.getAdapter().getItem(paidCount)).get("discussionId"),
				group.getQueryParameter("targetId"));

		a.findViewById(R.id.main_chatroom_liner).performClick();
		// Only friend items carry a userid key, so three rows of other data do not pass this wait.
		waitFor(() -> count(lv) == 3 && ((Map<?, ?>) lv.getAdapter().getItem(0)).containsKey("userid"));
		View reuse = null; // each row reuses the one before, as scrolling does
		for (int i = 0; i < 3; i++) {
			View r = reuse = lv.getAdapter().getView(i, reuse, lv);
			String who = ((TextView) r.findViewById(R.id.username)).getText().toString();
			String state = ((TextView) r.findViewById(R.id.duhua)).getText().toString();
			r.findViewById(R.id.mmfl).performClick();
			// getNextStartedActivity consumes the start, so each pass sees only what its own click
			// started; null means nothing was started.
			Intent next = shadowOf(a).getNextStartedActivity();
			if (who.equals("赵同学")) { // no chat opened on the site yet
				assertEquals("未开通", state);
				assertEquals(null, next);
			} else {
				assertEquals(who, "对话", state);
				assertEquals(who, next.getData().getQueryParameter("title"));
				ImageView photo = (ImageView) r.findViewById(R.id.newsimg); // the friend's 48x48 picture
				// Waits until the drawable is a bitmap exactly 48 pixels wide, that is the loaded
				// picture.
				waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 48);
			}
		}
	}

	private static boolean logged(String text) {
		// Needs an exact message under the LoginActivity tag; an entry logged at any earlier point
		// in the test still counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LoginActivity")) {
			if (item.msg.equals(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void wrongTokenStaysUnconnectedAndRetryConnectsOnceServerIsBack() throws Exception {
		// The good token is read first, while the server is still up, because it is needed after
		// the server is stopped.
		String good = tokenOf("1");
		logIn("1", "13800000001", "1", "rx1t0000bad");
		RongsationListActivity wrong = Robolectric.buildActivity(RongsationListActivity.class).setup().get();
		waitFor(() -> logged("--onTokenIncorrect"));
		assertEquals(0, count(imList(wrong, R.id.content)));

		// The port is kept so that a new server can later start where the app's web URL points.
		int port = Uri.parse(app.getWebUrl()).getPort();
		server.stop();
		// no token and no server: the token request fails and its dialog goes
		app.setToken("");
		Robolectric.buildActivity(RongsationListActivity.class).setup();
		waitFor(() -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		app.setToken(good);
		RongsationListActivity a = Robolectric.buildActivity(RongsationListActivity.class).setup().get();
		ListView conv = imList(a, R.id.content);
		// With a good token but no server the connect fails with the network-unavailable code, so
		// the list stays empty.
		waitFor(() -> logged("--onErrorRC_NET_UNAVAILABLE"));
		assertEquals(0, count(conv));

		server = AppServer.start(port);
		// The retry is called with a null view; once the server is back it connects and onSuccess1
		// is logged.
		a.LoginRongYun(null);
		waitFor(() -> count(conv) > 0);
		assertTrue(logged("--onSuccess1"));
	}

	@Test
	public void conversationShowsPartnerAndGroupSendToThisUser() throws Exception {
		// 李会员 group-sends to 张小明 (the send screen names receivers as the directory shows them)
		api(app, "c=member&a=messagePublish&objectName=RC:TxtMsg&fromUserId=2&content=" + enc("明天考试")
				+ "&toUserId=" + enc("张小明(13800000001),王老师(13800000003)"));
		logIn("1", "13800000001", "1", tokenOf("1"));

		RongsationListActivity list = Robolectric.buildActivity(RongsationListActivity.class).setup().get();
		ListView conv = imList(list, R.id.content);
		waitFor(() -> count(conv) > 0);
		assertTrue(text(conv, 0), text(conv, 0).contains("李会员") && text(conv, 0).contains("明天考试"));
		conv.performItemClick(conv.getAdapter().getView(0, null, conv), 0, 0);

		// the chat link opens the conversation screen (the manifest routes rong:// there)
		Intent link = shadowOf(list).getNextStartedActivity();
		// Resolving through the package manager checks the intent filter itself, not just a class
		// named in the intent.
		assertEquals(RongConversationActivity.class.getName(),
				app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ActivityController<RongConversationActivity> c = Robolectric.buildActivity(RongConversationActivity.class, link).setup();
		RongConversationActivity a = c.get();
		TextView name = (TextView) a.findViewById(R.id.name);
		ListView msgs = imList(a, R.id.conversation);
		waitFor(() -> name.getText().toString().equals("13800000002") && count(msgs) > 0);
		// The group send is the newest message, so it is the last row.
		assertTrue(text(msgs, count(msgs) - 1).contains("明天考试"));
		c.pause().stop().restart().resume(); // leave the screen and come back: still the partner
		assertEquals("13800000002", name.getText().toString());
	}

	@Test
	public void originalityScreenShowsAndKeTangIsEmpty() {
		RongoriginalityActivity a = Robolectric.buildActivity(RongoriginalityActivity.class).setup().get();
		assertTrue(texts(a.getWindow().getDecorView()).contains("融云"));
		// For classroom id 421 the helper gives an empty string, not null.
		assertEquals("", UserKeTang.initKeTangding("421"));
	}
}
