/*
 * Covers login by SMS and voice captcha against the test server, logout, a token ended on the
 * server, the hidden host switch in settings, and feedback. openMain marks the guide as seen and
 * stores an accurate live area before passing through the splash. login reads the captcha the
 * server recorded for the phone instead of receiving a message. code and reply call the server
 * directly to check token state on its side. Each LoginActivity a test creates is added to opened,
 * so after() can cancel its countdown timers.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elnenia.xd.user.activity.FeedBackActivity;
import com.elnenia.xd.user.activity.IndexActivity;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.SettingActivity;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.newactivity.ZmdjWebViewActivity;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.IndexController;
import com.elnenia.xd.user.view.MainController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Issue 12: login by captcha, token expiry, settings, feedback. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void after() throws Exception {
		stopCountdowns();
	}

	/**
	 * Static and shared by the tests of this class; after() empties it once each test ends.
	 */
	static final java.util.List<LoginActivity> opened = new java.util.ArrayList<>();

	/** The login screen's countdown timers outlive a test; stopped here so their ticks don't run into the next test. */
	static void stopCountdowns() throws Exception {
		// The timers are private fields read by reflection; null means that countdown never
		// started, and Timer.cancel stops any further ticks.
		for (LoginActivity a : opened)
			for (String name : new String[] { "mTimer", "mVoiceTimer" }) {
				java.lang.reflect.Field f = LoginActivity.class.getDeclaredField(name);
				f.setAccessible(true);
				if (f.get(a) != null) ((java.util.Timer) f.get(a)).cancel();
			}
		opened.clear();
	}

	/** From the launcher to the main screen, with the guide seen and a live area chosen as the app stores them. */
	static MainActivity openMain() {
		Context app = RuntimeEnvironment.getApplication();
		new IndexController(app, null).setUserGuideVersion(Utils.getVersionName(app));
		LiveAreaInfo a = new LiveAreaInfo();
		// accurate "1" marks the area as located.
		a.live_area_id = "101"; a.live_area_name = "望京花园"; a.region_id = "11"; a.region_name = "朝阳区"; a.city_name = "北京"; a.accurate = "1";
		new MainController(app, null).saveLiveInfo(a);
		Robolectric.buildActivity(IndexActivity.class).setup();
		Robo.idle(2500);
		return (MainActivity) Robo.startNext();
	}

	/** Opens the profile tab and taps its login entry. */
	static LoginActivity openLogin(MainActivity main) {
		main.findViewById(R.id.main_tab_profile).performClick();
		Robo.idle(200);
		main.findViewById(R.id.login).performClick();
		return (LoginActivity) Robo.startNext();
	}

	/** Asks for an SMS code, types the one the server printed and submits it. */
	static void login(LoginActivity login, String phone) {
		// Registered before the code is requested so that the countdown this click starts gets
		// cancelled after the test.
		opened.add(login);
		((EditText) login.findViewById(R.id.phone)).setText(phone);
		login.findViewById(R.id.authcode_btn).performClick();
		// The server generates the code asynchronously, so the test waits until it has one for
		// this phone.
		Robo.waitUntil(() -> TestApp.server.captcha(phone) != null);
		((EditText) login.findViewById(R.id.authcode_edit)).setText(TestApp.server.captcha(phone));
		login.findViewById(R.id.authcode_commit).performClick();
		// Login ends in two steps: the screen finishes, then the profile is fetched into the
		// static MainActivity.mProfileInfo; both are waited for.
		Robo.waitUntil(login::isFinishing);
		Robo.waitUntil(() -> MainActivity.mProfileInfo != null && phone.equals(MainActivity.mProfileInfo.mobile));
	}

	static String kv(String key) {
		return ((IKvStorage) KvFactory.createInterface(RuntimeEnvironment.getApplication())).getString(key, "");
	}

	/** A call to the stub server outside the app; returns the reply's code. */
	static int code(String path, String form) throws Exception {
		return reply(path, form).getInt("code");
	}

	/** A call to the stub server outside the app; returns the whole reply. */
	static org.json.JSONObject reply(String path, String form) throws Exception {
		// Asking for output makes HttpURLConnection send a POST, with the form string as its UTF-8
		// body.
		HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server.url() + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
		// A reply that is not JSON makes JSONObject throw, and getInputStream throws on an HTTP
		// error status.
		return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void smsLoginStoresTokenAndReturns() throws Exception {
		MainActivity main = openMain();
		LoginActivity login = openLogin(main);
		login(login, "13800000101");
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		assertFalse(kv("uid").isEmpty());
		// Code 0 means the server accepts the stored token.
		assertEquals(0, code("user/me", "token=" + kv("token")));
		Robo.idle(500);
		assertEquals("13800000101", ((TextView) main.findViewById(R.id.phone)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.login).getVisibility());
	}

	@Test
	public void voiceCaptchaLoginHandsTokenAndUidToTheCaller() {
		// A one-element array so the anonymous receiver can hand its bundle back to the test.
		final Bundle[] got = new Bundle[1];
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("result_receiver", new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle data) { got[0] = data; }
				});
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		opened.add(login);
		((EditText) login.findViewById(R.id.phone)).setText("13800000102");
		login.findViewById(R.id.voice).performClick();
		// The voice request shows the phone number it calls before a code is entered.
		Robo.waitUntil(() -> login.findViewById(R.id.auth_phone_layout).getVisibility() == View.VISIBLE);
		assertEquals("13800000102", ((TextView) login.findViewById(R.id.auth_phone)).getText().toString());
		((EditText) login.findViewById(R.id.authcode_edit)).setText(TestApp.server.captcha("13800000102"));
		login.findViewById(R.id.authcode_commit).performClick();
		Robo.waitUntil(login::isFinishing);
		assertEquals(kv("token"), got[0].getString("token"));
		assertEquals(kv("uid"), got[0].getString("uid"));
	}

	@Test
	public void loginScreenChecksAndServerRefusal() {
		// Built with only a title extra and no receiver, so this screen has no caller to report
		// to.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("title", "t")).setup().get();
		opened.add(login);
		EditText phone = (EditText) login.findViewById(R.id.phone), code = (EditText) login.findViewById(R.id.authcode_edit);
		// Seven digits are refused before any request is made.
		phone.setText("1380000");
		login.findViewById(R.id.authcode_btn).performClick();
		assertEquals("请填写正确的电话！", ShadowToast.getTextOfLatestToast());
		phone.setText("13800000103");
		// A two-digit code is refused for not having four digits.
		code.setText("12");
		login.findViewById(R.id.authcode_commit).performClick();
		assertEquals("请填写4位验证码后再提交！", ShadowToast.getTextOfLatestToast());
		login.findViewById(R.id.authcode_btn).performClick();
		Robo.waitUntil(() -> TestApp.server.captcha("13800000103") != null);
		// Picks a code that must differ from the real one: 1111 when the real code is 0000,
		// otherwise 0000.
		String wrong = TestApp.server.captcha("13800000103").equals("0000") ? "1111" : "0000";
		code.setText(wrong);
		login.findViewById(R.id.authcode_commit).performClick();
		Robo.waitUntil(() -> "验证码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// kv defaults to "", so this shows no token was stored.
		assertEquals("", kv("token"));
		login.findViewById(R.id.service_desc).performClick();
		Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ZmdjWebViewActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals("服务条款", terms.getStringExtra("DATA_TITLE"));
	}

	@Test
	public void logoutEndsTheTokenOnServerAndInApp() throws Exception {
		MainActivity main = openMain();
		login(openLogin(main), "13800000104");
		String token = kv("token");
		main.findViewById(R.id.setting).performClick();
		SettingActivity setting = (SettingActivity) Robo.startNext();
		assertEquals("快购商城 " + Utils.getVersionName(setting), ((TextView) setting.findViewById(R.id.version)).getText().toString());
		setting.findViewById(R.id.logout_layout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Robo.idle(100);
		assertTrue(setting.isFinishing());
		assertEquals("", kv("token"));
		// Polls until the server answers 900 for the old token; an exception counts as not yet.
		Robo.waitUntil(() -> { try { return code("user/me", "token=" + token) == 900; } catch (Exception e) { return false; } });
		Robo.idle(200);
		assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());
		// After logout the first grid cell shows only its label with nothing after the separator.
		assertEquals("优惠券 | ", Robo.texts(((GridView) main.findViewById(R.id.grid)).getChildAt(0)));
	}

	@Test
	public void endedTokenBringsTheLoginScreen() throws Exception {
		MainActivity main = openMain();
		login(openLogin(main), "13800000105");
		assertEquals(0, code("user/logout", "token=" + kv("token")));   // the session ends elsewhere
		((GridView) main.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		Activity vouchers = Robo.startNext();
		Robo.waitUntil(() -> kv("uid").isEmpty());
		Robo.idle(200);
		// The login intent is read from the vouchers activity's own started-intent queue.
		Intent next = shadowOf(vouchers).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(ShadowToast.showedToast("登录已失效，请重新登录"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());
	}

	@Test
	public void testHostSwitchTakesElevenTapsWhileLoggedOut() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Nobody is logged in, so logout is hidden.
		assertEquals(View.GONE, setting.findViewById(R.id.logout_layout).getVisibility());
		View logo = setting.findViewById(R.id.setting_logo);
		// Ten taps leave one to go; the eleventh switches to the test host and shows the hint; the
		// twelfth switches back to the production host.
		for (int i = 0; i < 10; i++) logo.performClick();
		assertEquals("还剩1下，即可开启测试域名", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, setting.findViewById(R.id.host_hint).getVisibility());
		logo.performClick();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.host_hint).getVisibility());
		assertEquals("http://test.xd.shop.example/", GlobalConstants.BASE_URL);
		logo.performClick();
		assertEquals("已切换为正式域名", ShadowToast.getTextOfLatestToast());
		assertEquals("http://xd.shop.example/", GlobalConstants.BASE_URL);
		// BASE_URL is static, so it is pointed back at the test server for the click below and for
		// later tests.
		GlobalConstants.BASE_URL = TestApp.server.url();
		setting.findViewById(R.id.service_notice).performClick();
		assertEquals("服务条款", shadowOf(setting).getNextStartedActivity().getStringExtra("DATA_TITLE"));
	}

	@Test
	public void feedbackIsStoredAndEmptyRefused() {
		MainActivity main = openMain();
		main.findViewById(R.id.main_tab_profile).performClick();
		Robo.idle(200);
		((GridView) main.findViewById(R.id.grid)).performItemClick(null, 3, 0);
		FeedBackActivity fb = (FeedBackActivity) Robo.startNext();
		TextView submit = (TextView) fb.findViewById(R.id.basic_right);
		// Submitting with no text is refused with a prompt.
		submit.performClick();
		assertEquals("多写两句吧~", ShadowToast.getTextOfLatestToast());
		((EditText) fb.findViewById(R.id.feed_back_edit)).setText("配送很快，希望多些水果 #12");
		submit.performClick();
		Robo.waitUntil(fb::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		boolean stored = false;
		// ORs over every stored entry, so the match need not be the latest one.
		for (java.util.Map<String, String> f : TestApp.server.feedback()) stored |= f.get("content").equals("配送很快，希望多些水果 #12");
		assertTrue(stored);
	}
}
