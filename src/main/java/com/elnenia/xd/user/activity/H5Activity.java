/*
 * Shows a web page in a WebView and adds the signed-in user's session token to the query of pages
 * on the host the screen was opened with. The page can also drive sharing to QQ, Qzone and WeChat.
 * handleIntent reads the url, title and login flag from the intent and loads the page; it runs
 * again on a new intent and after login returns. The WebViewClient handles each navigation itself,
 * so pageUrl follows the current page. The ShareForJS bridge checks pageUrl before adding the
 * token to a share title, and its share fields feed the ShareDialog.
 */
package com.elnenia.xd.user.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.Widget.ErrorLayout;
import com.elnenia.xd.user.util.ShareSNSUtils;
import com.elnenia.xd.user.util.ShareSNSUtils.WXType;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.ProfileController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class H5Activity extends BasicActivity
{
	Context context;
	private WebView webView;
	private ErrorLayout errorLayout;
	private ProfileController loginHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setBasicTitle("");
		context = this;
		loginHelper = new ProfileController(getApplicationContext(), handler);
		// One reusable dialog with a single dismiss button; onJsAlert swaps its message instead of
		// stacking new dialogs.
		alertDialog = new AlertDialog.Builder(this).setNegativeButton("确定", null).create();
		handleIntent(getIntent());
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
		}
	};

	@Override
	public View onCreateView()
	{
		return View.inflate(getApplicationContext(), R.layout.activity_h5, null);
	}

	@Override
	protected void init()
	{
		// Of the title bar's right-hand buttons, only btnRight4 is shown; showShareDialog later
		// sets up the share button.
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		findViewById(R.id.btnRight2).setVisibility(View.GONE);
		findViewById(R.id.btnRight3).setVisibility(View.GONE);
		findViewById(R.id.btnRight4).setVisibility(View.VISIBLE);

		errorLayout = (ErrorLayout) findViewById(R.id.errorLayout);
		errorLayout.setErrorImg(R.drawable.news_loading);
		errorLayout.setErrorMsg("登录后才能参加活动");
		errorLayout.setFixActionTitle("登录");
		errorLayout.setFixActionLisener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, LoginActivity.class);
				// The receiver reruns handleIntent on the current intent for any result code, so
				// the login check is redone and the page reloads with a token for the user who
				// just signed in.
				intent.putExtra("result_receiver", new ResultReceiver(null)
				{
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData)
					{
						handleIntent(getIntent());
					}
				});
				intent.putExtra("title", "为了参加活动，请先登录");
				startActivity(intent);
			}
		});

		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSetting = webView.getSettings();
		// JavaScript must be on for page scripts and for the ZMDJ_APP_JSAPI bridge added below.
		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setBuiltInZoomControls(true);
		webSetting.setPluginState(WebSettings.PluginState.ON);
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				alertDialog.setMessage(message);
				if (!alertDialog.isShowing())
				{
					alertDialog.show();
				}
				// Cancelling the result lets the page's alert() return, and returning true stops
				// the WebView from showing its own dialog.
				result.cancel();
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
				// A title passed in the intent takes priority; the page's title is used only when
				// no title extra was given.
				if (getIntent().getStringExtra("title") == null)
				{
					setBasicTitle(title);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url != null && view != null)
				{
					// Only links on the host this screen was opened with carry the session token.
					if (isOwnHost(url))
					{
						if (url.contains("?"))
						{
							url += ("&s=" + buildSessionToken());
						}
						else
						{
							url += ("?s=" + buildSessionToken());
						}
					}
					// Loading the page here and returning true means each link click passes
					// through this method, which keeps pageUrl in step with the page on screen.
					pageUrl = url;
					view.loadUrl(url);
				}
				return true;
			}
		});
		// Page scripts call the ShareForJS methods through the global object ZMDJ_APP_JSAPI.
		webView.addJavascriptInterface(new ShareForJS(), "ZMDJ_APP_JSAPI");
	}

	@Override
	public void onReload()
	{

	}

	// First six characters of the hashed current time followed by the Base64-encoded user id, escaped for a URL query
	final String buildSessionToken()
	{
		// With no user id the method returns "", so the URL still gets "s=" but with an empty
		// value.
		String userId = loginHelper.getUserId();
		if (!TextUtils.isEmpty(userId))
		{
			try
			{
				// For user id "42", the Base64 part is "NDI=". After the six-character prefix, URL
				// encoding turns the "=" into "%3D".
				String code = Utils.md5Encode(String.valueOf(System.currentTimeMillis())).substring(0, 6) + Base64.encodeToString(userId.getBytes("utf-8"), Base64.NO_WRAP);
				return URLEncoder.encode(code, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}

		return "";
	}

	/** Whether link is on the host of the page this screen was opened with. */
	final boolean isOwnHost(String link)
	{
		// Returns false until handleIntent has stored an opening url, and also when link is null.
		return url != null && link != null && TextUtils.equals(Uri.parse(link).getHost(), Uri.parse(url).getHost());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Storing the new intent keeps later getIntent() calls, such as the title check and the
		// login callback, reading the newest extras.
		setIntent(intent);
		handleIntent(intent);
	} 

	/**
	 * The url extra as passed in, without the token. It serves as the reference host for
	 * isOwnHost.
	 */
	private String url;
	/** The page shown now; the JS API hands the session token only to pages on the host of url. */
	private String pageUrl;
	final void showShareDialog()
	{
		// The dialog is built on the first tap and reused afterwards; its buttons read the share
		// fields when tapped, not when the dialog is built.
		setupBasicRight("分享", new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (shareDialog == null)
				{
					shareDialog = new ShareDialog(H5Activity.this);
				}
				if (!shareDialog.isShowing())
				{
					shareDialog.show();
				}
			}
		});
	}

	private void handleIntent(Intent intent)
	{
		boolean isneedlogin = intent.getBooleanExtra("isneedlogin", false);
		// The login overlay changes only when isneedlogin is set; otherwise its visibility stays
		// as it was.
		if (isneedlogin)
		{
			if (loginHelper.isLogin())
			{
				errorLayout.setVisibility(View.INVISIBLE);
			}
			else
			{
				errorLayout.setVisibility(View.VISIBLE);
			}
		}

		url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");

		// When no url extra is given, the page is left as is and only the title may change.
		if (url != null && webView != null)
		{
			String loadUrl;
			if (url.contains("?"))
			{
				loadUrl = url + "&s=" + buildSessionToken();
			}
			else
			{
				loadUrl = url + "?s=" + buildSessionToken();
			}
			pageUrl = loadUrl;
			webView.loadUrl(loadUrl);
		}
		if (title != null)
		{
			setBasicTitle(title);
		}
	}

	/**
	 * Share state that the bridge's h5topshareinit writes and the ShareDialog buttons read. The
	 * strings start empty until the page supplies them.
	 */
	ShareDialog shareDialog;
	AlertDialog alertDialog;
	boolean sharing;
	Bitmap shareIcon;
	String imageUrl = "";
	String title = "";
	String linkUrl = "";
	String description = "";

	class ShareDialog extends Dialog
	{
		public ShareDialog(Context context)
		{
			super(context, R.style.dialog_normal);
			init(context);
		}

		private void init(Context context)
		{
			Window window = getWindow();
			// The dialog is pinned to the bottom and fills the width, and the decor padding is
			// cleared so it reaches the screen edges.
			window.getAttributes().windowAnimations = R.style.dialog_fade_animation;
			window.setGravity(Gravity.BOTTOM);
			window.getDecorView().setPadding(0, 0, 0, 0);
			WindowManager.LayoutParams layout = window.getAttributes();
			layout.width = WindowManager.LayoutParams.MATCH_PARENT;
			layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(layout);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.dialog_share);

			findViewById(R.id.btnShareQQ).setOnClickListener(shareClickListener);
			findViewById(R.id.btnShareQzone).setOnClickListener(shareClickListener);
			findViewById(R.id.btnShareWeixin).setOnClickListener(shareClickListener);
			findViewById(R.id.btnShareFriend).setOnClickListener(shareClickListener);
			findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ShareDialog.this.dismiss();
				}
			});
		}

		private View.OnClickListener shareClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The flag is set before the share call and cleared once it returns, so it blocks
				// a second share only while one call is in progress.
				if (!H5Activity.this.sharing)
				{
					H5Activity.this.sharing = true;
					int id = v.getId();
					switch (id)
					{
					case R.id.btnShareQzone:
						new ShareSNSUtils(H5Activity.this).shareToQzone(H5Activity.this.title, H5Activity.this.linkUrl, H5Activity.this.description, H5Activity.this.imageUrl);
						break;
					case R.id.btnShareQQ:
						new ShareSNSUtils(H5Activity.this).shareToQQ(H5Activity.this.title, H5Activity.this.linkUrl, H5Activity.this.description, H5Activity.this.imageUrl);
						break;
					case R.id.btnShareWeixin:
						// The WeChat channels share the loaded bitmap shareIcon, while the QQ
						// channels pass imageUrl and leave loading to ShareSNSUtils.
						new ShareSNSUtils(H5Activity.this).shareToWeiXin(false, H5Activity.this.linkUrl, H5Activity.this.title, H5Activity.this.description, H5Activity.this.shareIcon, WXType.TO_FRIENDS);
						break;
					case R.id.btnShareFriend:
						new ShareSNSUtils(H5Activity.this).shareToWeiXin(false, H5Activity.this.linkUrl, H5Activity.this.title, H5Activity.this.description, H5Activity.this.shareIcon, WXType.TO_FRIEND_CIRCLE);
						break;
					}
					H5Activity.this.sharing = false;
				}
			}
		};
	}

	class ShareForJS
	{
		@JavascriptInterface
		public void h5topshareinit(String url, String title, String imageUrl, String desc, boolean flag)
		{
			H5Activity.this.description = desc;
			H5Activity.this.imageUrl = imageUrl;
			H5Activity.this.linkUrl = url;
			H5Activity.this.title = title;
			// With flag set and the current page on the opening host, the token is appended to the
			// stored share title.
			if (flag && isOwnHost(pageUrl))
			{
				String sessionToken = H5Activity.this.buildSessionToken();
				H5Activity.this.title += sessionToken;
			}

			// The image loads asynchronously, so shareIcon holds whatever bitmap finished loading
			// last and can be older than this call.
			ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					H5Activity.this.shareIcon = loadedImage;
				}
			});

			// This checks the title parameter, not the field, so an appended token cannot make an
			// empty title show the share button.
			if (!TextUtils.isEmpty(title))
			{
				H5Activity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						H5Activity.this.showShareDialog();
					}
				});
			}
		}

		@JavascriptInterface
		public void h5share(int channel, String url, String title, String imageUrl, String desc, boolean flag)
		{
			if (!H5Activity.this.sharing)
			{
				H5Activity.this.sharing = true;
				if (flag && isOwnHost(pageUrl))
				{
					String sessionToken = H5Activity.this.buildSessionToken();
					title += sessionToken;
				}
				switch (channel)
				{
				case 0:
					new ShareSNSUtils(H5Activity.this).shareToWeiXin(false, url, title, desc, H5Activity.this.shareIcon, WXType.TO_FRIENDS);
					break;
				case 1:
					new ShareSNSUtils(H5Activity.this).shareToWeiXin(false, url, title, desc, H5Activity.this.shareIcon, WXType.TO_FRIEND_CIRCLE);
					break;
				case 2:
					new ShareSNSUtils(H5Activity.this).shareToQQ(title, url, desc, imageUrl);
					break;
				case 3:
					new ShareSNSUtils(H5Activity.this).shareToQzone(title, url, desc, imageUrl);
					break;
				default:
					break;
				}
				H5Activity.this.sharing = false;
			}
		}
	}
}
