/*
 * Robolectric tests that drive the membership, video purchase, class purchase, favourites and
 * order screens against the test server, logging in with logIn from the base class before each
 * one. Whether a payment succeeds is set by writing the static paid field of PayProvider through
 * reflection, and unpaid puts it back to false after every test. orderPaid edits the server's data
 * before a screen loads it. payScreen takes the PayInfoActivity intent that the previous screen
 * started, so the tests only peek at started intents before they call it.
 */
package com.raltenex;

import static com.raltenex.LearnTest.follow;
import static com.raltenex.LearnTest.row;
import static com.raltenex.LearnTest.rowOf;
import static com.raltenex.LearnTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.pay.PayProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** Membership and payment, favourites and orders. */
public class PayTest extends AppTestBase {

	/** The payment provider answers paid only when a test says so. */
	private static void providerPays(boolean paid) throws Exception {
		// The field is static and package-private in com.pay, so it is made accessible and then
		// set with a null target. PayProvider.pay returns this value for every order until unpaid
		// resets it.
		Field f = PayProvider.class.getDeclaredField("paid");
		f.setAccessible(true);
		f.setBoolean(null, paid);
	}

	/** Marks an order of the server stand-in paid: no order is paid unless a test says so. */
	@SuppressWarnings("unchecked")
	private void orderPaid(String id) throws Exception {
		// Reads the private db map of the base class's server instance and changes its order maps
		// in place. The orders screen sees the change on its next load. Every order whose id
		// matches gets state Y.
		Field f = AppServer.class.getDeclaredField("db");
		f.setAccessible(true);
		for (Map<String, Object> o : (List<Map<String, Object>>) ((Map<String, Object>) f.get(server)).get("orders")) {
			if (o.get("id").equals(id)) {
				o.put("state", "Y");
			}
		}
	}

	/**
	 * Runs after each test, so the paid answer set in paidClassReturns3308AndOpensGroupChat does
	 * not make later payments succeed.
	 */
	@After
	public void unpaid() throws Exception {
		providerPays(false);
	}

	private static String shown(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Follows the started PayInfoActivity and waits until it shows its order. */
	private static PayInfoActivity payScreen(Activity from) {
		// getNextStartedActivity removes the intent from the queue, which is why callers only peek
		// before this. Building PayInfoActivity from that intent hands it the extras of the screen
		// that started it. The order number shows up later, so the method waits for its prefix.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(PayInfoActivity.class.getName(), intent.getComponent().getClassName());
		PayInfoActivity p = Robolectric.buildActivity(PayInfoActivity.class, intent).setup().get();
		waitFor(() -> shown(p, R.id.textView1).startsWith("订单号：RX"));
		return p;
	}

	// ---- membership, video purchase, payment ----

	@Test
	public void membershipOrdersAndPaymentStaysUnpaid() {
		logIn("1", "13800000001", "1", "");
		OpenMemberActivity m = Robolectric.buildActivity(OpenMemberActivity.class).setup().get();
		waitFor(() -> shown(m, R.id.vipname).equals("VIP会员（一年）"));
		assertEquals("￥365", shown(m, R.id.price));
		m.findViewById(R.id.openvip).performClick();
		// The pay screen starts after the click, not during it. The intent is only peeked here and
		// left for payScreen to take.
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		PayInfoActivity p = payScreen(m);
		assertEquals("VIP会员（一年）", shown(p, R.id.product_subject));
		assertEquals("￥365", shown(p, R.id.product_price));

		p.findViewById(R.id.pay).performClick();
		assertEquals("支付未完成，订单未支付！", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
	}

	@Test
	public void videoPurchaseOrdersThatVideo() {
		logIn("1", "13800000001", "1", "");
		// ShowVideoPayActivity reads these static fields. The title is shown as set, and the id
		// becomes PayInfoActivity.proid, which is checked below.
		ShowVideoActivity.setId("402");
		ShowVideoActivity.setArtTile("VIP数学精讲第二课");
		ShowVideoPayActivity v = Robolectric.buildActivity(ShowVideoPayActivity.class).setup().get();
		assertEquals("VIP数学精讲第二课", shown(v, R.id.Arttitle));
		v.findViewById(R.id.pay).performClick();
		waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);
		PayInfoActivity p = payScreen(v);
		assertEquals("VIP数学精讲第二课", shown(p, R.id.product_subject));
		assertEquals("￥30", shown(p, R.id.product_price));
		assertEquals("402", PayInfoActivity.proid);
	}

	/** 410 class: "支付本课" orders it; paid returns 3308 with proid and the learning screen opens that group chat. */
	@Test
	public void paidClassReturns3308AndOpensGroupChat() throws Exception {
		logIn("1", "13800000001", "1", "");
		TheteacherActivity a = LearnTest.open("1");
		AdapterView<?> grid = LearnTest.shown(a);
		row(grid, rowOf(grid, R.id.title, "数学提高班")).findViewById(R.id.linear1).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.raltenex.lib.CustomDialog);
		LearnTest.clickDialogButton(R.id.negativeButton);
		// Peeking leaves the intent queued, so payScreen can still take it. The same code, 3308,
		// later comes back as the pay screen's result code.
		ShadowActivity.IntentForResult sent = shadowOf(a).peekNextStartedActivityForResult();
		assertEquals(3308, sent.requestCode);
		PayInfoActivity p = payScreen(a);
		assertEquals("数学提高班", shown(p, R.id.product_subject));

		// With the provider answering paid, a click on pay finishes the screen. The result code is
		// 3308, not RESULT_OK, and the extra proid holds 421.
		providerPays(true);
		p.findViewById(R.id.pay).performClick();
		assertTrue(p.isFinishing());
		assertEquals(3308, shadowOf(p).getResultCode());
		Intent result = shadowOf(p).getResultIntent();
		assertEquals("421", result.getStringExtra("proid"));

		shadowOf(a).receiveResult(sent.intent, 3308, result);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals("/conversation/group", chat.getData().getPath());
		assertEquals("421", chat.getData().getQueryParameter("targetId"));
	}

