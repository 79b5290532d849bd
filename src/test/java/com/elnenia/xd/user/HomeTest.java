/*
 * Drives the main screen against the test server, entering each test through the splash activity
 * with a live area already saved, so the splash goes straight to MainActivity. launch stores the
 * area and the current guide version, runs IndexActivity and checks the intent it starts. open
 * builds MainActivity from that intent and keeps its controller in ctrl, so tests can pause,
 * resume or deliver new intents to the same instance. The helpers find, tap and product search the
 * view tree that is actually laid out, by exact text or row title. The 3000dp-tall screen
 * qualifier lets the list lay out far more rows than a phone would, and product relies on that
 * because it scans only attached children.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenia.xd.user.activity.IndexActivity;
import com.elnenia.xd.user.activity.product.ProductDetailActivity;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.IndexController;
import com.elnenia.xd.user.view.MainController;
import com.elnenia.xd.user.view.product.ProductDetailDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Main screen, home tab, area-change check and product detail, from the launcher with a stored live area. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class HomeTest {
	/**
	 * Shared by launch, saveArea and nextStarted; the queue of started activities that nextStarted
	 * reads is kept on this application.
	 */
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open and used by tests to pause, resume or call newIntent on the same activity that
	 * main holds.
	 */
	ActivityController<MainActivity> ctrl;
	MainActivity main;

	/** Stores the area and the guide version as the app does, runs the splash and returns the intent it starts. */
	Intent launch(String areaId, String regionId, String name) {
		saveArea(areaId, regionId, name);
		// Storing the current version name as the guide version marks the guide as seen, so the
		// splash is expected to start MainActivity, as asserted below.
		new IndexController(app, new Handler()).setUserGuideVersion(Utils.getVersionName(app));
		Robolectric.buildActivity(IndexActivity.class).setup();
		Robo.idle(2500);
		// getNextStartedActivity removes the intent it returns, so later nextStarted calls only
		// see activities started after this one.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Writes through MainController.saveLiveInfo, the store the app reads, and sets only id,
	 * region and name. errorPageRetryAndPullToRefresh calls it mid-test to switch the area the
	 * next load uses.
	 */
	void saveArea(String areaId, String regionId, String name) {
		LiveAreaInfo info = new LiveAreaInfo();
		info.live_area_id = areaId;
		info.region_id = regionId;
		info.live_area_name = name;
		new MainController(app, new Handler()).saveLiveInfo(info);
	}

	void open(Intent intent) {
		// setup() takes the activity through create, start and resume; the controller and the
		// activity are kept together so lifecycle calls reach this instance.
		main = (ctrl = Robolectric.buildActivity(MainActivity.class, intent).setup()).get();
	}

	void start(String areaId, String regionId, String name) {
		open(launch(areaId, regionId, name));
		// Returns on whichever outcome comes first: loaded rows (more than 2), any dialog (as with
		// a closed store) or the visible error page. Each test then asserts which one it expected.
		Robo.waitUntil(() -> rows() > 2 || ShadowDialog.getLatestDialog() != null
				|| main.findViewById(R.id.refresh_error_layout).getVisibility() == View.VISIBLE);
	}

	int rows() {
		// getCount counts adapter items, not laid-out children, so it does not depend on
		// scrolling.
		return ((ListView) main.findViewById(R.id.home_data_list)).getCount();
	}

	String texts() {
		return Robo.texts(main.getWindow().getDecorView());
	}

	/**
	 * Depth-first search in child order that returns the first TextView whose whole text equals
	 * the argument, or null when none matches.
	 */
	static TextView find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	/** Taps the nearest clickable view around the text. */
	void tap(String text) {
		View v = find(main.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		Robo.idle(300);
	}

	/** The product cell in the row of the given class title. */
	View product(String row, int i) {
		ListView list = (ListView) main.findViewById(R.id.home_data_list);
		for (int k = 0; k < list.getChildCount(); k++) {
			// Rows built from other templates have no template3_title, so title is null and they
			// are skipped.
			TextView title = (TextView) list.getChildAt(k).findViewById(R.id.template3_title);
			if (title != null && row.equals(title.getText().toString()))
				return list.getChildAt(k).findViewById(new int[] { R.id.template3_product_1,
						R.id.template3_product_2, R.id.template3_product_3, R.id.template3_product_4 }[i]);
		}
		return null;
	}

	String badge() {
		TextView t = (TextView) main.findViewById(R.id.main_cart_count);
		// A hidden badge reads as "", so an empty cart compares equal to "" instead of to stale
		// text.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void homeShowsTheAreaStoreAndTabsSwitch() {
		// Same coordinates at which LiveAreaTest measures 0m to this area, so no area-change
		// prompt is expected.
		Robo.setLocation(116.47, 39.995);
		start("101", "11", "望京花园");
		assertEquals(7, rows());
		String t = texts();
		for (String s : new String[] { "望京花园", "水果", "代金券", "当季鲜果", "早餐到家", "蔬菜", "饮料零食", "特价专区", "红富士苹果", "¥12.80" })
			assertTrue(s + " in " + t, t.contains(s));
		assertEquals(3, ((ViewPager) main.findViewById(R.id.banner_viewpager)).getAdapter().getCount());
		// Extra time so that a delayed area check would have shown its dialog before the assertion
		// below.
		Robo.idle(1500);
		assertNull("no area-change or store dialog near the area", ShadowDialog.getLatestDialog());

		// the banners turn every 3 s, and stand still while the screen is paused
		ViewPager banners = (ViewPager) main.findViewById(R.id.banner_viewpager);
		// Advancing the main looper's clock directly runs the banner's timed posts.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		int at = banners.getCurrentItem();
		// 3100 ms is just over one 3 s period; the paused check uses 6100 ms, which spans two
		// periods with no movement.
		looper.idleFor(Duration.ofMillis(3100));
		assertNotEquals(at, banners.getCurrentItem());
		ctrl.pause();
		at = banners.getCurrentItem();
		looper.idleFor(Duration.ofMillis(6100));
		assertEquals(at, banners.getCurrentItem());
		ctrl.resume();
		looper.idleFor(Duration.ofMillis(3100));
		assertNotEquals(at, banners.getCurrentItem());

		int[] tabs = { R.id.main_tab_home, R.id.main_tab_sort, R.id.main_tab_cart, R.id.main_tab_order, R.id.main_tab_profile };
		// Going from the last tab down to the first means each click switches away from the
		// previous tab and the loop ends on home (index 0). Fragment tags "tab0" to "tab4" follow
		// the order of the tabs array.
		for (int i = tabs.length - 1; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			Robo.idle(300);
			assertEquals(i, main.currentIndex);
			for (int j = 0; j < tabs.length; j++)
				assertEquals(i == j, !main.getSupportFragmentManager().findFragmentByTag("tab" + j).isHidden());
		}
		// the empty cart tab sends the user back to the home tab through the running main screen
		main.findViewById(R.id.main_tab_cart).performClick();
		Robo.waitUntil(() -> find(main.getWindow().getDecorView(), "去逛逛") != null);
		tap("去逛逛");
		// The button starts MainActivity instead of switching tabs itself; ctrl.newIntent delivers
		// that intent to the running instance, which has to select tab 0.
		Intent back = nextStarted();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		ctrl.newIntent(back);
		Robo.idle(300);
		assertEquals(0, main.currentIndex);
		assertTrue(texts().contains("红富士苹果"));
	}

	@Test
	public void addingFromHomeRaisesTheCartBadge() {
		start("101", "11", "望京花园");
		assertEquals("", badge());
		// Each add raises the badge by one, reading "1" and then "2".
		for (int i = 1; i <= 2; i++) {
			product("水果", 0).findViewById(R.id.product_add_cart).performClick();
			Robo.idle(300);
			assertEquals("" + i, badge());
		}
		assertEquals("2", ((TextView) product("水果", 0).findViewById(R.id.product_cart_num)).getText().toString());
		// out of stock (kiwi): refused, the badge stays
		product("水果", 3).findViewById(R.id.product_add_cart).performClick();
		Robo.idle(300);
		assertEquals("2", badge());
	}

	/** Base2Activity takes one click per 500 ms. */
	static void click(View v) {
		// Waiting 600 ms puts consecutive clicks more than 500 ms apart; a second click inside the
		// window would be ignored and the counts below would not change.
		Robo.idle(600);
		v.performClick();
	}

	@Test
	public void productDetailAddsAndRemovesAndOpensTheCart() {
		start("101", "11", "望京花园");
		product("蔬菜", 0).findViewById(R.id.product_img).performClick();
		// Main is paused as it would be behind the detail screen; the resume at the end has to
		// refresh the badge from the cart that the detail screen changed.
		ctrl.pause();
		ProductDetailActivity d = (ProductDetailActivity) Robo.startNext();
		Robo.idle(300);
		String t = Robo.texts(d.getWindow().getDecorView());
		// Checks the name, the price and a "2", the minimum quantity that the first add uses.
		assertTrue(t, t.contains("西红柿") && t.contains("4.20") && t.contains("2"));
		TextView num = (TextView) d.findViewById(R.id.product_detail_num);
		click(d.findViewById(R.id.product_detail_add));
		assertEquals("2", num.getText().toString()); // the first add takes the minimum of 2
		click(d.findViewById(R.id.product_detail_add));
		assertEquals("3", num.getText().toString());
		assertEquals("3", ((TextView) d.findViewById(R.id.product_detail_bottom_cart_count)).getText().toString());
		// From 3 the first reduce gives 2, and the second would go below the minimum of 2, so the
		// goods leave the cart (count 0).
		click(d.findViewById(R.id.product_detail_reduce));
		click(d.findViewById(R.id.product_detail_reduce));
		assertEquals(0, main.myApp.cartsManager.getCountByGoodsId("1005")); // below the minimum: removed
		// After removal an add brings the quantity back to the minimum, 2, which the badge shows
		// after resume.
		click(d.findViewById(R.id.product_detail_add));
		click(d.findViewById(R.id.product_detail_bottom_cart));
		assertEquals("com.elnenia.xd.user.view.cart.CartActivity", nextStarted().getComponent().getClassName());
		d.finish();
		ctrl.resume();
		Robo.idle(300);
		assertEquals("2", badge());
	}

	/** The older product dialog shows the goods' small picture, already in memory, while the big one loads. */
	@Test
	public void productDialogShowsTheCachedSmallPictureWhileTheBigOneLoads() {
		GoodInfo g = new GoodInfo();
		g.goods_name = "红富士苹果"; g.goods_price = "12.80"; g.goods_marketprice = "12.80"; g.month_salenum = "0";
		g.goods_image = TestApp.server.url() + "img/apple.png";
		g.goods_image_big = TestApp.server.url() + "img/apple_big.png";
		Bitmap small = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// The small picture is put in the loader's memory cache under the goods_image URL;
		// assertSame then checks that the dialog shows this very bitmap instance.
		ImageLoader.getInstance().getMemoryCache().put(g.goods_image, small);
		// A bare Activity is enough to host the dialog.
		ProductDetailDialog d = new ProductDetailDialog(Robolectric.buildActivity(Activity.class).setup().get(), null);
		d.show(g);
		assertSame(small, ((BitmapDrawable) ((ImageView) d.findViewById(R.id.goods_detail_image)).getDrawable()).getBitmap());
	}

	@Test
	public void closedStoreShowsTheClosedDialogAndAnotherAreaReloads() {
		Robo.setLocation(116.455, 39.934);
		start("202", "22", "徐家汇公寓");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("StoreCloseDialog", dialog.getClass().getSimpleName());
		assertEquals(View.VISIBLE, main.findViewById(R.id.refresh_error_layout).getVisibility());
		dialog.findViewById(R.id.change_store_btn).performClick();
		android.app.Activity pick = Robo.startNext();
		assertEquals("LocationSearchActivity", pick.getClass().getSimpleName());
		Robo.waitUntil(() -> find(pick.getWindow().getDecorView(), "三里屯小区") != null);
		View v = find(pick.getWindow().getDecorView(), "三里屯小区");
		while (!(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
		list.performItemClick(v, list.getPositionForView(v), 0);
		// The home screen reloads for the newly chosen area; waiting on that area's goods shows
		// the reload finished.
		Robo.waitUntil(() -> texts().contains("矿泉水"));
		assertTrue(texts().contains("三里屯小区"));
	}

	@Test
	public void restingStoreShowsTheRestDialogInsteadOfTheAreaCheck() {
		Robo.setLocation(121.505, 31.24);
		start("103", "12", "中关村南区");
		Robo.idle(1500);
		// Same far-away coordinates as the area-change test, yet exactly one dialog is shown, and
		// it is the rest dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("StoreRestDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
		assertTrue(texts().contains("土豆"));
	}

	@Test
	public void farFromTheAreaTheAreaChangeDialogShows() {
		Robo.setLocation(121.505, 31.24);
		start("101", "11", "望京花园");
		Robo.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("下单地址提醒", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("望京花园"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Robo.idle(100);
		// The positive button leads to the area search screen.
		assertEquals("com.elnenia.xd.user.activity.LocationSearchActivity", nextStarted().getComponent().getClassName());
	}

	@Test
	public void errorPageRetryAndPullToRefresh() throws Exception {
		Intent intent = launch("101", "11", "望京花园");
		String url = GlobalConstants.BASE_URL;
		// BASE_URL is static, so it is pointed at a local address where every request fails, and
		// the finally block restores it so later tests still reach the test server.
		GlobalConstants.BASE_URL = "http://127.0.0.1:9/";
		try {
			open(intent);
			View error = main.findViewById(R.id.refresh_error_layout);
			Robo.waitUntil(() -> error.getVisibility() == View.VISIBLE);
			assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
			assertTrue(texts().contains("网络不给力"));
			GlobalConstants.BASE_URL = url;
			// an error code from the server: its message, and the error page stays
			saveArea("999", "11", "");
			tap("刷新");
			Robo.waitUntil(() -> "请先选择您所在的小区".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.VISIBLE, error.getVisibility());
			saveArea("101", "11", "望京花园");
			tap("刷新");
			Robo.waitUntil(() -> rows() == 7 && error.getVisibility() == View.GONE);

			SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.home_swipe_refresh_layout);
			// The refresh listener is read from SwipeRefreshLayout's private mListener by
			// reflection and called directly, which stands in for a swipe gesture.
			java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
			f.setAccessible(true);
			SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) f.get(refresh);
			pull.onRefresh();
			Robo.waitUntil(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
			// The second pull uses the failing address: it must report failure but keep the loaded
			// content.
			GlobalConstants.BASE_URL = "http://127.0.0.1:9/";
			pull.onRefresh();
			Robo.waitUntil(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue("the content stays", texts().contains("红富士苹果"));
		} finally {
			GlobalConstants.BASE_URL = url;
		}
	}

	@Test
	public void navTopicAndBannerJumps() {
		start("101", "11", "望京花园");
		// Each tap's intent is removed from the queue by the nextStarted that follows it, so every
		// assertion matches the tap just before it.
		tap("活动");
		Intent web = nextStarted();
		assertTrue(web.getStringExtra("DATA_URL").endsWith("page/events"));
		assertEquals("本周活动", web.getStringExtra("DATA_TITLE"));
		tap("早餐到家");
		assertTrue(nextStarted().getStringExtra("DATA_URL").endsWith("page/breakfast"));
		// This entry starts nothing and only shows a toast.
		tap("敬请期待");
		assertEquals("更多服务即将上线", ShadowToast.getTextOfLatestToast());
		tap("代金券"); // not logged in: login first
		assertEquals("com.elnenia.xd.user.activity.LoginActivity", nextStarted().getComponent().getClassName());
		ViewPager banners = (ViewPager) main.findViewById(R.id.banner_viewpager);
		banners.setCurrentItem(0);
		Robo.idle(100);
		banners.getChildAt(0).performClick();
		assertTrue(nextStarted().getStringExtra("DATA_URL").endsWith("page/fruit-week"));
		tap("水果");
		// The fruit entry switches to tab index 1 instead of starting an activity.
		assertEquals(1, main.currentIndex);
	}
}
