package com.amap.api.location;

import android.location.Location;
import android.location.LocationListener;

/** GPS location listener of {@link d} registered at 5000 ms / 0 m: hands each fix to the tracker. */
class e implements LocationListener {

	private d locator;

	e(d locator) {
		this.locator = locator;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null && locator.e != null) {
			locator.e.a(location);
		}
	}
}
