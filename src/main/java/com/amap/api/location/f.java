package com.amap.api.location;

import android.location.Location;
import android.location.LocationListener;

/** GPS location listener of {@link d} registered at the caller's interval and distance: hands each fix to the tracker. */
class f implements LocationListener {

	private d a;

	f(d locator) {
		a = locator;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null && a.e != null) {
			a.e.a(location);
		}
	}
}
