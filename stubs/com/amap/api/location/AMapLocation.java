// Stand-in for the AMap location SDK's fix (old 1.x API): an Android Location with a POI name.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private String mPoiName = "";

	public AMapLocation(Location location) {
		super(location);
	}

	/** Android's fix carries no POI, so the name stays empty. */
	public String getPoiName() {
		return mPoiName;
	}
}
