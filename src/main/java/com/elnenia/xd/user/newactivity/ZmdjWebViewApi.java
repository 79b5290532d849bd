package com.elnenia.xd.user.newactivity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elnenia.xd.user.util.ShareSNSUtils;
import com.elnenia.xd.user.util.ShareSNSUtils.WXType;
import com.elnenia.xd.user.view.share.ShareDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhimadj.utils.webview.ZmdjWebView;

/**
 * The JavaScript API of ZmdjWebViewActivity's page (ZmdjWebView exposes it as ZMDJ_APP_JSAPI):
 * the page sets up its share and shares. The page calls these on the WebView's bridge thread, so
 * every change to the screen is posted to the UI thread.
 */
public class ZmdjWebViewApi {

	private ZmdjWebViewActivity activity;
	private ZmdjWebView webView;

	/** webView is the view that shows the page; the page reaches this API through it. */
	public ZmdjWebViewApi(ZmdjWebViewActivity activity, ZmdjWebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	/**
	 * Sets what the page shares and shows a "分享" button in the title bar that opens the share
	 * sheet. With flag the link carries the user's share id (s=) when the page is the app's own.
	 */
	@JavascriptInterface
	public void h5topshareinit(final String url, final String title, final String imageUrl, final String desc,
			final boolean flag) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(title)) {
					return;
				}
				final String shareUrl = shareUrl(url, flag);
				activity.rightTxt.setText("分享");
				activity.rightTxt.setVisibility(View.VISIBLE);
				activity.rightTxt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new ShareDialog(activity, false, false, title, desc, shareUrl, imageUrl).show();
					}
				});
			}
		});
	}

	/**
	 * Shares at once to channel 0 WeChat friends, 1 WeChat moments, 2 QQ or 3 Qzone. With flag the
	 * link carries the user's share id (s=) when the page is the app's own.
	 */
	@JavascriptInterface
	public void h5share(final int channel, final String url, final String title, final String imageUrl,
			final String desc, final boolean flag) {
		// Loaded here, off the UI thread; WeChat uses the app's own icon when there is none.
		final Bitmap bitmap = (channel == 0 || channel == 1) && !TextUtils.isEmpty(imageUrl)
				? ImageLoader.getInstance().loadImageSync(imageUrl) : null;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String shareUrl = shareUrl(url, flag);
				switch (channel) {
				case 0:
					new ShareSNSUtils(activity).shareToWeiXin(false, shareUrl, title, desc, bitmap, WXType.TO_FRIENDS);
					break;
				case 1:
					new ShareSNSUtils(activity).shareToWeiXin(false, shareUrl, title, desc, bitmap, WXType.TO_FRIEND_CIRCLE);
					break;
				case 2:
					new ShareSNSUtils(activity).shareToQQ(title, shareUrl, desc, imageUrl);
					break;
				case 3:
					new ShareSNSUtils(activity).shareToQzone(title, shareUrl, desc, imageUrl);
					break;
				default:
					break;
				}
			}
		});
	}

	/** Only a page on the host the screen was opened with gets the share id. */
	private String shareUrl(String url, boolean flag) {
		if (!flag || url == null || activity.url == null || webView.getUrl() == null
				|| !TextUtils.equals(Uri.parse(webView.getUrl()).getHost(), Uri.parse(activity.url).getHost())) {
			return url;
		}
		return url + (url.contains("?") ? "&s=" : "?s=") + activity.getShareUID();
	}
}
