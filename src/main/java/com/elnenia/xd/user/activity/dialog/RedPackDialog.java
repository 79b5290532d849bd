/*
 * Full-width share dialog. A caller stores an image URL, a title, a text and a target URL through
 * show(...), and the two share buttons pass them to ShareSNSUtils.shareToWeiXin with TO_FRIENDS or
 * TO_FRIEND_CIRCLE. Each share loads the bitmap synchronously on a worker thread and hands the
 * share call back to the UI thread through the activity. The dialog is cancelled right away on
 * each share, and the close image only cancels it.
 */
package com.elnenia.xd.user.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.util.ShareSNSUtils;

public class RedPackDialog extends Dialog {

	private Activity activity;
	private ImageView closeImg;
	private TextView share_to_wx_friend, share_to_wx_friend_cricle;
	/**
	 * These share values are kept between show(...) and a button click. The worker thread reads
	 * share_img_rul when it runs, and the UI runnable reads the other three, so each click uses
	 * whatever the last show(...) set.
	 */
	private String share_img_rul, share_title, share_content, share_target_url;

	public RedPackDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.red_pack_dialog);
		closeImg = (ImageView) findViewById(R.id.red_back_close);
		share_to_wx_friend = (TextView) findViewById(R.id.red_share_wx_friend);
		share_to_wx_friend_cricle = (TextView) findViewById(R.id.red_share_wx_friend_cricle);

		Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值

		// Full screen width here, unlike the fractional widths of the other dialogs; for example,
		// 1080 px on a 1080 px wide display.
		p.width = d.getWidth(); // 宽度全屏
		p.gravity = Gravity.CENTER;
		getWindow().setAttributes(p); // 设置生效

		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		share_to_wx_friend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// loadImageSync blocks until the image is loaded, so it runs on a new thread; the share,
				// which may toast, then runs on the UI thread. The dialog is cancelled at once, without
				// waiting for the share to finish.
				new Thread() {
					@Override
					public void run() {
						// Declared final so that the Runnable below can capture it and pass it to
						// the share call.
						final Bitmap SHARE_BITMAP = ImageLoader.getInstance().loadImageSync(share_img_rul);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
						ShareSNSUtils mShareSNSUtils = new ShareSNSUtils(activity);
						mShareSNSUtils.shareToWeiXin(true, share_target_url, share_title, share_content, SHARE_BITMAP, ShareSNSUtils.WXType.TO_FRIENDS);
							}
						});
					}
				}.start();
				
				cancel();
			}
		});

		share_to_wx_friend_cricle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Same flow as the friend button. Only the WXType differs: TO_FRIEND_CIRCLE
				// instead of TO_FRIENDS.
				new Thread() {
					@Override
					public void run() {
						final Bitmap SHARE_BITMAP = ImageLoader.getInstance().loadImageSync(share_img_rul);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
						ShareSNSUtils mShareSNSUtils = new ShareSNSUtils(activity);
						mShareSNSUtils.shareToWeiXin(true, share_target_url, share_title, share_content, SHARE_BITMAP, ShareSNSUtils.WXType.TO_FRIEND_CIRCLE);
							}
						});
					}
				}.start();

				cancel();
			}
		});
	}

	/**
	 * The order of steps does not matter here. The values are read only on a button click, and by
	 * then onCreate has bound the views during show().
	 */
	public void show(String _share_img_rul, String _share_title, String _share_content, String _share_target_url) {
		share_img_rul = _share_img_rul;
		share_title = _share_title;
		share_content = _share_content;
		share_target_url = _share_target_url;
		show();
	}
}
