/*
 * Runs StartMainActivity twice in one test, and once more in a second test without a network.
 * startAndForward waits until the activity finishes by itself after its delayed forward, then
 * returns the intent it started. Between the two runs the test writes saved logins into the app
 * database, and the second run must restore one of them into the application object. The offline
 * test waits past the forward delay and checks that nothing is started.
 */
package com.raltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start screen. */
public class StartMainActivityTest extends AppTestBase {

	/** Starts StartMainActivity and waits (bounded) for its 1.5 s forward. */
	static Intent startAndForward() {
		ActivityController<StartMainActivity> c = Robolectric.buildActivity(StartMainActivity.class).setup();
		final StartMainActivity start = c.get();
		waitFor(() -> start.isFinishing()); // the thread starts home, then finishes
		c.destroy();
		return shadowOf(start).getNextStartedActivity();
	}

	private SQLiteDatabase db() {
		// Opens the same database file the app uses, at the path made from getFilesDir and
		// getDbName, so rows written here are the rows that StartMainActivity reads.
		return SQLiteDatabase.openOrCreateDatabase(app.getFilesDir() + app.getDbName(), null);
	}

	@Test
	public void createsTablesRestoresSavedLoginAndForwardsHome() {
		Intent next = startAndForward();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", app.getCurrentUserId());

		SQLiteDatabase db = db();
		// rawQuery on a missing table throws, so this loop fails unless the first start created
		// all four tables.
		for (String table : new String[] { "ArtInfo", "UserInfo", "QunUserInfo", "UserUpPhotos" }) {
			db.rawQuery("select * from " + table, null).close();
		}
		// a login saved by UserLoginActivity, and an older row of another kind
		db.execSQL("insert into UserInfo(UserId,UserName,UserLoginName,UserLoginPass,User_type,addTime,Usertoken,UserGid)"
				+ " values(?,?,?,?,?,?,?,?)", new Object[] { "7", "old", "13800000000", "x", "0", "2015-01-01", "", "1" });
		db.execSQL("insert into UserInfo(UserId,UserName,UserLoginName,UserLoginPass,User_type,addTime,Usertoken,UserGid)"
				+ " values(?,?,?,?,?,?,?,?)", new Object[] { "3", "vip", "13900000000", "secret", "1", "2015-03-07", "tk3", "3" });
		db.close();

		next = startAndForward();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// With both rows saved, the second start restores user 3, with its name, group, token and
		// login flag, and not user 7.
		assertEquals("3", app.getCurrentUserId());
		assertEquals("vip", app.getUserName());
		assertEquals("3", app.getGid());
		assertEquals("tk3", app.getToken());
		assertEquals("ok", app.getUserlogin());
		assertTrue(app.getIslogin());
		assertTrue(app.isNetwork_state());
	}

	@Test
	public void withoutNetworkSaysSoAndStays() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		StartMainActivity start = Robolectric.buildActivity(StartMainActivity.class).setup().get();
		assertEquals("您好，需要连网才可以打开本软件",
				((TextView) start.findViewById(R.id.textView1)).getText().toString());
		// Sleeps past the 1.5 s forward delay, then runs whatever the main looper holds. A forward
		// that had been posted would therefore show up in the checks below.
		Thread.sleep(1800);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(start).getNextStartedActivity());
		assertFalse(start.isFinishing());
	}
}
