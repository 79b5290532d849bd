/*
 * Walks an order from the cart through the submit screen to the pay and order-detail screens,
 * against the stub server. Helpers imported from CartTest open the main screen for an area and
 * fill the cart. settle then opens the submit screen, logging in first when needed. submit and
 * submitPast300 press the submit button and return the screen that follows. Tests that change the
 * server's seeded data do so by reflection and restore it in finally, because one server serves
 * the whole run.
 */
package com.elnenia.xd.user;

import static com.elnenia.xd.user.CartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnenia.xd.user.activity.AddressManagerActivity;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.OrderDetailActivity;
import com.elnenia.xd.user.activity.SubmitOrderActivity;
import com.elnenia.xd.user.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Order submission from the cart's 去结算: quote, address, voucher, delivery time, the order and the codes it answers. */
@RunWith(RobolectricTestRunner.class)
public class SubmitOrderTest {
	/** 去结算 in the cart; when logged out, the app's login screen with the server's captcha comes first. */
	static SubmitOrderActivity settle(MainActivity main, String phone) {
		find(main.getWindow().getDecorView(), "去结算").performClick();
		Activity next = Robo.startNext();
		if (next instanceof LoginActivity) {
			LoginTest.login((LoginActivity) next, phone);
			// The short idle lets the login screen finish and start the submit screen before it is
			// taken.
			Robo.idle(300);
			next = Robo.startNext();
		}
		SubmitOrderActivity sub = (SubmitOrderActivity) next;
		Robo.waitUntil(() -> texts(sub).contains("商品金额"));   // the quote's rows, not the bar's static 合计
		return sub;
	}

	static MainActivity cartWith(String area, String name, String... goods) {
		MainActivity main = openMain(area, name);
		// Each name is tapped once, so a name given twice puts two of that good in the cart.
		for (String g : goods) tapNear(main, g, R.id.product_add_cart);
		openCart(main);
		return main;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Submits and returns the pay screen that the order opens. */
	static WXPayEntryActivity submit(SubmitOrderActivity sub) {
		sub.findViewById(R.id.submit).performClick();
		Robo.waitUntil(sub::isFinishing);
		return (WXPayEntryActivity) Robo.startNext();
	}

	/**
	 * A depth-first walk that adds every view of type c, the root included, in tree order. The
	 * picker code takes index 0 as the day wheel.
	 */
	static <T extends View> void collect(View v, Class<T> c, java.util.List<T> out) {
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, out);
	}

	@Test
	public void typedAddressVoucherAndTimeThenOrderOpensPayAndDetail() {
		MainActivity main = cartWith("101", "望京花园", "红富士苹果", "红富士苹果", "香蕉");
		SubmitOrderActivity sub = settle(main, "13712340001");
		String t = texts(sub);
		assertTrue(t, t.contains("13712340001 | 小区 | 望京花园"));
		// 32.10 for the goods, less the 5.00 threshold discount and the 5.00 voucher, plus 5.00
		// delivery: 32.10 − 5 − 5 + 5 = 27.10.
		assertTrue(t, t.contains("商品金额 | ¥ 32.10 | 满减（满30减5） | -¥ 5.00 | 代金券 | -¥ 5.00 | 配送费 | ¥ 5.00 | 合计： | ¥ 27.10"));
		// the voucher dialog: unpicking the chosen voucher re-quotes without it, picking it again lowers the total
		sub.findViewById(R.id.voucher_parent).performClick();
		pickVoucher("新人专享券");
		// With the voucher dropped, only the 5.00 threshold discount is shown as saved.
		Robo.waitUntil(() -> texts(sub).contains("¥ 32.10 | 已优惠：¥ 5.00"));
		pickVoucher("新人专享券");
		Robo.waitUntil(() -> texts(sub).contains("合计： | ¥ 27.10"));
		// the delivery-time picker: the last day offered (tomorrow), its first slot
		sub.findViewById(R.id.time_layout).performClick();
		PopupWindow win = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		java.util.List<NumberPicker> wheels = new java.util.ArrayList<>();
		collect(win.getContentView(), NumberPicker.class, wheels);
		// The first wheel at its maximum picks the last day. The other wheel keeps its first slot.
		wheels.get(0).setValue(wheels.get(0).getMaxValue());
		tap(find(win.getContentView(), "确定"));
		assertEquals("明天 09:00-10:00", ((TextView) sub.findViewById(R.id.time_select)).getText().toString());
		// the typed address: the phone is checked as Utils.isMobile does
		type(sub, R.id.edit_name, "王先生");
		// 12712340001 has eleven digits but fails the mobile check. Submit stays on this screen
		// and shows a toast.
		type(sub, R.id.edit_phone, "12712340001");
		type(sub, R.id.edit_address, "3号楼2单元101");
		sub.findViewById(R.id.submit).performClick();
		assertEquals("请填写正确手机号", ShadowToast.getTextOfLatestToast());
		type(sub, R.id.edit_phone, "13712340001");
		WXPayEntryActivity pay = submit(sub);
		assertTrue(texts(pay), texts(pay).contains("¥27.10"));
		// An accepted order empties the application's shared cart manager.
		assertEquals(0, ((JiajiaApplication) RuntimeEnvironment.getApplication()).cartsManager.getTotalCount());
		// Going back from the pay screen opens the new order's detail, still awaiting payment.
		pay.onBackPressed();
		OrderDetailActivity detail = (OrderDetailActivity) Robo.startNext();
		Robo.waitUntil(() -> texts(detail).contains("待支付"));
		t = texts(detail);
		assertTrue(t, t.contains("订单总额： | ¥ 27.10") && t.contains("王先生 | 联系电话 | 13712340001 | 收货地址 | 3号楼2单元101") && t.contains(" 09:00-10:00"));
	}

