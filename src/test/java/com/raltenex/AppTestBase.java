package com.raltenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/** Starts the app server stand-in on the port of the app's server setting around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Applicationi app;
	protected AppServer server;

	@Before
	public void startServer() throws Exception {
		app = (Applicationi) RuntimeEnvironment.getApplication();
		server = AppServer.start(Uri.parse(app.getWebUrl()).getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds; fails after 10 seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Puts a user into the session, as UserLoginActivity does after a login. */
	protected void logIn(String userId, String userName, String gid, String token) {
		app.setUserId(userId);
		app.setUserName(userName);
		app.setGid(gid);
		app.setToken(token);
		app.setUserlogin("ok");
		app.setIslogin(true);
	}
}
