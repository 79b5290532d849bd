// Replacement of the maker's library class com.zhimadj.utils.ImageCache: image loading handed on to Universal Image Loader.
package com.zhimadj.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageCache
{
	/** Shows defaultRes while loading and when the url is empty or the load fails. */
	public static void loadImage(String url, ImageView imageView, int defaultRes)
	{
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultRes)
				.showImageForEmptyUri(defaultRes)
				.showImageOnFail(defaultRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
}
