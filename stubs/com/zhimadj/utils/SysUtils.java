// Replacement of the maker's library class com.zhimadj.utils.SysUtils: click gate and screen metrics.
package com.zhimadj.utils;

import android.content.Context;
import android.os.SystemClock;

public class SysUtils
{
	private static long lastClickTime = -1;

	/** True for the first click and when at least ms have passed since the last accepted click. */
	public static synchronized boolean isClick(long ms)
	{
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime >= 0 && now - lastClickTime < ms)
			return false;
		lastClickTime = now;
		return true;
	}

	public static int dipToPx(Context context, float dip)
	{
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5F);
	}

	public static int getDeviceWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
