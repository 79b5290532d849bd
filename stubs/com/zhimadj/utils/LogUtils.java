// Replacement of the maker's library class com.zhimadj.utils.LogUtils: debug logging to android.util.Log.
package com.zhimadj.utils;

import android.util.Log;

public class LogUtils
{
	private static final String TAG = "zhimadj";

	public static void d(String msg)
	{
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
	}
}
