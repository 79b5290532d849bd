// Stand-in for the Umeng analytics SDK: records nothing, and the online configuration is empty.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void openActivityDurationTrack(boolean enable) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/** No online parameters are ever fetched, so every key reads as empty. */
	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
