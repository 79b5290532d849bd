/*
 * Robolectric tests that drive the order tab of MainActivity, the order detail screen and the
 * comment screen against the test server reached through TestApp.server. Static helpers log a
 * phone in through ProfileController, place orders through OrderController, and read list rows,
 * view texts and the latest toast. Both controller helpers share the static field last: each one
 * clears it, sends its request and then polls it with Robo.waitUntil, which also runs the main
 * looper that delivers the reply. Tests move an order on with TestApp.server.advance and then
 * reopen or refresh a screen to check what the list and the detail show for the new state.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.OrderCommentActivity;
import com.elnenia.xd.user.activity.OrderDetailActivity;
import com.elnenia.xd.user.activity.dialog.RedPackDialog;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.model.Order;
import com.elnenia.xd.user.model.OrderDetail;
import com.elnenia.xd.user.model.ReceiverAddress;
import com.elnenia.xd.user.view.OrderController;
import com.elnenia.xd.user.view.ProfileController;
import com.elnenia.xd.user.view.share.ShareDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Issue 10: the order tab, the order detail with cancel, call and red pack, and the comment screen. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * Goods lists in the JSON form that postSubmitOrder takes, one object per line with a goods id
	 * and a count; this one has two lines (4 and 3 pieces), APPLES has one line of 2.
	 */
	static final String COLA_CUCUMBER = "[{\"goods_id\":\"1007\",\"goods_num\":4},{\"goods_id\":\"1006\",\"goods_num\":3}]";
	static final String APPLES = "[{\"goods_id\":\"1001\",\"goods_num\":2}]";
	/**
	 * Holds the latest reply that any handler() instance received; it is shared by every test
	 * helper, and each helper sets it to null before a request so an older reply cannot satisfy
	 * its wait.
	 */
	static Message last;

	/** Keeps the last reply of a controller. */
	static Handler handler() {
		// Bound to the main looper, so replies arrive only while a test idles that looper.
		// Message.obtain(msg) keeps a copy because the looper recycles the original after
		// handleMessage returns, which would clear what and obj under the test.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) { last = Message.obtain(msg); }
		};
	}

	static Application app() { return RuntimeEnvironment.getApplication(); }

	/** Logs in through ProfileController with the captcha that the server sent to this phone. */
	static void login(String phone) {
		ProfileController pc = new ProfileController(app(), handler());
		// Cleared before each request so the wait below sees only this request's reply.
		last = null;
		pc.requestAuthcode(phone);
		Robo.waitUntil(() -> last != null);   // the captcha's reply, so that it cannot come after the login's
		last = null;
		// The test server reports the code it issued to this phone in the request above, so the
		// login uses a valid captcha.
		pc.login(phone, TestApp.server.captcha(phone));
		// Only the success code ends this wait; any other reply keeps it polling until
		// Robo.waitUntil fails after 15 s.
		Robo.waitUntil(() -> last != null && last.what == ProfileController.MSG_LOGIN_SUCC);
	}

	/** Places an order at the first store for tomorrow 9 o'clock (payment "1" online, "0" cash); returns its number. */
	static String placeOrder(String goods, String payment) {
		ReceiverAddress a = new ReceiverAddress();
		a.true_name = "张三"; a.mob_phone = "13900000000"; a.live_area_id = "101"; a.live_area_name = "望京花园"; a.address = "1号楼"; a.gender = "1"; a.address_type = "1";
		// 86400000 ms is one day, so the slot is the next calendar day in the device's time zone,
		// formatted as "yyyy-MM-dd 09:00-10:00".
		String when = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)) + " 09:00-10:00";
		last = null;
		new OrderController(app(), handler()).postSubmitOrder("1", when, "", "", goods, "", a, "0", payment);
		// Any reply code not below the success code ends the wait, so a reply with a higher code
		// stops it too; the assertion then fails with the reply's object as its message rather
		// than timing out.
		Robo.waitUntil(() -> last != null && last.what >= OrderController.MSG_POST_SUBMIT_ORDER_SUC);
		assertEquals(String.valueOf(last.obj), OrderController.MSG_POST_SUBMIT_ORDER_SUC, last.what);
		// On success the reply carries the created OrderDetail, whose order_sn the tests use to
		// find or advance the order.
		return ((OrderDetail) last.obj).order_sn;
	}

	static ActivityController<MainActivity> orderTab() {
		// PAGE_START_INDEX 3 selects the order tab, whose fragment is tagged "tab3"; setup() takes
		// the activity through create, start and resume.
		Intent i = new Intent(app(), MainActivity.class).putExtra("PAGE_START_INDEX", 3);
		return Robolectric.buildActivity(MainActivity.class, i).setup();
	}

	static View tab(MainActivity main) { return main.getSupportFragmentManager().findFragmentByTag("tab3").getView(); }

	static PullToRefreshListView list(MainActivity main) { return (PullToRefreshListView) tab(main).findViewById(R.id.order_list); }

	static ListAdapter rows(MainActivity main) { return list(main).getRefreshableView().getAdapter(); }

	static View row(MainActivity main, int pos) {
		ListView lv = list(main).getRefreshableView();
		// A fresh row is built each time with no view to reuse, so it reflects the adapter's
		// current item rather than a row on screen; clicks on it still reach the listeners that
		// getView set.
		return lv.getAdapter().getView(pos, null, lv);
	}

	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/**
	 * Compares only the latest toast, so an earlier matching toast followed by another one gives
	 * false.
	 */
	static boolean toast(String text) { return text.equals(ShadowToast.getTextOfLatestToast()); }

	static OrderDetailActivity openDetail(MainActivity main, int pos) {
		ListView lv = list(main).getRefreshableView();
		// The row's position is passed as its id as well.
		lv.performItemClick(row(main, pos), pos, pos);
		// Builds the detail screen from the intent the click started.
		OrderDetailActivity d = (OrderDetailActivity) Robo.startNext();
		// The detail fills in its order number only after its request returns, so this wait marks
		// the end of that load.
		Robo.waitUntil(() -> d.findViewById(R.id.order_num) != null && text(d, R.id.order_num).length() > 0);
		return d;
	}

	/** Presses the positive button of the dialog shown last; the dialog hands the click on through the looper. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the queued click, so its effect is in place before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void chooseCancelReason(OrderDetailActivity d) {
		d.findViewById(R.id.cancel_order).performClick();
		// Picks the first reason in the list; the cancel test later expects that reason's text in
		// the detail's hint.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		confirm();
	}

	@Test
	public void loggedOutTabShowsLoginPromptAndListsAfterLogin() {
		ActivityController<MainActivity> c = orderTab();
		MainActivity main = c.get();
		// With no login the tab shows its prompt instead of a list.
		assertTrue(Robo.texts(tab(main)).contains("登录后再来查看订单吧"));
		tab(main).findViewById(R.id.error_btn).performClick();
		Intent next = shadowOf(app()).getNextStartedActivity();
		// The prompt's button asks LoginActivity for a verification title of its own.
		assertEquals("为方便查看订单，请验证手机", next.getStringExtra("title"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		String phone = "13700010000";
		LoginTest.login(login, phone);
		String sn = placeOrder(APPLES, "0");
		// Pausing and resuming is what makes the tab read the list again after the login and the
		// new order.
		c.pause().resume();
		Robo.waitUntil(() -> rows(main).getCount() == 1);
		assertEquals(sn, ((Order) rows(main).getItem(0)).order_sn);
	}

	@Test
	public void ordersListedNewestFirstOverTwoPages() {
		login("13700010001");
		// Eleven orders are placed: the first page holds 10, newest first, so the oldest order
		// comes alone on page 2 at index 10.
		String first = placeOrder(COLA_CUCUMBER, "0"), newest = null;
		for (int i = 0; i < 10; i++) newest = placeOrder(COLA_CUCUMBER, "0");
		ActivityController<MainActivity> c = orderTab();
		MainActivity main = c.get();
		Robo.waitUntil(() -> rows(main).getCount() == 10);
		assertEquals(newest, ((Order) rows(main).getItem(0)).order_sn);
		assertTrue(Robo.texts(tab(main)).contains("订单完成后评价，送5元代金券"));
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.state).getVisibility());
		// A cash order has no pay button in its row.
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.pay).getVisibility());

		// back on the tab, page 1 is read again silently and merged in place; the paging goes on from page 2
		TestApp.server.advance(newest);
		// Leaving the tab and coming back triggers the silent reload of page 1.
		main.setCurrentFragment(0);
		main.setCurrentFragment(3);
		Robo.waitUntil(() -> "已确认".equals(((Order) rows(main).getItem(0)).state_desc));
		// pull returns true once the pull-up load has started.
		assertTrue(list(main).pull(Mode.PULL_FROM_END));
		Robo.waitUntil(() -> rows(main).getCount() == 11);
		assertEquals(first, ((Order) rows(main).getItem(10)).order_sn);
		list(main).pull(Mode.PULL_FROM_END);
		// Page 3 is empty, so a third pull only shows the last-page toast.
		Robo.waitUntil(() -> toast("已经是最后一页"));
		// Pulling from the start reads page 1 again and replaces the list, dropping from 11 rows
		// to 10.
		assertTrue(list(main).pull(Mode.PULL_FROM_START));
		Robo.waitUntil(() -> !list(main).isRefreshing());
		assertEquals(10, rows(main).getCount());
	}

	@Test
	public void emptyAndRetryPages() {
		login("13700010002");
		MainActivity main = orderTab().get();
		Robo.waitUntil(() -> Robo.texts(tab(main)).contains("您还没有订单"));
		tab(main).findViewById(R.id.error_btn).performClick();
		// The button of the empty page leads to tab 0.
		assertEquals(0, shadowOf(app()).getNextStartedActivity().getIntExtra("PAGE_START_INDEX", -1));

		String url = GlobalConstants.BASE_URL;
		// Nothing listens on port 1 of the loopback host, so the pull's request fails and shows
		// the retry page; the address is put back before the order is placed.
		GlobalConstants.BASE_URL = "http://127.0.0.1:1/";
		assertTrue(list(main).pull(Mode.PULL_FROM_START));
		Robo.waitUntil(() -> Robo.texts(tab(main)).contains("未获取到数据，请重试"));
		assertTrue(toast("加载失败"));
		GlobalConstants.BASE_URL = url;
		String sn = placeOrder(APPLES, "1");
		// The retry page's button loads the list again.
		tab(main).findViewById(R.id.error_btn).performClick();
		Robo.waitUntil(() -> rows(main).getCount() == 1);
		assertEquals(sn, ((Order) rows(main).getItem(0)).order_sn);
		// An online-payment order that is still unpaid shows its pay button, unlike the cash order
		// in the paging test.
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.pay).getVisibility());
	}

	@Test
	public void endedTokenOnTheTabAsksLoginWithOneToast() {
		login("13700010006");
		MainActivity main = orderTab().get();
		Robo.waitUntil(() -> Robo.texts(tab(main)).contains("您还没有订单"));
		IKvStorage kv = (IKvStorage) KvFactory.createInterface(app());
		kv.putString("token", "ended");   // a session that the server no longer knows
		kv.commit();
		// The count before the pull lets the test check that exactly one toast follows, not one
		// per failing request.
		int toasts = ShadowToast.shownToastCount();
		assertTrue(list(main).pull(Mode.PULL_FROM_START));
		// The app clears the stored token when the server rejects it.
		Robo.waitUntil(() -> kv.getString("token", "").isEmpty());
		// Extra idle time lets any second toast or screen start arrive before they are counted.
		Robo.idle(200);
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(toast("登录已失效，请重新登录"));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(Robo.texts(tab(main)).contains("登录后再来查看订单吧"));
	}

	@Test
	public void cancellingChangesStateInDetailAndList() {
		login("13700010003");
		placeOrder(APPLES, "1");
		ActivityController<MainActivity> c = orderTab();
		MainActivity main = c.get();
		Robo.waitUntil(() -> rows(main).getCount() == 1);
		OrderDetailActivity d = openDetail(main, 0);
		assertEquals("待支付", text(d, R.id.order_state_top_label));
		assertEquals(View.VISIBLE, d.findViewById(R.id.pay_order).getVisibility());
		assertEquals("取消订单", text(d, R.id.cancel_order));

		// Confirming before any reason is chosen only shows a toast and leaves the order as it is.
		d.findViewById(R.id.cancel_order).performClick();
		confirm();
		assertTrue(toast("请选择取消原因"));
		chooseCancelReason(d);
		Robo.waitUntil(() -> "已取消".equals(text(d, R.id.order_state_top_label)));
		assertTrue(toast("订单取消成功"));
		assertTrue(text(d, R.id.order_state_top_hint_1).contains("不想要了"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.cancel_order_layout).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.pay_order).getVisibility());
		assertEquals("再逛逛", text(d, R.id.btn_other));
		d.findViewById(R.id.btn_other).performClick();
		// The "再逛逛" button of a cancelled order leads to tab 0.
		assertEquals(0, shadowOf(app()).getNextStartedActivity().getIntExtra("PAGE_START_INDEX", -1));

		d.onBackPressed();
		// Going back from the detail starts MainActivity on tab 3 instead of just finishing.
		Intent back = shadowOf(app()).getNextStartedActivity();
		assertEquals(3, back.getIntExtra("PAGE_START_INDEX", -1));
		// The new intent reaches the existing MainActivity, whose list then reloads and shows the
		// cancelled state with no pay button.
		c.pause().newIntent(back).resume();
		Robo.waitUntil(() -> "已取消".equals(((Order) rows(main).getItem(0)).state_desc));
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.pay).getVisibility());
	}

	@Test
	public void deliveringOrderOffersContactRedPackAndCourier() {
		login("13700010004");
		String sn = placeOrder(APPLES, "0");
		MainActivity main = orderTab().get();
		Robo.waitUntil(() -> rows(main).getCount() == 1);
		OrderDetailActivity d = openDetail(main, 0);
		assertEquals("待确认", text(d, R.id.order_state_top_label));
		// Opening a new cash order's detail shows the red pack dialog by itself; its button opens
		// the share dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof RedPackDialog);
		d.findViewById(R.id.red_pack_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);

		// the store takes it on meanwhile: cancelling now asks to call the store (code 10)
		TestApp.server.advance(sn);
		TestApp.server.advance(sn);
		chooseCancelReason(d);
		Robo.waitUntil(() -> toast("订单配送中，请联系商家取消"));
		assertEquals("联系商家取消", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		// Confirming the call dialog dials the store's number.
		confirm();
		assertEquals("tel:01060000001", shadowOf(app()).getNextStartedActivity().getDataString());

		// The dialog shown last before the refresh, kept to check that the refresh opens no new
		// red pack dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		((PullToRefreshScrollView) d.findViewById(R.id.scroll_view)).pull(Mode.PULL_FROM_START);
		Robo.waitUntil(() -> "配送中".equals(text(d, R.id.order_state_top_label)));
		assertEquals(before, ShadowDialog.getLatestDialog());
		// While delivering, the two buttons call customer service and the courier.
		assertEquals("咨询客服", text(d, R.id.cancel_order));
		assertEquals("联系配送员", text(d, R.id.btn_other));
		d.findViewById(R.id.btn_other).performClick();
		assertEquals("tel:13800000001", shadowOf(app()).getNextStartedActivity().getDataString());
		d.findViewById(R.id.cancel_order).performClick();
		assertEquals("tel:4000000000", shadowOf(app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void finishedOrderIsCommentedOnceThenShowsItsComment() {
		login("13700010005");
		String sn = placeOrder(APPLES, "0");
		// Three advances take the order to the state in which its row offers a comment button.
		for (int i = 0; i < 3; i++) TestApp.server.advance(sn);
		MainActivity main = orderTab().get();
		Robo.waitUntil(() -> rows(main).getCount() == 1);
		row(main, 0).findViewById(R.id.comment).performClick();
		OrderCommentActivity a = (OrderCommentActivity) Robo.startNext();
		// Submitting with no rating only shows a toast.
		a.findViewById(R.id.basic_right).performClick();
		assertTrue(toast("您还没评价哦~"));

		RatingBar service = (RatingBar) a.findViewById(R.id.rating_comments), delivery = (RatingBar) a.findViewById(R.id.rating_comments_delivery);
		service.setRating(3);
		// The listener is called by hand with fromUser true, as a finger's change would report it;
		// the chips for the delivery rating show only after this.
		service.getOnRatingBarChangeListener().onRatingChanged(service, 3, true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rating_layout).getVisibility());
		delivery.setRating(2);
		FlowLayout chips = (FlowLayout) a.findViewById(R.id.speed_flow_layout);
		assertEquals(View.VISIBLE, chips.getVisibility());
		// With a delivery rating of 2 the screen offers four chips; the fourth one's text is the
		// comment the detail shows later.
		assertEquals(4, chips.getChildCount());
		chips.getChildAt(3).findViewById(R.id.text).performClick();
		a.findViewById(R.id.basic_right).performClick();
		// The goods rating is still missing, so the comment is refused as incomplete.
		assertTrue(toast("请评价完整吧~"));
		((RatingBar) a.findViewById(R.id.rating_comments_goods)).setRating(4);
		a.findViewById(R.id.basic_right).performClick();
		Robo.waitUntil(a::isFinishing);
		assertTrue(toast("评价成功~"));
		// Once commented, the row hides its comment button and the detail shows the comment in
		// place of its buttons.
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.comment).getVisibility());

		OrderDetailActivity d = openDetail(main, 0);
		assertEquals(View.VISIBLE, d.findViewById(R.id.comments_layout).getVisibility());
		assertEquals("送货慢", text(d, R.id.comments_content));
		assertEquals(View.GONE, d.findViewById(R.id.btn_layout).getVisibility());

		// A second comment screen for the same order is built directly from an intent carrying
		// only the order number.
		Intent again = new Intent(app(), OrderCommentActivity.class).putExtra("order_sn", sn);
		OrderCommentActivity b = Robolectric.buildActivity(OrderCommentActivity.class, again).setup().get();
		for (int id : new int[] {R.id.rating_comments, R.id.rating_comments_delivery, R.id.rating_comments_goods})
			((RatingBar) b.findViewById(id)).setRating(5);
		b.findViewById(R.id.basic_right).performClick();
		Robo.waitUntil(() -> toast("该订单已评价"));
		// The server's refusal leaves the screen in place with its input field.
		assertNotNull(b.findViewById(R.id.editText));
	}
}
