/*
 * Runs the start screen and, if it hands off within ten seconds, the main screen, then draws each
 * window's decor view into a PNG under target/. launch owns the timing: it polls the main looper
 * for the next started intent and builds MainActivity from that same intent so its extras carry
 * over. save only measures, lays out, draws and writes the file.
 */
package com.raltenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would (README): creates StartMainActivity, lets it forward to
 * MainActivity against the running server stand-in, and saves a PNG of each screen under target/.
 * Not a test: surefire leaves it out unless it is named with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Activity start = Robolectric.buildActivity(StartMainActivity.class).setup().get();
		save(start, "screen-1-start.png");
		Intent next = null;
		// Polls every 100 ms for up to ten seconds, idling the main looper so work posted by the
		// start screen runs, and stops as soon as a start is recorded.
		for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(start).getNextStartedActivity();
		}
		if (next == null) {
			System.out.println("StartMainActivity did not forward (no network?)");
			return;
		}
		Activity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Each pass advances wall time and looper time by 100 ms, about 50 passes, so delayed
		// posts and background replies land before the capture.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		save(home, "screen-2-home.png");
	}

	private static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Width is fixed at 480 and height is capped at 1600, then taken from the measured height.
		int w = 480, h = 1600;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, w, root.getMeasuredHeight());
		// The floor of 1 keeps createBitmap from getting a zero height when the view measures
		// empty.
		Bitmap bitmap = Bitmap.createBitmap(w, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target", name);
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("saved " + out.getAbsolutePath());
	}
}
