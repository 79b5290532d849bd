// Replacement of the maker's library class com.zhimadj.utils.webview.ZmdjWebView: a WebView set up for the app's pages and JS API.
package com.zhimadj.utils.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ZmdjWebView extends WebView
{
	/** Receives the page title once it is known. */
	public interface ISetting
	{
		void setTitle(String title);
	}

	public ZmdjWebView(Context context)
	{
		super(context);
	}

	public ZmdjWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Enables JavaScript, exposes api to the page as ZMDJ_APP_JSAPI, opens links in this view and
	 * reports page titles to setting.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public void init(Object api, final ISetting setting)
	{
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		if (api != null)
			addJavascriptInterface(api, "ZMDJ_APP_JSAPI");
		setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return false;
			}
		});
		setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
				if (setting != null)
					setting.setTitle(title);
			}
		});
	}
}
