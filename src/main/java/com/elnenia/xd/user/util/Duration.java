package com.elnenia.xd.user.util;

import android.util.Log;

/**
 * Times a response's parsing: setStart() then setEnd() logs the milliseconds taken on that thread.
 */
public class Duration {
    private static final String TAG = "Duration";
    private static final ThreadLocal<Long> sStart = new ThreadLocal<Long>();

    public static void setStart() {
        sStart.set(System.currentTimeMillis());
    }

    public static void setEnd() {
        Long start = sStart.get();
        if (start != null) {
            sStart.remove();
            Log.d(TAG, "parse took " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