	// ---- favourites ----

	@Test
	public void favouritesTabsOpenTheirItems() {
		logIn("1", "13800000001", "1", "");
		UserCollectionActivity c = Robolectric.buildActivity(UserCollectionActivity.class).setup().get();
		AdapterView<?> list = (AdapterView<?>) c.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("大家每天学习多长时间？", text(row(list, 0), R.id.name));
		assertEquals("简介：大家每天学习多长时间？", text(row(list, 0), R.id.content));
		row(list, 0).findViewById(R.id.button1).performClick();
		follow(c, UserBetweenActivity.class);
		assertEquals("301", UserBetweenActivity.id);

		// The title is set to a different one so that the wait below passes only if the video
		// screen takes its title from the favourite.
		ShowVideoActivity.setArtTile("作文开头怎么写"); // the video opened before
		// The mym tab reloads the list. The wait checks both the count and the new first name, so
		// it cannot pass on the list that was already shown.
		c.findViewById(R.id.mym).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1 && text(row(list, 0), R.id.name).equals("英语口语入门"));
		row(list, 0).findViewById(R.id.button1).performClick();
		ShowVideoActivity v = follow(c, ShowVideoActivity.class);
		assertEquals("411", ShowVideoActivity.getId());
		waitFor(() -> shown(v, R.id.Arttitle).equals("英语口语入门"));
	}

	// ---- orders ----

	@Test
	public void unpaidOrderOpensPaymentWithItsNumber() {
		logIn("1", "13800000001", "1", "");
		UserPaymentActivity o = Robolectric.buildActivity(UserPaymentActivity.class).setup().get();
		AdapterView<?> list = (AdapterView<?>) o.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View r = row(list, 0);
		assertEquals("数学提高班", text(r, R.id.content));
		// A visible pay button marks the order unpaid. paidOrderHasNoPayButton checks the GONE
		// case.
		assertEquals(View.VISIBLE, r.findViewById(R.id.paybutton).getVisibility());
		PayInfoActivity.setProid("0");
		PayInfoActivity.setTotal_feeL(""); // nothing left from an earlier order
		r.findViewById(R.id.paybutton).performClick();
		PayInfoActivity p = payScreen(o);
		assertEquals("订单号：RX14265000001", shown(p, R.id.textView1));
		waitFor(() -> shown(p, R.id.product_price).equals("￥99")); // from the server's order list
		assertEquals("未支付", shown(p, R.id.status_text));
	}

	@Test
	public void paidOrderHasNoPayButton() throws Exception {
		// This must run before logIn and before the screen is built, so that the order list loaded
		// below already has state Y.
		orderPaid("1");
		logIn("1", "13800000001", "1", "");
		UserPaymentActivity o = Robolectric.buildActivity(UserPaymentActivity.class).setup().get();
		AdapterView<?> list = (AdapterView<?>) o.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.paybutton).getVisibility());
	}
}
