/*
 * Lazily creates one shared HttpScheduler limited to five concurrent threads, then returns that
 * same instance to every later caller.
 */
package com.elnenia.xd.user.net;

import android.content.Context;

public class HttpDecor {
	private static final int MAX_CONCUREENT_THREAD_COUNT = 5;//Http 最大并发线程数量
	
	private static HttpScheduler mHttpScheduler = null;
	
	public static synchronized HttpScheduler getHttpScheduler(Context context) {
		if (mHttpScheduler == null) {
			mHttpScheduler = new HttpScheduler(context, MAX_CONCUREENT_THREAD_COUNT);
		}
		return mHttpScheduler;
	}
}
