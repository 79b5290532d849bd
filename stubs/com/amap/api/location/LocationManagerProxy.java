// Stand-in for the AMap location SDK (old 1.x API): one fix from Android's LocationManager.
package com.amap.api.location;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final LocationManager mLocationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Set<AMapLocationListener> mPending = Collections
			.synchronizedSet(new HashSet<AMapLocationListener>());

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * One-shot: the listener hears once, on the main thread, with the last known fix or with
	 * null when there is none. The provider, time and distance are not used.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		mPending.add(listener);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPending.remove(listener)) {
					Location fix = lastKnownFix();
					listener.onLocationChanged(fix == null ? (AMapLocation) null : new AMapLocation(fix));
				}
			}
		});
	}

	public void removeUpdates(AMapLocationListener listener) {
		mPending.remove(listener);
	}

	public void destroy() {
		mPending.clear();
	}

	private Location lastKnownFix() {
		if (mLocationManager == null) {
			return null;
		}
		for (String provider : PROVIDERS) {
			try {
				Location location = mLocationManager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			} catch (SecurityException e) {
				// no permission for this provider: try the next
			} catch (IllegalArgumentException e) {
				// provider not on this device: try the next
			}
		}
		return null;
	}
}
