// Stand-in for the AMap location SDK's listener (old 1.x API, an Android LocationListener).
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	/** A null location means no fix could be had. */
	void onLocationChanged(AMapLocation location);
}
