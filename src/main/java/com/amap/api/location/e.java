package com.amap.api.location;

import android.location.Location;
import android.location.LocationListener;

/** GPS location listener of {@link d} registered at 5000 ms / 0 m: hands each fix to the tracker. */
class e implements LocationListener {

	private d a;

	e(d locator) {
		a = locator;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null && a.e != null) {
			a.e.a(location);
		}
	}
}
