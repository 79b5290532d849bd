// Replacement of the maker's library class com.zhimadj.utils.ToastBox: a short toast at the bottom of the screen.
package com.zhimadj.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastBox
{
	public static void showBottom(Context context, String msg)
	{
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
				SysUtils.dipToPx(context, 64));
		toast.show();
	}
}
