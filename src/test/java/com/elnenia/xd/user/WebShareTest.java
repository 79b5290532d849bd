/*
 * Tests the in-app web screens and sharing. Here WXAPIFactory keeps every sent request in
 * sentShares and has a static installed flag. Pages are checked through the WebView shadow: the
 * last loaded URL, its WebViewClient and WebChromeClient, and the object registered as
 * ZMDJ_APP_JSAPI. Its methods are called directly, as a page's script would. lastShare reads the
 * newest request, so each check follows the action that sent it.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.elnenia.xd.user.activity.H5Activity;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.OrderDetailActivity;
import com.elnenia.xd.user.activity.dialog.RedPackDialog;
import com.elnenia.xd.user.model.BannerInfo;
import com.elnenia.xd.user.model.OrderDetail;
import com.elnenia.xd.user.model.ReceiverAddress;
import com.elnenia.xd.user.newactivity.ZmdjWebViewActivity;
import com.elnenia.xd.user.newactivity.ZmdjWebViewApi;
import com.elnenia.xd.user.view.OrderController;
import com.elnenia.xd.user.view.ProfileFragment;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Issue 15: the web-page screen with its login gate and JS API, the share sheet and the red-pack share. */
@RunWith(RobolectricTestRunner.class)
public class WebShareTest {
	/**
	 * This holds a copy, made with Message.obtain, because the looper recycles the original once
	 * handleMessage returns.
	 */
	static Message last;

