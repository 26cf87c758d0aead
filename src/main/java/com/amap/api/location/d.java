/*
 * Registers GPS location and status listeners on the given LocationManager and removes them again.
 * a(long, float) adds the status listener and requests GPS updates for listener c at the caller's
 * interval and distance and for listener b every 5000 ms with no minimum distance, both on the
 * context's main looper. b() unregisters all three. Status events reach the private a(int,
 * GpsStatus) through dispatchGpsStatus, which updates e.i or calls e.b(false).
 */
package com.amap.api.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Iterator;

public class d {
	
	Context f;
    a e;
    public LocationManager a  =   null;  
    LocationListener b = new e(this);
    LocationListener c = new f(this);
    		
	private final GpsStatus.Listener g = new g(this);

	// Lets the status listener forward GPS status changes to the private handler.
	static void dispatchGpsStatus(d locator, int event, GpsStatus status) {
		locator.a(event, status);
	}

	d(Context context, LocationManager manager, a.a_2 config, a fixTracker) {
		this.f  = context;
		a = manager;
		e  =  fixTracker;
		this.d  = config;
		
	}
	a.a_2  d;

	void a(long locationInterval,float locationMeterDistance) {
		try {
			Looper mainLooper   =   f.getMainLooper();
		    // Looper.prepare() runs only when the calling thread has no looper, because preparing
		    // a thread twice throws.
		    if (Looper.myLooper() == null) {  
		    	Looper.prepare();  
		    } 
			a.addGpsStatusListener(g);
			a.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationInterval, locationMeterDistance, c, mainLooper);
			a.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, b, mainLooper);  
		
		} catch (Throwable e) {
			e.printStackTrace();
		}
	
		
		
	}
	void a() {
	}
	void b() {
		if (c != null) {
			a.removeUpdates(c);
		}
		if (g != null) {
			a.removeGpsStatusListener(g);
		}
		if (b != null) {
			a.removeUpdates(b);
		}
	}

	private void a(int event, GpsStatus status)
	{
		switch (event) {
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			int satellites = 0;
			int maxSatellites = status.getMaxSatellites();

			Iterator iterator = status.getSatellites().iterator();

			while ((iterator.hasNext()) && (satellites <= maxSatellites)) {
				GpsSatellite sat = (GpsSatellite) iterator.next();
				if (sat.usedInFix()) {
					satellites++;
				}
			}

			// With four satellites used in the fix the count reaches 3 or more, so e.i gets the
			// current time from the monotonic boot clock.
			if (satellites >= 3) {
				e.i = SystemClock.elapsedRealtime();
			}
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			e.b(false);
			break;
		}
	}
	    
}
