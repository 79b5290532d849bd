/*
 * Store dialog at 99% of the screen width with two images. The stay image cancels the dialog. The
 * change image runs the listener that the caller passes to show(listener), and it cancels nothing
 * unless that listener does.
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

public class StoreRestDialog extends Dialog {

	private Activity activity;
	private ImageView changeImg, stayImg;

	public StoreRestDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.store_rest_dialog);
		stayImg = (ImageView) findViewById(R.id.stay_store_btn);
		changeImg = (ImageView) findViewById(R.id.change_store_btn);

		Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// Example: a 1080 px wide display gives (int)(1080 * 0.99) = 1069 px.
		p.width = (int) (d.getWidth() * 0.99); // 宽度设置为屏幕的0.99
		p.gravity = Gravity.CENTER;
		getWindow().setAttributes(p); // 设置生效

		stayImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * Set after show() because changeImg is found in onCreate, which runs on the first show.
	 */
	public void show(View.OnClickListener _changeOnClick) {
		show();
		changeImg.setOnClickListener(_changeOnClick);
	}

}
