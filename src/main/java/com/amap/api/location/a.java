package com.amap.api.location;

import android.location.Location;

/**
 * The fix tracker that {@link d} reports to: the listeners hand it each GPS fix, the status
 * listener stamps {@link #i} when 3 or more satellites are used in the fix, and GPS stopping
 * clears it through {@link #b(boolean)}.
 */
class a {

	// 最近一次GPS定位
	Location h = null;

	// 最近一次3颗以上卫星参与定位的时间 (SystemClock.elapsedRealtime)
	long i = 0;

	// 收到一次GPS定位
	void a(Location location) {
		h = location;
	}

	// GPS开启或停止; 停止时清除定位状态
	void b(boolean running) {
		if (!running) {
			h = null;
			i = 0;
		}
	}

	// 定位配置, d 持有
	static class a_2 {
	}
}
