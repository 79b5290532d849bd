/*
 * Requests a garbage collection through System.gc once the native heap's allocated bytes reach
 * TRESHOLD_HEAP_SIZE; handle requests it without the check.
 */
package com.elnenia.xd.user.util;

import android.os.Debug;

public class OutOfMemoryHandler {
    public final static long TRESHOLD_HEAP_SIZE = 20400000;

    public static void gcIfAllocateOutOfHeapSize() {

        long heapSize = Debug.getNativeHeapAllocatedSize();

        // heapSize and the threshold are both in bytes.
        if (heapSize >= TRESHOLD_HEAP_SIZE) {
            handle();
        }

    }

    public static void handle() {

        System.gc();
    }
}
