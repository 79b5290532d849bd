/*
 * Shows a centered dialog, 80% of the screen width, with a text message and a close image that
 * cancels it. Callers pass the text through show(String), which opens the dialog first so that
 * onCreate has bound the views.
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
import android.widget.TextView;

import com.elnenia.xd.user.R;

public class NoticeDialog extends Dialog {

	private Activity activity;
	private ImageView closeImg;
	private TextView contextTxt;

	public NoticeDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.notice_dialog);
		closeImg = (ImageView) findViewById(R.id.close);
		contextTxt = (TextView) findViewById(R.id.content);

		Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// Example: on a 1080 px wide display the dialog is (int)(1080 * 0.8) = 864 px wide.
		p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
		p.gravity = Gravity.CENTER;
		getWindow().setAttributes(p); // 设置生效

		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}


	/**
	 * show() must come first. onCreate, which finds contextTxt, runs on the first show, so setting
	 * the text before that would use a null field.
	 */
	public void show(String content) {
		show();
		contextTxt.setText(content);
	}
}
