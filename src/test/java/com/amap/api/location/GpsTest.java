/*
 * Runs the locator d under Robolectric with the GpsExample host shadows in place, started before
 * and ended after each test. setUp builds d on the host's LocationManager and calls d.a(2000, 10),
 * so every test begins with the registrations that call makes. The tests then push satellite
 * reports and GpsStatus events through GpsExample and read the tracker's field i. They also check
 * that b() removes both the location and the GpsStatus listeners.
 */
package com.amap.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager.RoboLocationRequest;
import org.robolectric.shadows.ShadowSystemClock;

/** The GPS locator piece on the host's LocationManager (GpsStatus API: see GpsExample). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsExample.GpsStatusHost.class)
public class GpsTest {
	private LocationManager manager;
	private a tracker;
	private d locator;

	@Before
	public void setUp() {
		GpsExample.hostStart();
		manager = GpsExample.locationManager();
		tracker = new a();
		locator = new d(RuntimeEnvironment.getApplication(), manager, new a.a_2(), tracker);
		// Each test relies on this call: the first test expects it to leave two legacy GPS
		// requests, at 2000 and 5000 ms, and one GpsStatus listener.
		locator.a(2000, 10);
	}

	@After
	public void tearDown() {
		GpsExample.hostEnd();
	}

	@Test
	public void locatorReportsFixesAndSatellitesUntilStopped() {
		List<Long> intervals = new ArrayList<Long>();
		// Collects the interval of every legacy GPS request; their order is not fixed, so the
		// assertion below uses contains rather than index positions.
		for (RoboLocationRequest request : shadowOf(manager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER)) {
			intervals.add(request.getIntervalMillis());
		}
		assertEquals(2, intervals.size());
		assertTrue(intervals.contains(2000L) && intervals.contains(5000L));
		assertEquals(1, shadowOf(manager).getGpsStatusListeners().size());

		// In the shown calls, second arguments of 3 or more (5,4), (3,3) and (4,4) stamp the
		// tracker, while (8,2) leaves it unchanged.
		GpsExample.satellites(manager, 5, 4);
		// Robolectric's SystemClock only moves when advanced, so the stamp and this read return
		// the same value.
		assertEquals(SystemClock.elapsedRealtime(), tracker.i);

		GpsExample.event(manager, GpsStatus.GPS_EVENT_STOPPED);
		assertEquals(0, tracker.i);

		locator.b();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(manager).getGpsStatusListeners().isEmpty());
	}

	@Test
	public void threeSatellitesInTheFixStampTheTracker() {
		GpsExample.satellites(manager, 8, 2);
		assertEquals(0, tracker.i);
		GpsExample.satellites(manager, 3, 3);
		long stamped = SystemClock.elapsedRealtime();
		assertEquals(stamped, tracker.i);
		// Five seconds later a report with (8,2) neither clears the stamp nor replaces it.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		GpsExample.satellites(manager, 8, 2);
		assertEquals(stamped, tracker.i);
	}

	@Test
	public void onlyTheStopEventClearsTheTracker() {
		GpsExample.satellites(manager, 4, 4);
		// STARTED and FIRST_FIX leave the stamp as it is; only STOPPED at the end resets it to 0.
		GpsExample.event(manager, GpsStatus.GPS_EVENT_STARTED);
		GpsExample.event(manager, GpsStatus.GPS_EVENT_FIRST_FIX);
		assertTrue(tracker.i > 0);
		GpsExample.event(manager, GpsStatus.GPS_EVENT_STOPPED);
		assertEquals(0, tracker.i);
	}
}
