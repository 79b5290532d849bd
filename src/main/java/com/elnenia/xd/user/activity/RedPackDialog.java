/*
 * Shows a centered dialog that is 80% of the activity's screen width and holds share details until
 * its button is pressed. Callers pass the image, title, content and target URL to show(String...),
 * which stores them and opens the dialog. The button cancels this dialog and opens a ShareDialog
 * with the stored values, while the close image only cancels.
 */
package com.elnenia.xd.user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.view.share.ShareDialog;

public class RedPackDialog extends Dialog {

	/**
	 * Given to the constructor; onCreate reads the screen width through its window manager, and
	 * the share dialog is built on it.
	 */
	private Activity activity;
	private ImageView closeImg;
	private Button btn;

	private String share_img_rul;
	private String share_content;
	private String share_title;
	private String share_target_url;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.red_pack_dialog);
		closeImg = (ImageView) findViewById(R.id.red_back_close);
		btn = (Button) findViewById(R.id.red_back_btn);
		Display display = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// On a display 1080 pixels wide this gives 864.
		lp.width = (int) (display.getWidth() * 0.8);
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The four share fields are set only by show(String, ...); after a plain show()
				// they are still null when passed here.
				cancel();
				ShareDialog shareDialog = new ShareDialog(activity, true,
						true,
						share_title, share_content, share_target_url,
						share_img_rul);
				shareDialog.show();
			}
		});

	}

	public RedPackDialog(Activity context) {
		super(context, R.style.dialog);
		this.activity = context;
	}

	public void show(String imgUrl, String title, String content,
			String targetUrl) {
		this.share_img_rul = imgUrl;
		this.share_title = title;
		this.share_content = content;
		this.share_target_url = targetUrl;
		show();
	}
}
