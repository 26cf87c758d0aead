package com.amap.api.location;

import android.location.GpsStatus;

/** GPS status listener of {@link d}: reads the current status and hands the event to d. */
class g implements GpsStatus.Listener {

	private d locator;

	g(d locator) {
		this.locator = locator;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		try {
			GpsStatus status = locator.a.getGpsStatus(null);
			d.dispatchGpsStatus(locator, event, status);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
