// Stand-in for the AMap location SDK's provider names (old 1.x API).
package com.amap.api.location;

public class LocationProviderProxy {
	public static final String AMapNetwork = "lbs";
}