	/**
	 * A depth-first search for the first view tagged with a BannerInfo of this title. It returns
	 * null when none is found.
	 */
	static View banner(View v, String title) {
		if (v.getTag() instanceof BannerInfo && title.equals(((BannerInfo) v.getTag()).title)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = banner(((ViewGroup) v).getChildAt(i), title);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * This throws if nothing has been sent yet, since the index would be −1.
	 */
	static SendMessageToWX.Req lastShare() { return WXAPIFactory.sentShares.get(WXAPIFactory.sentShares.size() - 1); }

	static String url(SendMessageToWX.Req r) { return ((WXWebpageObject) r.message.mediaObject).webpageUrl; }

	static String texts(android.app.Activity a) { return Robo.texts(a.getWindow().getDecorView()); }

	@Test
	public void pageNeedingLoginShowsTheGateAndLoadsAfterLogin() {
		MainActivity main = LoginTest.openMain();
		// Banners load asynchronously, so the test waits before tapping.
		Robo.waitUntil(() -> banner(main.getWindow().getDecorView(), "邀请有礼") != null);
		banner(main.getWindow().getDecorView(), "邀请有礼").performClick();
		ZmdjWebViewActivity web = (ZmdjWebViewActivity) Robo.startNext();
		WebView page = web.findViewById(R.id.webview);
		assertTrue(texts(web).contains("邀请有礼 | 登录后才能参加活动 | 登录"));
		// While logged out the WebView is given no URL at all.
		assertNull(shadowOf(page).getLastLoadedUrl());

		web.findViewById(R.id.nologin_error_layout).findViewById(R.id.error_btn).performClick();
		LoginActivity login = (LoginActivity) Robo.startNext();
		String phone = "13922220001";
		LoginTest.login(login, phone);
		assertEquals(View.GONE, web.findViewById(R.id.nologin_error_layout).getVisibility());
		// After login the page loads with the user's token in the s query parameter.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(TestApp.server.url() + "page/invite?s="));

		// the page's own title replaces the one it was opened with
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "邀请好友得红包");
		assertEquals("邀请好友得红包", web.titleTxt.getText().toString());
	}

	@Test
	public void shareSheetSendsTheGivenPageToWeChat() {
		MainActivity main = LoginTest.openMain();
		main.findViewById(R.id.main_tab_profile).performClick();
		Robo.idle(300);
		GridView grid = main.findViewById(R.id.grid);

		// logged out, 推荐好友 shares the app's own link
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals("分享到 | 微信好友 | 朋友圈 | QQ好友 | QQ空间 | 取消 | ", Robo.texts(sheet.getWindow().getDecorView()));
		sheet.findViewById(R.id.share_wx_circle).performClick();
		assertFalse(sheet.isShowing());
		assertEquals("在家？我选邻家小铺", lastShare().message.title);
		assertEquals("http://share.example/dl.php?from=3003", url(lastShare()));
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastShare().scene);

		// the help page sets up its share through ZMDJ_APP_JSAPI: a 分享 button opens the sheet with the page's values
		grid.performItemClick(grid.getChildAt(4), 4, 0);
		ZmdjWebViewActivity help = (ZmdjWebViewActivity) Robo.startNext();
		assertEquals(ProfileFragment.HELP_URL, shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
		ZmdjWebViewApi api = (ZmdjWebViewApi) shadowOf((WebView) help.findViewById(R.id.webview)).getJavascriptInterface("ZMDJ_APP_JSAPI");
		// This is called as the page's script would. The url, title and description given here
		// become the share sheet's values, as the checks below show.
		api.h5topshareinit("http://help.example/faq", "帮助手册", "", "常见问题", false);
		// The idle lets work posted by the JS call run before the 分享 button is tapped.
		Robo.idle(200);
		help.rightTxt.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_wx_friend).performClick();
		assertEquals("帮助手册", lastShare().message.title);
		assertEquals("常见问题", lastShare().message.description);
		assertEquals("http://help.example/faq", url(lastShare()));
		assertEquals(SendMessageToWX.Req.WXSceneSession, lastShare().scene);
		assertNotNull(lastShare().message.thumbData);

		// or shares at once
		api.h5share(1, "http://help.example/faq2", "问答", "", "更多", false);
		Robo.idle(200);
		assertEquals("http://help.example/faq2", url(lastShare()));
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastShare().scene);
	}

	/** The user's token (s=, escaped for the query) goes only to pages on the host a web screen was opened with. */
	@Test
	public void tokenGoesOnlyToTheOpenedHost() throws Exception {
		OrderTest.login("13922220003");
		String own = TestApp.server.url() + "page/invite", other = "http://other.example/offer";
		H5Activity h5 = Robolectric.buildActivity(H5Activity.class, new Intent(RuntimeEnvironment.getApplication(), H5Activity.class)
				.putExtra("url", own)).setup().get();
		WebView page = h5.findViewById(R.id.webview);
		// The exact opened URL, then ?s=, then six hex characters followed by letters, digits and
		// % escapes.
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().matches(java.util.regex.Pattern.quote(own) + "\\?s=[0-9a-f]{6}[A-Za-z0-9%]+"));
		WebViewClient client = shadowOf(page).getWebViewClient();
		// A link on the opened host keeps its own query and gets &s= appended. A link to another
		// host loads unchanged.
		client.shouldOverrideUrlLoading(page, own + "?a=1");
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(own + "?a=1&s="));
		client.shouldOverrideUrlLoading(page, other);
		assertEquals(other, shadowOf(page).getLastLoadedUrl());
		// the other host's page shares through the JS API asking for the token: it gets none
		Object js = shadowOf(page).getJavascriptInterface("ZMDJ_APP_JSAPI");
		// The interface object is typed only as Object here, so h5share is found by reflection.
		// Its last argument true asks for the token.
		java.lang.reflect.Method share = js.getClass().getMethod("h5share", int.class, String.class, String.class, String.class, String.class, boolean.class);
		share.setAccessible(true);
		share.invoke(js, 1, other, "好礼", "", "送你", true);
		assertEquals("好礼", lastShare().message.title);

		// the app's web screen: its own page's share link carries the share id, another page's does not
		ZmdjWebViewActivity web = Robolectric.buildActivity(ZmdjWebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ZmdjWebViewActivity.class).putExtra("DATA_URL", own)).setup().get();
		WebView view = web.findViewById(R.id.webview);
		ZmdjWebViewApi api = (ZmdjWebViewApi) shadowOf(view).getJavascriptInterface("ZMDJ_APP_JSAPI");
		api.h5share(1, own, "邀请", "", "送你", true);
		assertTrue(url(lastShare()).startsWith(own + "?s="));
		view.loadUrl(other);
		api.h5share(1, other, "好礼", "", "送你", true);
		assertEquals(other, url(lastShare()));
	}

	@Test
	public void redPackShareShowsItsOutcome() {
		OrderTest.login("13922220002");
		ReceiverAddress a = new ReceiverAddress();
		a.true_name = "张三"; a.mob_phone = "13922220002"; a.live_area_id = "101"; a.live_area_name = "望京花园"; a.address = "1号楼";
		// The delivery time is tomorrow (now plus 86,400,000 ms) with the first slot, in
		// yyyy-MM-dd format.
		String when = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)) + " 09:00-10:00";
		last = null;
		new OrderController(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) { last = Message.obtain(msg); }
		}).postSubmitOrder("1", when, "", "", "[{\"goods_id\":\"1001\",\"goods_num\":2}]", "", a, "0", "0");
		Robo.waitUntil(() -> last != null && last.what == OrderController.MSG_POST_SUBMIT_ORDER_SUC);

		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				OrderDetailActivity.class).putExtra("order_sn", ((OrderDetail) last.obj).order_sn)).setup().get();
		// Opening a fresh order's detail brings up the red-pack dialog once the detail has loaded.
		Robo.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof RedPackDialog);
		Dialog redPack = ShadowDialog.getLatestDialog();
		// With installed false, the share is refused with a toast. finally sets the static flag
		// back for later tests.
		WXAPIFactory.installed = false;
		try {
			redPack.findViewById(R.id.red_share_wx_friend).performClick();
			Robo.waitUntil(() -> "未安装微信，请先安装~".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			WXAPIFactory.installed = true;
		}
		// Counting first lets the wait detect exactly one new request.
		int sent = WXAPIFactory.sentShares.size();
		redPack.findViewById(R.id.red_share_wx_friend_cricle).performClick();
		Robo.waitUntil(() -> WXAPIFactory.sentShares.size() == sent + 1);
		assertEquals("我抢到了红包", lastShare().message.title);
		assertEquals(TestApp.server.url() + "page/redpack", url(lastShare()));

		// the order's red-pack button offers WeChat only
		detail.findViewById(R.id.red_pack_btn).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals("分享到 | 微信好友 | 朋友圈 | 取消 | ", Robo.texts(sheet.getWindow().getDecorView()));
	}
}
