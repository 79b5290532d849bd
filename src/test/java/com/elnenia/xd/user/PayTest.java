/*
 * Robolectric tests of the pay screen, WXPayEntryActivity, paying an unpaid order through Alipay
 * (PayTask) or WeChat (WXAPIFactory), and of the order detail it opens after paying. payScreen
 * logs in, places an online-payment order, reads the price its row shows and taps the row's pay
 * button; start then builds the screen from the started intent. Each test presets the payment
 * result through static fields of PayTask or WXAPIFactory before tapping pay, and the @After
 * method resets the PayTask fields. detailAfterPay follows the detail through its delayed second
 * read of the order, so the tests check that the detail trusts the server's state and not the
 * gateway's result.
 */
package com.elnenia.xd.user;

import static com.elnenia.xd.user.OrderTest.text;
import static com.elnenia.xd.user.OrderTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioButton;

import com.alipay.sdk.app.PayTask;
import com.elnenia.xd.user.activity.OrderDetailActivity;
import com.elnenia.xd.user.model.AliPayResult;
import com.elnenia.xd.user.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: the pay screen with the Alipay and WeChat stand-ins, and the order detail's check after paying. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * Set by payScreen: the placed order's number and the price text of its row.
	 */
	String sn;
	String listedPrice;

	@After
	public void unpaidStandIns() {
		// Runs after each test whatever its result, so the next test starts with no account and no
		// preset Alipay result.
		PayTask.accountExists = false;
		PayTask.nextResult = null;
	}

	/** Logs in, places an online-payment order and taps the pay button of its row in the order tab. */
	ActivityController<WXPayEntryActivity> payScreen(String phone) {
		OrderTest.login(phone);
		sn = OrderTest.placeOrder(OrderTest.APPLES, "1");
		MainActivity main = OrderTest.orderTab().get();
		Robo.waitUntil(() -> OrderTest.rows(main).getCount() == 1);
		// The row's total is kept to compare with the amount the pay screen shows.
		listedPrice = ((android.widget.TextView) OrderTest.row(main, 0).findViewById(R.id.pay_total)).getText().toString();
		OrderTest.row(main, 0).findViewById(R.id.pay).performClick();
		return start(shadowOf(OrderTest.app()).getNextStartedActivity());
	}

	static ActivityController<WXPayEntryActivity> start(Intent intent) {
		// Fails early if the tap started some other screen.
		assertEquals(WXPayEntryActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup();
	}

	/** The order detail that the pay screen opened after paying: it reads the order again after 3 s. */
	static OrderDetailActivity detailAfterPay() {
		OrderDetailActivity d = (OrderDetailActivity) Robo.startNext();
		// The detail shows a progress dialog while it waits to read the order again.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Robo.waitUntil advances the looper clock 50 ms per step, so the 3 s delay passes and the
		// dialog closes after the second read.
		Robo.waitUntil(() -> !progress.isShowing());
		return d;
	}

	@Test
	public void alipayRequestsPrepayAndEndsCancelled() {
		WXPayEntryActivity pay = payScreen("13700020001").get();
		assertEquals(listedPrice, text(pay, R.id.pay_amount));
		RadioButton ali = (RadioButton) pay.findViewById(R.id.radio_ali), wechat = (RadioButton) pay.findViewById(R.id.radio_wechat);
		// WeChat is the method chosen when the screen opens.
		assertTrue(wechat.isChecked());
		pay.findViewById(R.id.layout_ali).performClick();
		assertTrue(ali.isChecked());
		assertFalse(wechat.isChecked());

		pay.findViewById(R.id.pay).performClick();
		// With accountExists false, Alipay reports no app or no login.
		Robo.waitUntil(() -> toast("您未安装支付宝或未登录，请安装并登录~"));
		PayTask.accountExists = true;
		pay.findViewById(R.id.pay).performClick();
		// With an account but no preset result, the payment ends as cancelled.
		Robo.waitUntil(() -> toast("您已取消支付~"));
		PayTask.nextResult = "resultStatus={4000};memo={系统繁忙};result={}";
		pay.findViewById(R.id.pay).performClick();
		// A result status other than the ones handled above is shown in the failure toast, and the
		// screen stays open for another try.
		Robo.waitUntil(() -> ShadowToast.getTextOfLatestToast().contains("支付失败：4000"));
		assertFalse(pay.isFinishing());
	}

	@Test
	public void paidOnlyWhenTheServerSaysSo() {
		WXPayEntryActivity pay = payScreen("13700020002").get();
		pay.findViewById(R.id.layout_ali).performClick();
		// The client's result claims success, but the server still has the order unpaid, so the
		// detail shows "支付失败" and the unpaid state.
		PayTask.nextResult = "resultStatus={9000};memo={};result={success=\"true\"}";
		pay.findViewById(R.id.pay).performClick();
		Robo.waitUntil(pay::isFinishing);
		OrderDetailActivity d = detailAfterPay();
		assertTrue(toast("支付失败"));
		assertEquals("待支付", text(d, R.id.order_state_top_label));

		// Cleared so that the null check at the end proves the second round showed no toast.
		ShadowToast.reset();
		d.findViewById(R.id.pay_order).performClick();
		WXPayEntryActivity again = start(shadowOf(OrderTest.app()).getNextStartedActivity()).get();
		again.findViewById(R.id.layout_ali).performClick();
		PayTask.nextResult = "resultStatus={9000};memo={};result={}";
		again.findViewById(R.id.pay).performClick();
		Robo.waitUntil(again::isFinishing);
		TestApp.server.advance(sn);   // the gateway's notice reaches the server while the detail waits
		OrderDetailActivity paid = detailAfterPay();
		assertEquals("待确认", text(paid, R.id.order_state_top_label));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wechatComesBackThroughTheEntryActivity() {
		ActivityController<WXPayEntryActivity> c = payScreen("13700020003");
		WXPayEntryActivity pay = c.get();
		pay.findViewById(R.id.pay).performClick();
		// The WeChat payment ends by starting an activity; delivering that intent back as a new
		// intent returns the result to the same screen.
		Robo.waitUntil(() -> shadowOf(OrderTest.app()).peekNextStartedActivity() != null);
		c.newIntent(shadowOf(OrderTest.app()).getNextStartedActivity());
		assertTrue(toast("您已取消支付~"));
		assertFalse(pay.isFinishing());

		// Error code -1 makes the screen finish and open the detail with the code in its toast.
		WXAPIFactory.nextPayErrCode = -1;
		pay.findViewById(R.id.pay).performClick();
		Robo.waitUntil(() -> shadowOf(OrderTest.app()).peekNextStartedActivity() != null);
		c.newIntent(shadowOf(OrderTest.app()).getNextStartedActivity());
		assertTrue(pay.isFinishing());
		OrderDetailActivity d = detailAfterPay();
		assertTrue(toast("支付失败：-1"));
		assertEquals(sn, text(d, R.id.order_num));
	}

	@Test
	public void unknownOrderPrepayFailsWithTheServerMessage() {
		OrderTest.login("13700020004");
		// The server knows no order with number "1", so prepay fails; the amount is shown with a ¥
		// prefix.
		Intent i = new Intent(OrderTest.app(), WXPayEntryActivity.class).putExtra("order_sn", "1").putExtra("order_amount", "10.00");
		WXPayEntryActivity pay = start(i).get();
		assertEquals("¥10.00", text(pay, R.id.pay_amount));
		pay.findViewById(R.id.pay).performClick();
		Robo.waitUntil(() -> toast("支付失败 001：订单不存在"));
		pay.findViewById(R.id.layout_ali).performClick();
		ShadowToast.reset();
		pay.findViewById(R.id.pay).performClick();
		Robo.waitUntil(() -> toast("支付失败 001：订单不存在"));
		// Neither method started any screen after the failed prepay.
		assertNull(shadowOf(OrderTest.app()).getNextStartedActivity());
		pay.findViewById(R.id.service).performClick();
		assertEquals("tel:4000000000", shadowOf(OrderTest.app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void aliPayResultParsing() {
		// The nested braces and semicolons inside memo do not cut the other values short:
		// resultStatus gives 9000 and result gives the text between its outer braces.
		AliPayResult r = new AliPayResult("resultStatus={9000};memo={a;b={c}};result={partner=\"1\"&success=\"true\"}");
		assertEquals("9000", r.getResultStatus());
		assertEquals("partner=\"1\"&success=\"true\"", r.getResult());
		// Null input, empty input and a missing key each give null.
		assertNull(new AliPayResult(null).getResultStatus());
		assertNull(new AliPayResult("").getResult());
		assertNull(new AliPayResult("memo={x}").getResultStatus());
	}
}
