/*
 * Tests the cart through the UI. openMain stores a live area and the current user-guide version
 * the way the app does, launches from IndexActivity and waits for home goods. find and tapNear
 * locate goods by their visible names, scrolling the home list until the name shows, and tap
 * climbs to the nearest clickable ancestor. The tests check server-priced totals and promotion
 * text, delete confirmations, a cart kept over a restart, the older ShoppingCartManagerBak file
 * store, and the promotion jump to the category tab.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenia.xd.user.activity.IndexActivity;
import com.elnenia.xd.user.logic.ShoppingCartManagerBak;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.model.ShoppingCart;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.IndexController;
import com.elnenia.xd.user.view.MainController;
import com.elnenia.xd.user.view.cart.CartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cart tab and CartActivity, from the app's start with goods added on the home tab. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
	/** The launcher with a live area stored as LocationSearchActivity stores it; waits for the home goods. */
	static MainActivity openMain(String areaId, String name) {
		android.content.Context app = RuntimeEnvironment.getApplication();
		new IndexController(app, null).setUserGuideVersion(Utils.getVersionName(app));
		LiveAreaInfo a = new LiveAreaInfo();
		a.live_area_id = areaId; a.live_area_name = name; a.region_id = "11"; a.region_name = "朝阳区"; a.city_name = "北京"; a.accurate = "1";
		new MainController(app, null).saveLiveInfo(a);
		Robolectric.buildActivity(IndexActivity.class).setup();
		Robo.idle(2500);
		MainActivity main = (MainActivity) Robo.startNext();
		ListView list = main.findViewById(R.id.home_data_list);
		// The list counts as loaded once the adapter holds more items than its header and footer
		// views, that is, at least one good.
		Robo.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		return main;
	}

	/** The first visible TextView showing text. */
	static TextView find(View v, String text) {
		// Hidden subtrees are skipped, so a name in a gone view is not found; the tests use
		// assertNull on this to check removed rows.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	/** Taps the view with id in the nearest ancestor of the text that holds one. */
	static void tapNear(Activity a, String text, int id) {
		ListView list = a.findViewById(R.id.home_data_list);
		// Scrolls the home list one position at a time until the text is on screen. If the text is
		// already visible, the list is not touched.
		for (int i = 0; find(a.getWindow().getDecorView(), text) == null; i++) {
			list.setSelection(i);
			Robo.idle(100);
		}
		View v = find(a.getWindow().getDecorView(), text);
		while (v.findViewById(id) == null) v = (View) v.getParent();
		v.findViewById(id).performClick();
	}

	/** Clicks the nearest ancestor of v that listens for clicks. */
	static void tap(View v) {
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	static String texts(Activity a) {
		return Robo.texts(a.getWindow().getDecorView());
	}

	/** Opens the cart tab and waits for the server's answer. */
	static void openCart(MainActivity main) {
		main.findViewById(R.id.main_tab_cart).performClick();
		// Either the total label or the empty-cart text means the server's answer was drawn.
		Robo.waitUntil(() -> texts(main).contains("合计") || texts(main).contains("空的"));
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void homeGoodsArePricedByServerAndSelectionAndPlusChangeTotal() {
		MainActivity main = openMain("101", "望京花园");
		tapNear(main, "红富士苹果", R.id.product_add_cart);
		tapNear(main, "红富士苹果", R.id.product_add_cart);
		tapNear(main, "香蕉", R.id.product_add_cart);
		Robo.idle(200);
		// Two apples and one banana give a badge of 3.
		assertEquals("3", ((TextView) main.findViewById(R.id.main_cart_count)).getText().toString());
		openCart(main);
		String t = texts(main);
		// 2 × 12.80 + 6.50 = 32.10.
		assertTrue(t, t.contains("¥12.80") && t.contains("¥6.50") && t.contains("¥32.10 | (不包含配送费)"));
		// 39 − 32.10 = 6.90 short of free delivery, and 32.10 is past the 30 of the reduction.
		assertTrue(t, t.contains("还差6.90元，即免5.00元配送费") && t.contains("满30减5 | 已减5元"));
		tapNear(main, "香蕉", R.id.checkbox_layout);
		// Unchecking the banana takes it out of the total: 2 × 12.80 = 25.60.
		Robo.waitUntil(() -> texts(main).contains("¥25.60"));
		tapNear(main, "红富士苹果", R.id.add);
		// A third apple gives 3 × 12.80 = 38.40, which is 0.60 short of 39.
		Robo.waitUntil(() -> texts(main).contains("¥38.40"));
		assertTrue(texts(main).contains("还差0.60元"));
		tap(find(main.getWindow().getDecorView(), "去凑单 >"));   // the free-delivery banner
		// The banner switches MainActivity to tab index 1.
		assertEquals(1, main.currentIndex);
		openCart(main);
		tapNear(main, "红富士苹果", R.id.add);
		// A fourth apple gives 4 × 12.80 = 51.20, which is past 39, so delivery is free and the
		// banner is gone.
		Robo.waitUntil(() -> texts(main).contains("¥51.20 | (已免配送费)"));
		assertNull(find(main.getWindow().getDecorView(), "去凑单 >"));
	}

	@Test
	public void reducingAGoodAwayAndClearingTheCartShowTheEmptyCart() {
		MainActivity main = openMain("101", "望京花园");
		tapNear(main, "香蕉", R.id.product_add_cart);
		tapNear(main, "黄瓜", R.id.product_add_cart);
		openCart(main);
		// Reducing a good whose count is 1 asks before removing it.
		tapNear(main, "香蕉", R.id.reduce);
		assertEquals("是否要删除该商品?", shadowMessage());
		confirm();
		// Only the cucumber remains, at 3.50.
		Robo.waitUntil(() -> texts(main).contains("¥3.50 | (不包含配送费)"));
		assertNull(find(main.getWindow().getDecorView(), "香蕉"));
		main.findViewById(R.id.delete_btn).performClick();
		assertEquals("是否要清空购物车？", shadowMessage());
		confirm();
		Robo.waitUntil(() -> texts(main).contains("您的购物车还是空的哦～"));
		Robo.idle(200);
		// The badge is hidden once the cart is empty.
		assertEquals(View.GONE, main.findViewById(R.id.main_cart_count).getVisibility());
		find(main.getWindow().getDecorView(), "去逛逛").performClick();
		Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
		// The started intent asks for tab 0.
		assertEquals(0, next.getIntExtra("PAGE_START_INDEX", -1));
	}

	static String shadowMessage() {
		return org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void cartAddedOnHomeSurvivesARestart() {
		MainActivity main = openMain("101", "望京花园");
		tapNear(main, "智利车厘子", R.id.product_add_cart);
		main.finish();
		JiajiaApplication app = (JiajiaApplication) RuntimeEnvironment.getApplication();
		app.onCreate();   // a new process: the cart comes back from its saved state alone
		// Right after onCreate the manager counts nothing; the saved cart shows again only once
		// the app is opened below.
		assertEquals(0, app.cartsManager.getTotalCount());
		MainActivity again = openMain("101", "望京花园");
		// The badge returns to 1 as the saved cart is loaded.
		Robo.waitUntil(() -> "1".contentEquals(((TextView) again.findViewById(R.id.main_cart_count)).getText()));
		openCart(again);
		assertTrue(texts(again), texts(again).contains("智利车厘子 | ¥59.00"));
	}

	/** The older per-user cart store saves its carts, and loaded again for the same (anonymous) user keeps them as they are. */
	@Test
	@SuppressWarnings("unchecked")
	public void olderCartStoreSavesAndLoadedAgainKeepsItsCarts() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// init comes before getInstance, and finish writes the carts to the file shopping_carts_.
		ShoppingCartManagerBak.init(app);
		ShopInfo shop = new ShopInfo();
		shop.store_id = "1";
		GoodInfo good = new GoodInfo();
		good.goods_id = "1002";
		ShoppingCartManagerBak.getInstance().getShoppingCart(shop).addGoods(good);
		ShoppingCartManagerBak.finish(app);
		try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(app.openFileInput("shopping_carts_"))) {
			// The file holds a map from store id to cart, and store 1's cart has one of good 1002.
			assertEquals(1, ((java.util.Map<String, ShoppingCart>) in.readObject()).get("1").getGoodsNum(good));
		}
		// updateShoppingCartManager loads the carts again, and findShoppingCart reports the same
		// count.
		ShoppingCartManagerBak.getInstance().updateShoppingCartManager();
		assertEquals(1, ShoppingCartManagerBak.findShoppingCart("1").getGoodsNum(good));
	}

	@Test
	public void promotionJumpInCartActivityOpensTheCategoryTab() {
		MainActivity main = openMain("101", "望京花园");
		tapNear(main, "香蕉", R.id.product_add_cart);
		// Tapping the image opens the detail screen, whose cart button opens CartActivity.
		tapNear(main, "香蕉", R.id.product_img);
		Activity detail = Robo.startNext();
		detail.findViewById(R.id.product_detail_bottom_cart).performClick();
		CartActivity cart = (CartActivity) Robo.startNext();
		Robo.waitUntil(() -> texts(cart).contains("合计"));
		// Tapping the promotion text starts MainActivity at tab 1 and finishes CartActivity.
		tap(find(cart.getWindow().getDecorView(), "满30减5"));
		Intent next = org.robolectric.Shadows.shadowOf(cart).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("PAGE_START_INDEX", -1));
		assertTrue(cart.isFinishing());
		// The intent is delivered to the existing main by hand; it switches to tab 1 and sets
		// sort_fragment_stc_id to "1".
		main.onNewIntent(next);
		assertEquals(1, main.currentIndex);
		assertEquals("1", main.sort_fragment_stc_id);
	}
}
