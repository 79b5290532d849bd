// Replacement of the maker's library class com.zhimadj.utils.ImageUtils: bitmap to PNG bytes.
package com.zhimadj.utils;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;

public class ImageUtils
{
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle)
			bmp.recycle();
		return out.toByteArray();
	}
}
