package com.amap.api.location;

import android.location.GpsStatus;

/** GPS status listener of {@link d}: reads the current status and hands the event to d. */
class g implements GpsStatus.Listener {

	private d a;

	g(d locator) {
		a = locator;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		try {
			GpsStatus status = a.a.getGpsStatus(null);
			d.dispatchGpsStatus(a, event, status);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
