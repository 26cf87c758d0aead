package com.amap.api.location;

import static org.robolectric.Shadows.shadowOf;

import android.compat.Compatibility;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Example of the GPS locator piece (README: mvn -q test -Dtest=GpsExample). It does the caller's
 * part: starts {@link d} on the host's LocationManager, lets the host report a fix and a satellite
 * status, prints what reached the tracker, then stops d. Not a test: surefire leaves it out unless
 * it is named. Its static methods play the host's GPS engine for GpsTest too.
 *
 * The piece uses the GpsStatus API, which Android keeps for apps targeting Android 11 (sdk 30) and
 * before: the host here (sdk 35) has the change that blocks GpsStatus (BLOCK_GPS_STATUS_USAGE) off,
 * as for such an app, and {@link GpsStatusHost} as its LocationManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsExample.GpsStatusHost.class)
public class GpsExample {
	static final long BLOCK_GPS_STATUS_USAGE = 144027538L;

	/**
	 * Robolectric's LocationManager refuses GpsStatus listeners on every sdk above 30; Android itself
	 * refuses them only while BLOCK_GPS_STATUS_USAGE is on. This keeps them as Android does.
	 */
	@Implements(LocationManager.class)
	public static class GpsStatusHost extends ShadowLocationManager {
		private final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<GpsStatus.Listener>();

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			allowed();
			gpsStatusListeners.add(listener);
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			allowed();
			gpsStatusListeners.remove(listener);
		}

		@Override
		public List<GpsStatus.Listener> getGpsStatusListeners() {
			return new ArrayList<GpsStatus.Listener>(gpsStatusListeners);
		}

		private static void allowed() {
			if (Compatibility.isChangeEnabled(BLOCK_GPS_STATUS_USAGE)) {
				throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
			}
		}
	}

	static void hostStart() {
		Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<Long>(),
				new HashSet<Long>(Collections.singleton(BLOCK_GPS_STATUS_USAGE))));
	}

	static void hostEnd() {
		Compatibility.clearOverrides();
		ReflectionHelpers.setStaticField(gpsStatusTransport(), "sGnssStatus", null);
	}

	/** LocationManager.getGpsStatus() answers from the GNSS status last kept in this framework class's static field. */
	private static Class<?> gpsStatusTransport() {
		return ReflectionHelpers.loadClass(LocationManager.class.getClassLoader(), "android.location.LocationManager$GpsStatusTransport");
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The GPS engine reports a fix to the location listeners registered on the main looper. */
	static Location fix(LocationManager manager, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}

	/** The GPS engine sees {@code total} satellites, {@code used} of them in the fix, and tells the GpsStatus listeners. */
	static void satellites(LocationManager manager, int total, int used) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int n = 0; n < total; n++) {
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, n + 1, 35f, 40f, 10f * n, true, true, n < used, false, 0f, false, 0f);
		}
		ReflectionHelpers.setStaticField(gpsStatusTransport(), "sGnssStatus", builder.build());
		event(manager, GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}

	static void event(LocationManager manager, int event) {
		for (GpsStatus.Listener listener : shadowOf(manager).getGpsStatusListeners()) {
			listener.onGpsStatusChanged(event);
		}
	}

	@Before
	public void setUp() {
		hostStart();
	}

	@After
	public void tearDown() {
		hostEnd();
	}

	@Test
	public void run() {
		LocationManager manager = locationManager();
		a tracker = new a();
		d locator = new d(RuntimeEnvironment.getApplication(), manager, new a.a_2(), tracker);
		locator.a(2000, 10);
		System.out.println("GPS requests: " + shadowOf(manager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER)
				+ ", status listeners: " + shadowOf(manager).getGpsStatusListeners().size());

		fix(manager, 31.2304, 121.4737);
		System.out.println("fix reached the tracker: " + tracker.h);
		satellites(manager, 6, 4);
		System.out.println("6 satellites, 4 in the fix: tracker stamped i=" + tracker.i + " (elapsedRealtime "
				+ SystemClock.elapsedRealtime() + ")");
		event(manager, GpsStatus.GPS_EVENT_STOPPED);
		System.out.println("GPS stopped: fix " + tracker.h + ", i=" + tracker.i);

		locator.b();
		System.out.println("after b(): GPS listeners " + shadowOf(manager).getLocationUpdateListeners().size()
				+ ", status listeners " + shadowOf(manager).getGpsStatusListeners().size());
	}
}
