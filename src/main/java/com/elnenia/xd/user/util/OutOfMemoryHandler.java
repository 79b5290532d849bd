package com.elnenia.xd.user.util;

import android.os.Debug;

public class OutOfMemoryHandler {
    public final static long TRESHOLD_HEAP_SIZE = 20400000;

    public static void gcIfAllocateOutOfHeapSize() {

        long heapSize = Debug.getNativeHeapAllocatedSize();

        // heapSize is in bytes, so dividing by 1024 compares kilobytes with the threshold.
        if ((heapSize / 1024) >= TRESHOLD_HEAP_SIZE) {
            handle();
        }

    }

    public static void handle() {

        System.gc();
    }
}
