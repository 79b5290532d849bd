/*
 * Dialog at 99% of the screen width with one change-store image. The caller supplies that image's
 * click action through show(listener). The dialog binds no close control of its own.
 */
package com.elnenia.xd.user.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elnenia.xd.user.R;

public class StoreCloseDialog extends Dialog {

	private Activity activity;
	private ImageView changeImg;

	public StoreCloseDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.store_close_dialog);
		changeImg = (ImageView) findViewById(R.id.change_store_btn);

		Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		p.width = (int) (d.getWidth() * 0.99); // 宽度设置为屏幕的0.99
		p.gravity = Gravity.CENTER;
		getWindow().setAttributes(p); // 设置生效
	}

	/**
	 * The listener is set after show() because changeImg is found only in onCreate, which the
	 * first show triggers. A later call replaces the earlier listener.
	 */
	public void show(View.OnClickListener _changeOnClick) {
		show();
		changeImg.setOnClickListener(_changeOnClick);
	}

}
