package com.amap.api.location;

/** GPS location listener of {@link d} registered at the caller's interval and distance: hands each fix to the tracker, as {@link e} does. */
class f extends e {

	f(d locator) {
		super(locator);
	}
}
