/*
 * Returns the given image URL unchanged; the context is not read.
 */
package com.elnenia.xd.user.util;

import android.content.Context;

/**
 * 图片过滤
 */
public class ImageURLUtils {

    /**
     * 图片url过滤
     */
    public static String imageUrlFilter(Context context, String url) {
        return url;
    }
}
