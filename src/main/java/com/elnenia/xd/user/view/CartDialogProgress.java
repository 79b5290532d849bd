package com.elnenia.xd.user.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner shown while the cart waits for the server.
 */
public class CartDialogProgress extends Dialog {

	public CartDialogProgress(Context context, int theme) {
		super(context, theme);
		setContentView(new ProgressBar(context));
	}
}