	@Test
	public void suggestedCommunityOutsideTheStoreAsksThenForcesAndIsStoredForTheNextOrder() {
		MainActivity main = cartWith("101", "望京花园", "红富士苹果", "红富士苹果");
		SubmitOrderActivity sub = settle(main, "13712340002");
		type(sub, R.id.edit_name, "李女士");
		type(sub, R.id.edit_address, "5号楼");
		// Typing a community name brings up a popup of matching communities. It fills
		// asynchronously, hence the wait until the match is inside it.
		type(sub, R.id.edit_community, "三里屯");
		Robo.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "三里屯小区") != null);
		tap(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "三里屯小区"));
		assertEquals("三里屯小区", ((EditText) sub.findViewById(R.id.edit_community)).getText().toString());
		// The chosen community is outside the store's delivery range, so the server first answers
		// code 300.
		assertTrue(submitPast300(sub) instanceof WXPayEntryActivity);
		// the next order offers the stored address; picking it from the address list makes it the default
		tapNear(main, "红富士苹果", R.id.product_add_cart);
		tapNear(main, "红富士苹果", R.id.product_add_cart);
		openCart(main);
		SubmitOrderActivity again = settle(main, "13712340002");
		assertTrue(texts(again), texts(again).contains("李女士 | 13712340002 | 三里屯小区 5号楼"));
		again.findViewById(R.id.address_layout).performClick();
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The address list is built from the intent the submit screen started. After it finishes,
		// its result code and intent are handed back to the submit screen with receiveResult.
		Activity list = Robolectric.buildActivity(AddressManagerActivity.class, pick).setup().get();
		Robo.waitUntil(() -> texts(list).contains("李女士"));
		list.finish();
		shadowOf(again).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Activity pay = submitPast300(again);
		assertTrue(texts(pay), texts(pay).contains("¥30.60"));
	}

	/** Submits; the server's code 300 asks, and "继续下单" submits again with force_submit "1". */
	static Activity submitPast300(SubmitOrderActivity sub) {
		sub.findViewById(R.id.submit).performClick();
		// The dialog appears only after the server's answer arrives, so the test waits for it to
		// exist and be showing.
		Robo.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("不在「望京鲜果铺」的配送范围内"));
		// The positive button resubmits. The screen finishes once the forced order is accepted.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Robo.waitUntil(sub::isFinishing);
		return Robo.startNext();
	}

	@Test
	public void aGoodSoldOutMeanwhileGetsTheServersMessage() {
		MainActivity main = cartWith("102", "三里屯小区", "手工月饼礼盒");
		// Both submit screens are quoted for the same cart before either submits.
		SubmitOrderActivity first = settle(main, "13712340003");
		SubmitOrderActivity second = settle(main, "13712340003");
		for (SubmitOrderActivity sub : new SubmitOrderActivity[] { first, second }) {
			type(sub, R.id.edit_name, "赵先生");
			type(sub, R.id.edit_address, "8号楼");
		}
		submit(first);
		// The first order took the good, so this one is refused. The screen stays open and shows
		// the server's message.
		second.findViewById(R.id.submit).performClick();
		Robo.waitUntil(() -> "手工月饼礼盒已售完".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(second.isFinishing());
	}

	/** The store going to rest between the quote and the order: the server's 330 gets a dialog that leads to the main screen. */
	@Test
	public void storeRestingMeanwhileLeadsToTheMainScreen() throws Exception {
		MainActivity main = cartWith("101", "望京花园", "红富士苹果", "红富士苹果", "香蕉");
		SubmitOrderActivity sub = settle(main, "13712340004");
		type(sub, R.id.edit_name, "钱先生");
		type(sub, R.id.edit_address, "5号楼");
		Object store = null;
		// Store 1 is found in the server's seeded list, reached through the private fields
		// backend, seed and stores.
		for (Object st : (java.util.List<?>) field(field(field(TestApp.server, "backend"), "seed"), "stores"))
			if ("1".equals(field(st, "store_id"))) store = st;
		java.lang.reflect.Field state = store.getClass().getDeclaredField("store_state");
		state.setAccessible(true);
		String open = (String) state.get(store);
		// store_state goes to 3 only for this submit. finally puts the old value back, because the
		// seed is shared by every later test.
		state.set(store, "3");
		try {
			sub.findViewById(R.id.submit).performClick();
			Robo.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("暂不接单"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs work queued by the button click before the started
			// intent is checked.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(MainActivity.class.getName(), shadowOf(sub).getNextStartedActivity().getComponent().getClassName());
		} finally {
			state.set(store, open);
		}
	}

	/**
	 * Only fields declared on the object's own class are found. An inherited field throws
	 * NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Taps the row of the latest dialog's list that shows title, scrolling to it. */
	static void pickVoucher(String title) {
		View root = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ListView list = root.findViewById(R.id.voucher_list_view);
		// The row may be outside the shown part of the list. The selection moves down one row at a
		// time until a view with the title exists.
		for (int i = 0; find(root, title) == null; i++) {
			list.setSelection(i);
			Robo.idle(100);
		}
		tap(find(root, title));
	}
}
