// Replacement of the maker's library class com.zhimadj.utils.DialogUtils: a one-button message dialog.
package com.zhimadj.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils
{
	public static void show(Context context, String title, String msg)
	{
		show(context, title, msg, null);
	}

	/** okListener runs when the OK button is pressed; null just closes the dialog. */
	public static void show(Context context, String title, String msg, DialogInterface.OnClickListener okListener)
	{
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("确定", okListener)
				.show();
	}
}
