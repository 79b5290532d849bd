/*
 * Shows one delivery order and lets the user pay, cancel, review, call support or the courier, or
 * share a red packet. The order either arrives whole in the launching intent or is fetched by
 * number through OrderController, whose replies land in mHandler. Each loaded order goes through
 * fillData, which fills the header, goods rows, fee rows, address and review, and calls
 * updateOrderState to set the progress steps and choose which bottom buttons show and what they
 * do. onResume refetches on each resume, except the first one after an intent that carried the
 * full order. After a payment return it waits three seconds behind a progress dialog before
 * fetching, and reports a failure if the order is still unpaid.
 */
package com.elnenia.xd.user.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.elnenia.xd.user.JiajiaApplication;
import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.dialog.RedPackDialog;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.Order;
import com.elnenia.xd.user.model.OrderCancelTip;
import com.elnenia.xd.user.model.OrderDetail;
import com.elnenia.xd.user.model.Subs;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.OrderController;
import com.elnenia.xd.user.view.share.ShareDialog;
import com.elnenia.xd.user.wxapi.WXPayEntryActivity;
import com.zhimadj.utils.Jackson;
import com.zhimadj.utils.ShareConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Most of the screen is driven by mOrderDetail. Both load paths assign it before calling fillData,
 * and the click handlers read whatever copy is current at click time.
 */
public class OrderDetailActivity extends BasicActivity {

	/**
	 * Order number used by every fetch and by the cancel request. It comes from the passed detail
	 * or from the "order_sn" extra.
	 */
	private String orderSn;

	/**
	 * When false, the next onReload skips fetching once and then sets this back to true. Only the
	 * resume right after an intent that carried a full OrderDetail is served from that intent's
	 * data.
	 */
	private boolean isNeedReLoad = true;

	private View mCancelOrderStateLayout;// 订单取消状态
	private View mNormalOrderStateLayout;// 其他订单状态

	private OrderController mOrderController;

	private PullToRefreshScrollView mScrollView;

	private View mPayLayout;// 支付详细列表
	private TextView mPayTotal;// 支付合计
	private TextView mTotal;// 合计
	private LinearLayout mGoodsLayout;// 商品列表
	private LinearLayout mMoneyLayout;// 金额列表
	private View mCommentLayout;// 评论模块
	private RatingBar mRatingBar;// 评分
	private TextView mCommentState;// 评价状态
	private TextView mCommentContent;// 评价内容
	private ImageView redPackBtn;

	/**
	 * Container for the cancel/service button and the other button. updateOrderState decides its
	 * visibility, and fillData hides it again afterwards when the order already has a review.
	 */
	private View mDownBarBtnLayout;
	private TextView mDownBarCancelOrder;// 取消订单 & 咨询客服
	private TextView mDownBarOtherBtn;// 评论||再逛逛||联系配送员
	private TextView mPayOrderBtn;// 去支付

	/**
	 * Shown only for completed, unreviewed orders whose evaluate_tip.in_detail has text. The
	 * scroll listener hides it once the user reaches the bottom.
	 */
	private TextView mCommentGetVoucherTip;// 评价送代金券

	private OrderDetail mOrderDetail;

	private ProgressDialog dialog;

	private ImageView order_state_top_icon;
	private TextView order_state_top_label;
	private TextView order_state_top_hint_1;
	private TextView order_state_top_hint_2;

	// 取消原因选择项
	private int mCancelResonIndex = -1;
	/**
	 * Set in onDestroy. From then on mHandler ignores every reply apart from dismissing the
	 * progress dialog, so no views are filled after the screen is gone.
	 */
	private boolean mContextCancel;

	private ImageView order_state_1_icon;
	private ImageView order_state_2_icon;
	private ImageView order_state_3_icon;
	private ImageView order_state_4_icon;

	private TextView order_state_1_text;
	private TextView order_state_2_text;
	private TextView order_state_3_text;
	private TextView order_state_4_text;

	private View order_state_1_line_r;
	private View order_state_2_line_l;
	private View order_state_2_line_r;
	private View order_state_3_line_l;
	private View order_state_3_line_r;
	private View order_state_4_line_l;

	@Override
	public View onCreateView() {
		return View.inflate(getApplicationContext(),
				R.layout.activity_order_detail, null);
	}

	@Override
	protected void init() {
		setBasicTitle("订单详情");
		// The controller is handed mHandler, so the results of getOrderDetail and cancelOrder come
		// back as messages to handleMessage below.
		mOrderController = new OrderController(getApplicationContext(), mHandler);
		mScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll_view);
		// Only pulling down from the top is allowed; each pull refetches the order by number.
		mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		mCancelOrderStateLayout = findViewById(R.id.cancel_order_layout);
		mNormalOrderStateLayout = findViewById(R.id.normal_order_layout);

		order_state_top_icon = (ImageView) findViewById(R.id.order_state_top_icon);
		order_state_top_label = (TextView) findViewById(R.id.order_state_top_label);
		order_state_top_hint_1 = (TextView) findViewById(R.id.order_state_top_hint_1);
		order_state_top_hint_2 = (TextView) findViewById(R.id.order_state_top_hint_2);

		order_state_1_icon = (ImageView) findViewById(R.id.order_state_1_icon);
		order_state_2_icon = (ImageView) findViewById(R.id.order_state_2_icon);
		order_state_3_icon = (ImageView) findViewById(R.id.order_state_3_icon);
		order_state_4_icon = (ImageView) findViewById(R.id.order_state_4_icon);

		order_state_1_text = (TextView) findViewById(R.id.order_state_1_text);
		order_state_2_text = (TextView) findViewById(R.id.order_state_2_text);
		order_state_3_text = (TextView) findViewById(R.id.order_state_3_text);
		order_state_4_text = (TextView) findViewById(R.id.order_state_4_text);

		order_state_1_line_r = findViewById(R.id.order_state_1_line_r);
		order_state_2_line_l = findViewById(R.id.order_state_2_line_l);
		order_state_2_line_r = findViewById(R.id.order_state_2_line_r);
		order_state_3_line_l = findViewById(R.id.order_state_3_line_l);
		order_state_3_line_r = findViewById(R.id.order_state_3_line_r);
		order_state_4_line_l = findViewById(R.id.order_state_4_line_l);

		mBasicRight.setBackgroundResource(R.drawable.topbar_icon_call_hl);

		mPayLayout = findViewById(R.id.pay_layout);
		mPayTotal = (TextView) findViewById(R.id.pay_total);

		mTotal = (TextView) findViewById(R.id.total);
		mGoodsLayout = (LinearLayout) findViewById(R.id.goods_layout);
		mMoneyLayout = (LinearLayout) findViewById(R.id.money_layout);

		mCommentLayout = findViewById(R.id.comments_layout);
		mRatingBar = (RatingBar) findViewById(R.id.rating_comments);
		mCommentState = (TextView) findViewById(R.id.comments_state);
		mCommentContent = (TextView) findViewById(R.id.comments_content);

		mDownBarBtnLayout = findViewById(R.id.btn_layout);
		mDownBarCancelOrder = (TextView) findViewById(R.id.cancel_order);
		mDownBarOtherBtn = (TextView) findViewById(R.id.btn_other);
		mPayOrderBtn = (TextView) findViewById(R.id.pay_order);

		mCommentGetVoucherTip = (TextView) findViewById(R.id.get_voucher_tip);
		redPackBtn = (ImageView) findViewById(R.id.red_pack_btn);
		// processIntent runs last, after every view field is bound, because it may call fillData
		// at once when the intent carries the whole order.
		setListener();
		processIntent();
	}

	private void processIntent() {
		// There are two launch forms. One is a full OrderDetail under "order_detail", shown
		// immediately with no fetch. The other is just an order number, optionally with
		// "pay_return" and "pay_code" from a payment flow; in that case the following onResume
		// does the fetch.
		if (getIntent().hasExtra("order_detail")) {
			showDataLayout();
			mOrderDetail = (OrderDetail) getIntent().getSerializableExtra(
					"order_detail");
			fillData(mOrderDetail);
			// Suppresses the fetch in the onResume that follows creation or onNewIntent, since the
			// data is already on screen.
			isNeedReLoad = false;
			orderSn = mOrderDetail.order_sn;
		} else {

			mPayResultCheck = getIntent().getBooleanExtra("pay_return", false);
			mPayCode = getIntent().getStringExtra("pay_code");
			orderSn = getIntent().getStringExtra("order_sn");

		}
	}

	private void setListener() {
		mScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

						// The reply goes to mHandler, which calls onRefreshComplete on both
						// success and failure, so the pull indicator always stops.
						mOrderController.getOrderDetail(orderSn);
					}
				});

		mScrollView
				.setOnScrollChangeListener(new PullToRefreshScrollView.OnScrollChangeListener() {

					@Override
					public void onScrollChange(int l, int t, int oldl, int oldt) {
						// Worked example: scrollY 990 plus 10 pixels of slack gives 1000, the
						// visible height is 800 and the content is 1800. Since 1000 + 800 >= 1800,
						// the tip is hidden. INVISIBLE keeps its space in the layout, and nothing
						// here shows it again.
						if (mCommentGetVoucherTip.getVisibility() == View.VISIBLE) {
							int scrollY = mScrollView
									.getRefreshableView().getScrollY()
									+ 10;
							int scrollViewMeasuredHeight = mScrollView
									.getRefreshableView().getHeight();
							int scrollViewMeasuredHeightAll = mScrollView
									.getRefreshableView().getChildAt(0)
									.getMeasuredHeight();
							if (scrollY + scrollViewMeasuredHeight >= scrollViewMeasuredHeightAll) {
								mCommentGetVoucherTip
										.setVisibility(View.INVISIBLE);
							}
						}
					}
				});

		// The title-bar back button behaves like onBackPressed: it returns to MainActivity at page
		// index 3 and tags the source as order detail. Only the "再逛逛" button uses index 0.
		mBasicBackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						MainActivity.class);
				intent.putExtra("PAGE_START_INDEX", 3);
				intent.putExtra(MainActivity.INTENT_FROM,
						MainActivity.INTENT_FROM_ORDER_DETAIL);
				startActivity(intent, false);
				finish(true);
			}
		});

		mPayOrderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goPay();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContextCancel = true;
	}

	@Override
	public void onReload() {
		// There are three outcomes. The flag is false right after an intent-supplied order, so
		// nothing happens. Otherwise an ordinary resume shows the loading layout and fetches. A
		// payment return shows a non-cancelable progress dialog and fetches after a delay.
		if (isNeedReLoad) {
			if (!mPayResultCheck) {
				showLoadingLayout();
				mOrderController.getOrderDetail(orderSn);
			} else {
				// 支付返回后延迟查询支付结果
				dialog = new ProgressDialog(this);
				dialog.setCancelable(false);
				dialog.setMessage("正在请求数据...");
				dialog.show();
				new Thread() {
					public void run() {
						try {
							// The sleep runs on a new thread so the UI thread is not blocked. The
							// fetch is started from that thread, and its reply reaches mHandler,
							// which dismisses this dialog. An interrupt only cuts the wait short;
							// the fetch still runs.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
						mOrderController.getOrderDetail(orderSn);
					};
				}.start();
			}
		}
		// From here on, every later resume refetches, until processIntent clears the flag again.
		isNeedReLoad = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume, including the first one after init, goes through onReload.
		onReload();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first so processIntent reads the new extras. The onResume that Android
		// runs afterwards then acts on the flags those extras set.
		setIntent(intent);
		processIntent();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.putExtra("PAGE_START_INDEX", 3);
		intent.putExtra(MainActivity.INTENT_FROM,
				MainActivity.INTENT_FROM_ORDER_DETAIL);
		startActivity(intent, false);
		super.onBackPressed(true);
	}

	// 填充数据
	private void fillData(final OrderDetail order) {
		order_state_top_label.setText(order.state_desc);
		order_state_top_hint_1.setText(order.state_remark);
		// The second hint shows only when pay_limit_tip has text. It is red while pay_state is "1"
		// (time left to pay) and blue otherwise.
		if (TextUtils.isEmpty(order.pay_limit_tip)) {
			order_state_top_hint_2.setVisibility(View.GONE);
		} else {
			order_state_top_hint_2.setVisibility(View.VISIBLE);
			order_state_top_hint_2.setText(order.pay_limit_tip);
			if ("1".equals(order.pay_state)) {// 还剩余一段支付时间
				order_state_top_hint_2.setTextColor(getResources().getColor(
						R.color.red));
			} else {
				order_state_top_hint_2.setTextColor(getResources().getColor(
						R.color.blue_d1));
			}
		}

		// This must run before updateOrderState, whose default branch reads the pay button's
		// visibility to decide whether the bottom bar stays visible.
		if ("1".equals(order.pay_state)) {
			mPayOrderBtn.setVisibility(View.VISIBLE);
		} else {
			mPayOrderBtn.setVisibility(View.GONE);
		}

		updateOrderState(order.order_state);
		addShoppingCardGoods(order);
		setMoneyLayout(order);

		mTotal.setText("¥ " + order.order_amount);
		// Worked examples with order_amount "30.00". A user_payable of "25.5" gives 25.5 > 0, so
		// the pay row shows and the total is struck through. A user_payable of "30" differs as
		// text but parses equal, so it is zeroed and hidden. An unparsable user_payable leaves 0
		// and hides the row. If only order_amount fails to parse, payTotal keeps the payable
		// value.
		if (!TextUtils.isEmpty(order.user_payable)
				&& !order.order_amount.equals(order.user_payable)) {
			float payTotal = 0;
			try {
				payTotal = Float.valueOf(order.user_payable);
				if (payTotal == Float.valueOf(order.order_amount)) {
					payTotal = 0;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (payTotal > 0) {
				mPayLayout.setVisibility(View.VISIBLE);
				mPayTotal.setText("¥ " + order.user_payable);
				// setFlags replaces the whole flag set, which is why antialiasing is turned back
				// on right after. setFlags(0) clears both the strike-through and antialiasing.
				mTotal.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);// 中划线
				mTotal.getPaint().setAntiAlias(true);
			} else {
				mPayLayout.setVisibility(View.GONE);
				mTotal.getPaint().setFlags(0);// 去除中划线
			}
		} else {
			mPayLayout.setVisibility(View.GONE);
			mTotal.getPaint().setFlags(0);// 去除中划线
		}

		((TextView) findViewById(R.id.order_num)).setText(order.order_sn);
		((TextView) findViewById(R.id.contact))
				.setText(order.receiver_address.true_name);
		((TextView) findViewById(R.id.phone))
				.setText(order.receiver_address.mob_phone);
		((TextView) findViewById(R.id.address))
				.setText(order.receiver_address.address);
		((TextView) findViewById(R.id.post_time)).setText(order.expect_time);
		// The remark label and value are shown or hidden together, so the label never appears
		// without a remark.
		if (!TextUtils.isEmpty(order.order_message)) {
			findViewById(R.id.label_remark).setVisibility(View.VISIBLE);
			findViewById(R.id.remark).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.remark)).setText(order.order_message);
		} else {
			findViewById(R.id.label_remark).setVisibility(View.GONE);
			findViewById(R.id.remark).setVisibility(View.GONE);
		}

		// ========= 评论 =============
		if ("1".equals(mOrderDetail.evaluation_state)) {
			// mOrderDetail and order are the same object in both callers. Hiding the bottom bar
			// here overrides whatever updateOrderState chose, so a reviewed order never shows
			// those buttons.
			mCommentLayout.setVisibility(View.VISIBLE);
			mRatingBar.setRating(order.evaluation_info.service_score);
			mCommentState.setText(OrderDetail
					.parseOrderEvaluation(order.evaluation_info.service_score));
			mCommentContent.setText(order.evaluation_info.comment);
			mDownBarBtnLayout.setVisibility(View.GONE);
		} else {
			mCommentLayout.setVisibility(View.GONE);
		}

		// This is a string comparison, not a numeric one. "1" hides the payment-method row and "2"
		// or "3" shows it, while "10" hides it because "1" sorts before "2".
		if (!TextUtils.isEmpty(order.pay_state)
				&& order.pay_state.trim().compareTo("2") >= 0) {
			findViewById(R.id.pay_way).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.pay_way).setVisibility(View.GONE);
		}


        // The red-packet dialog pops up once per order number. The numbers already shown are kept
        // as a JSON string array in ShareConfig under "red_pack_sorder_sn_list", defaulting to an
        // empty array.
        if (order.has_redpack == 1 && order.redpack_info != null){
            ShareConfig config = ((JiajiaApplication)getApplication()).config;
            String[] tmpList = Jackson.toObject(config.getString("red_pack_sorder_sn_list", "[]"), String[].class);
            boolean is_show_dialog = true;

            for (String str : tmpList) {
                if (str.equals(order.order_sn)){
                    is_show_dialog = false;
                    break;
                }
            }
            if (is_show_dialog){
                RedPackDialog redPackDialog = new RedPackDialog(this);
                redPackDialog.show(order.redpack_info.share_img_url, order.redpack_info.share_title, order.redpack_info.share_content, order.redpack_info.share_target_url);
                List<String> list = new ArrayList<String>();
                list.add(order.order_sn);
                for (String str : tmpList) {
                    list.add(str);
                    // The current number goes first, then the old ones are copied until the list
                    // exceeds 50. At most 51 numbers are stored, newest first, and the oldest drop
                    // off.
                    if (list.size() > 50){
                        break;
                    }
                }
                config.setValue("red_pack_sorder_sn_list", Jackson.toJson(list));
            }
            // The share button shows whenever the order has a red packet, even when the pop-up was
            // suppressed. Its click opens a ShareDialog with the same title, text, link and image.
            redPackBtn.setVisibility(View.VISIBLE);
            redPackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ShareDialog shareDialog = new ShareDialog(OrderDetailActivity.this, true, true, order.redpack_info.share_title, order.redpack_info.share_content, order.redpack_info.share_target_url, order.redpack_info.share_img_url);
                    shareDialog.show();
                }
            });

        }else{
            redPackBtn.setVisibility(View.GONE);
        }
	}

	/**
	 * 填充商品
	 * 
	 * @param orderDetail
	 */
	private void addShoppingCardGoods(OrderDetail orderDetail) {

		// Old rows are cleared so a refresh or repeated fill does not duplicate goods.
		mGoodsLayout.removeAllViews();

		if (orderDetail.goods_list != null && orderDetail.goods_list.size() > 0) {
			for (int i = 0; i < orderDetail.goods_list.size(); i++) {
				GoodInfo goodInfo = orderDetail.goods_list.get(i);
				try {
					View view = View.inflate(this,
							R.layout.submit_order_goods_item, null);
					// A free item (is_free == 1) gets no divider, shows its promotion label and
					// has a blank price.
					if (goodInfo.is_free == 1) {
						view.findViewById(R.id.goods_line).setVisibility(
								View.GONE);
						view.findViewById(R.id.promotion_name).setVisibility(
								View.VISIBLE);
						((TextView) view.findViewById(R.id.goods_price))
								.setText("");
					} else {
						// Among paid items, the first row has no divider above it and every later
						// row has one.
						if (i == 0) {
							view.findViewById(R.id.goods_line).setVisibility(
									View.GONE);
						} else {
							view.findViewById(R.id.goods_line).setVisibility(
									View.VISIBLE);
						}
						// Row price is quantity times unit price, for example 3 × "2.5" = 7.5,
						// passed to Utils.formatDecimal. A price that fails to parse throws
						// NumberFormatException, caught below, so that one row is skipped before
						// being added.
						view.findViewById(R.id.promotion_name).setVisibility(
								View.GONE);
						((TextView) view.findViewById(R.id.goods_price))
								.setText("¥ "
										+ Utils.formatDecimal(goodInfo.goods_num
												* Float.valueOf(goodInfo.goods_price)));
					}
					((TextView) view.findViewById(R.id.goods_name))
							.setText(goodInfo.goods_name);
					((TextView) view.findViewById(R.id.goods_num))
							.setText("X " + goodInfo.goods_num);
					mGoodsLayout.addView(view);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void setMoneyLayout(OrderDetail orderDetail) {
		// Rows are rebuilt from scratch in a fixed order: goods amount, box fee if any, each
		// deduction, then shipping.
		mMoneyLayout.removeAllViews();

		View view = View.inflate(this, R.layout.submit_order_money_item, null);
		((TextView) view.findViewById(R.id.money_name)).setText("商品金额");
		((TextView) view.findViewById(R.id.money_value)).setText("¥ "
				+ orderDetail.order_fee);
		mMoneyLayout.addView(view);

		// The box fee row appears only for a positive fee; zero or negative omits it.
		if (orderDetail.box_fee > 0) {
			view = View.inflate(this, R.layout.submit_order_money_item, null);
			((TextView) view.findViewById(R.id.money_name)).setText("餐盒费");
			((TextView) view.findViewById(R.id.money_value)).setText("¥ "
					+ orderDetail.box_fee);
			mMoneyLayout.addView(view);
		}

		// Each sub is a deduction and is shown with a leading minus sign; a null or empty list
		// adds nothing.
		if (orderDetail.subs != null && orderDetail.subs.size() > 0) {
			for (Subs sub : orderDetail.subs) {
				view = View
						.inflate(this, R.layout.submit_order_money_item, null);
				((TextView) view.findViewById(R.id.money_name)).setText(sub.name);
				((TextView) view.findViewById(R.id.money_value)).setText("-¥ "
						+ sub.money);
				mMoneyLayout.addView(view);
			}
		}

		// Shipping is always shown last, even when it is zero.
		view = View.inflate(this, R.layout.submit_order_money_item, null);
		((TextView) view.findViewById(R.id.money_name)).setText("配送费");
		((TextView) view.findViewById(R.id.money_value)).setText("¥ "
				+ orderDetail.shipping_fee);
		mMoneyLayout.addView(view);
	}

	/**
	 * Each case paints all four progress steps (text color, label, icon, connecting lines) and
	 * sets up the bottom buttons. The two blocks after the switch then override the other button
	 * for unfinished orders and everything for cancelled ones.
	 */
	private void updateOrderState(int order_state) {
		// The tip is reset to hidden on every call; only the completed-and-unreviewed branch shows
		// it again.
		mCommentGetVoucherTip.setVisibility(View.INVISIBLE);
		switch (order_state) {
		// Only the top icon is set here. The cancel-specific layout and buttons are set after the
		// switch.
		case Order.STATE_CANCEL:// 已取消
			order_state_top_icon
					.setImageResource(R.drawable.order_state_cancel);
			break;
		// Awaiting payment: all four steps are grey, and the bottom bar offers order cancellation.
		case Order.STATE_PAY:
			order_state_top_icon
					.setImageResource(R.drawable.order_state_wait_pay);
			order_state_1_text.setTextColor(getResources().getColor(
					R.color.black_9));
			order_state_2_text.setTextColor(getResources().getColor(
					R.color.black_9));
			order_state_3_text.setTextColor(getResources().getColor(
					R.color.black_9));
			order_state_4_text.setTextColor(getResources().getColor(
					R.color.black_9));
			order_state_1_text.setText("待确认");
			order_state_1_icon.setImageResource(R.drawable.order_state_1_gray);
			order_state_2_text.setText("待取货");
			order_state_2_icon.setImageResource(R.drawable.order_state_2_gray);
			order_state_3_text.setText("待配送");
			order_state_3_icon.setImageResource(R.drawable.order_state_3_gray);
			order_state_4_text.setText("待收货");
			order_state_4_icon.setImageResource(R.drawable.order_state_4_gray);

			order_state_1_line_r.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_2_line_l.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_2_line_r.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_3_line_l.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_3_line_r.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_4_line_l.setBackgroundColor(getResources().getColor(
					R.color.black_c8));

			// The listener is reassigned on every call, since the same button may act as
			// support-call in another state.
			mDownBarBtnLayout.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setText("取消订单");
			mDownBarCancelOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelOrder();
				}
			});
			mDownBarOtherBtn.setVisibility(View.GONE);
			break;
		// Awaiting confirmation: only step 1 is green, and cancellation is still offered.
		case Order.STATE_UNCONFIRMED:
			order_state_top_icon
					.setImageResource(R.drawable.order_state_confirming);
			order_state_1_text.setTextColor(getResources().getColor(
					R.color.green_98));
			order_state_2_text.setTextColor(getResources().getColor(
					R.color.black_9));
			order_state_3_text.setTextColor(getResources().getColor(
					R.color.black_9));
			order_state_4_text.setTextColor(getResources().getColor(
					R.color.black_9));
			order_state_1_text.setText("待确认");
			order_state_1_icon.setImageResource(R.drawable.order_state_1_green);
			order_state_2_text.setText("待取货");
			order_state_2_icon.setImageResource(R.drawable.order_state_2_gray);
			order_state_3_text.setText("待配送");
			order_state_3_icon.setImageResource(R.drawable.order_state_3_gray);
			order_state_4_text.setText("待收货");
			order_state_4_icon.setImageResource(R.drawable.order_state_4_gray);

			order_state_1_line_r.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_2_line_l.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_2_line_r.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_3_line_l.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_3_line_r.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_4_line_l.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			mDownBarBtnLayout.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setText("取消订单");
			mDownBarCancelOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelOrder();
				}
			});
			mDownBarOtherBtn.setVisibility(View.GONE);
			break;
		// Confirmed: steps 1 and 2 are green and joined by a green line. The other button is not
		// touched here; the block after the switch decides it.
		case Order.STATE_CONFIRMED:
			order_state_top_icon
					.setImageResource(R.drawable.order_state_taking_goods);
			order_state_1_text.setTextColor(getResources().getColor(
					R.color.black_3));
			order_state_2_text.setTextColor(getResources().getColor(
					R.color.green_98));
			order_state_3_text.setTextColor(getResources().getColor(
					R.color.black_9));
			order_state_4_text.setTextColor(getResources().getColor(
					R.color.black_9));
			order_state_1_text.setText("已确认");
			order_state_1_icon.setImageResource(R.drawable.order_state_1_green);
			order_state_2_text.setText("待取货");
			order_state_2_icon.setImageResource(R.drawable.order_state_2_green);
			order_state_3_text.setText("待配送");
			order_state_3_icon.setImageResource(R.drawable.order_state_3_gray);
			order_state_4_text.setText("待收货");
			order_state_4_icon.setImageResource(R.drawable.order_state_4_gray);

			order_state_1_line_r.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			order_state_2_line_l.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			order_state_2_line_r.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_3_line_l.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_3_line_r.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_4_line_l.setBackgroundColor(getResources().getColor(
					R.color.black_c8));

			mDownBarBtnLayout.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setText("取消订单");
			mDownBarCancelOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelOrder();
				}
			});
			break;
		// In delivery: steps 1 to 3 are green, and the left button calls support instead of
		// cancelling.
		case Order.STATE_SENDING:// 配送中
			order_state_top_icon
					.setImageResource(R.drawable.order_state_delivery);
			order_state_1_text.setTextColor(getResources().getColor(
					R.color.black_3));
			order_state_2_text.setTextColor(getResources().getColor(
					R.color.black_3));
			order_state_3_text.setTextColor(getResources().getColor(
					R.color.green_98));
			order_state_4_text.setTextColor(getResources().getColor(
					R.color.black_9));
			order_state_1_text.setText("已确认");
			order_state_1_icon.setImageResource(R.drawable.order_state_1_green);
			order_state_2_text.setText("已取货");
			order_state_2_icon.setImageResource(R.drawable.order_state_2_green);
			order_state_3_text.setText("配送中");
			order_state_3_icon.setImageResource(R.drawable.order_state_3_green);
			order_state_4_text.setText("待收货");
			order_state_4_icon.setImageResource(R.drawable.order_state_4_gray);

			order_state_1_line_r.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			order_state_2_line_l.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			order_state_2_line_r.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			order_state_3_line_l.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			order_state_3_line_r.setBackgroundColor(getResources().getColor(
					R.color.black_c8));
			order_state_4_line_l.setBackgroundColor(getResources().getColor(
					R.color.black_c8));

			mDownBarBtnLayout.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setVisibility(View.VISIBLE);
			mDownBarCancelOrder.setText("咨询客服");
			mDownBarCancelOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contactService();
				}
			});
			break;
		// Completed: all steps and lines are green. The bottom bar depends only on whether a
		// review exists.
		case Order.STATE_SENDED:// 完成
			order_state_top_icon
					.setImageResource(R.drawable.order_state_complete);
			order_state_1_text.setTextColor(getResources().getColor(
					R.color.black_3));
			order_state_2_text.setTextColor(getResources().getColor(
					R.color.black_3));
			order_state_3_text.setTextColor(getResources().getColor(
					R.color.black_3));
			order_state_4_text.setTextColor(getResources().getColor(
					R.color.green_98));
			order_state_1_text.setText("已确认");
			order_state_1_icon.setImageResource(R.drawable.order_state_1_green);
			order_state_2_text.setText("已取货");
			order_state_2_icon.setImageResource(R.drawable.order_state_2_green);
			order_state_3_text.setText("配送中");
			order_state_3_icon.setImageResource(R.drawable.order_state_3_green);
			order_state_4_text.setText("已收货");
			order_state_4_icon.setImageResource(R.drawable.order_state_4_green);

			order_state_1_line_r.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			order_state_2_line_l.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			order_state_2_line_r.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			order_state_3_line_l.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			order_state_3_line_r.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			order_state_4_line_l.setBackgroundColor(getResources().getColor(
					R.color.green_98));
			// Unreviewed orders get a review button that opens OrderCommentActivity and also show
			// the voucher tip. Reviewed orders hide the whole bar.
			if (mOrderDetail != null) {

				if ("1".equals(mOrderDetail.evaluation_state)) {// 已评论
					mDownBarBtnLayout.setVisibility(View.GONE);
				} else {
					mDownBarBtnLayout.setVisibility(View.VISIBLE);
					mDownBarCancelOrder.setVisibility(View.GONE);
					mDownBarOtherBtn.setVisibility(View.VISIBLE);
					mDownBarOtherBtn.setText("评价");
					mDownBarOtherBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderDetailActivity.this,
									OrderCommentActivity.class);
							// The review screen gets the order number, plus the in-review discount
							// tip when the server supplied one.
							intent.putExtra("order_sn", orderSn);
							if (mOrderDetail != null
									&& mOrderDetail.evaluate_tip != null
									&& !TextUtils
											.isEmpty(mOrderDetail.evaluate_tip.in_evaluate)) {
								intent.putExtra("discount_tip",
										mOrderDetail.evaluate_tip.in_evaluate);
							}
							startActivity(intent);
						}
					});

					showCommentGetVoucherTip();
				}
			}
			break;
		// Unknown states hide both buttons. The bar stays visible only when fillData already
		// showed the pay button.
		default:
			mDownBarCancelOrder.setVisibility(View.GONE);
			mDownBarOtherBtn.setVisibility(View.GONE);
			if (mPayOrderBtn.getVisibility() != View.VISIBLE) {
				mDownBarBtnLayout.setVisibility(View.GONE);
			} else {
				mDownBarBtnLayout.setVisibility(View.VISIBLE);
			}
			break;
		}

		// For every order that is not complete, the other button becomes "联系配送员" when a courier
		// mobile exists and is hidden otherwise. This replaces what the switch set for it, and the
		// bottom bar shows whenever the button does.
		if (mOrderDetail.order_state != Order.STATE_SENDED) {
			if (mOrderDetail.delivery_info != null
					&& !TextUtils.isEmpty(mOrderDetail.delivery_info.mobile)) {
				mDownBarBtnLayout.setVisibility(View.VISIBLE);
				mDownBarOtherBtn.setVisibility(View.VISIBLE);
				mDownBarOtherBtn.setText("联系配送员");
				mDownBarOtherBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						contactDilivery();
					}
				});
			} else {
				mDownBarOtherBtn.setVisibility(View.GONE);
			}
		}

		// Cancelled orders swap to the cancelled layout and always show the bar. The left button
		// calls support only if a service phone exists, and "再逛逛" replaces any courier button set
		// just above.
		if (order_state == Order.STATE_CANCEL) {
			mCancelOrderStateLayout.setVisibility(View.VISIBLE);
			mNormalOrderStateLayout.setVisibility(View.GONE);
			mDownBarBtnLayout.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(mOrderDetail.service_phone)) {
				mDownBarCancelOrder.setVisibility(View.GONE);
			} else {
				mDownBarCancelOrder.setVisibility(View.VISIBLE);
				mDownBarCancelOrder.setText("咨询客服");
				mDownBarCancelOrder
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								contactService();
							}
						});
			}
			mDownBarOtherBtn.setVisibility(View.VISIBLE);
			mDownBarOtherBtn.setText("再逛逛");
			mDownBarOtherBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							MainActivity.class);
					// Opens MainActivity at page index 0 and closes this screen.
					intent.putExtra("PAGE_START_INDEX", 0);
					intent.putExtra(MainActivity.INTENT_FROM,
							MainActivity.INTENT_FROM_ORDER_DETAIL);
					startActivity(intent);
					finish();
				}
			});
		} else {
			mCancelOrderStateLayout.setVisibility(View.GONE);
			mNormalOrderStateLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showCommentGetVoucherTip() {
		// The tip is shown only with non-empty in_detail text; otherwise its visibility is left as
		// updateOrderState set it.
		if (mOrderDetail != null && mOrderDetail.evaluate_tip != null
				&& !TextUtils.isEmpty(mOrderDetail.evaluate_tip.in_detail)) {
			mCommentGetVoucherTip.setText(mOrderDetail.evaluate_tip.in_detail);
			mCommentGetVoucherTip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 联系配送员
	 */
	private void contactDilivery() {
		if (mOrderDetail != null && mOrderDetail.delivery_info != null
				&& !TextUtils.isEmpty(mOrderDetail.delivery_info.mobile)) {
			// Hyphens are removed before dialing, so "12-34" becomes "tel:1234". ACTION_DIAL opens
			// the dialer with the number filled in; it does not place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ mOrderDetail.delivery_info.mobile.replaceAll("-", "")));
			startActivity(intent);
		}
	}

	/**
	 * 联系客服
	 */
	private void contactService() {
		// An empty service_phone falls back to a fixed number. The number is trimmed and its
		// hyphens removed before dialing.
		if (mOrderDetail != null) {
			String phone = mOrderDetail.service_phone;
			if (TextUtils.isEmpty(phone)) {
				phone = "4000000000";
			}
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ phone.trim().replaceAll("-", "")));
			startActivity(intent);
		}
	}

	/**
	 * 取消当前订单
	 */
	private void cancelOrder() {
		if (mOrderDetail != null) {
			// Online cancellation needs can_cancel "1" and at least one reason. Otherwise the user
			// is shown a dialog to contact the merchant instead.
			if ("1".equals(mOrderDetail.can_cancel)
					&& mOrderDetail.cancel_reasons != null
					&& mOrderDetail.cancel_reasons.length > 0) {
				// Each reason pair holds the key sent to the server at index 0 and the label shown
				// to the user at index 1. keys is final so the confirm listener can index it.
				final String[] keys = new String[mOrderDetail.cancel_reasons.length];
				String[] values = new String[mOrderDetail.cancel_reasons.length];
				for (int i = 0; i < mOrderDetail.cancel_reasons.length; i++) {
					keys[i] = mOrderDetail.cancel_reasons[i][0];
					values[i] = mOrderDetail.cancel_reasons[i][1];
				}
				// mCancelResonIndex is a field, so reopening the dialog preselects the previous
				// choice. -1 means no item is checked.
				new AlertDialog.Builder(this)
						.setSingleChoiceItems(values, mCancelResonIndex,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Stores the choice and sets the dialog's private
										// "mShowing" flag back to true, so that once a reason is
										// picked the dialog can close normally.
										mCancelResonIndex = which;
										try {
											Field field = dialog.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception e) {
										}
									}
								})
						.setTitle("请选择取消原因")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// When no reason is chosen, the flag is cleared and a
										// toast asks for one; the request is sent only with a
										// chosen key.
										if (mCancelResonIndex == -1) {
											// 未选择原因时保持对话框不关闭
											try {
												Field field = dialog
														.getClass()
														.getSuperclass()
														.getDeclaredField(
																"mShowing");
												field.setAccessible(true);
												field.set(dialog, false);
											} catch (Exception e) {
											}
											showToast("请选择取消原因");
										} else {
											// The reply arrives in mHandler as cancel success,
											// which refetches, or cancel failure.
											showLoadingLayout("正在取消订单...");
											mOrderController.cancelOrder(
													orderSn,
													keys[mCancelResonIndex]);
										}
									}
								}).setNegativeButton("取消", null).show();
			} else {
				showCancelDialog(mOrderDetail.cancel_tip);
			}
		}
	}

	/**
	 * The message comes from cancelTip.tip, else service_phone. The number comes from
	 * cancelTip.tel, else service_phone, else a fixed fallback. An empty message becomes the
	 * number. With a null cancelTip and empty service_phone, both end up as the fallback number.
	 */
	private void showCancelDialog(OrderCancelTip cancelTip) {
		String tips = mOrderDetail.service_phone;
		String phone = mOrderDetail.service_phone;
		if (cancelTip != null) {
			if (!TextUtils.isEmpty(cancelTip.tip)) {
				tips = cancelTip.tip;
			}
			if (!TextUtils.isEmpty(cancelTip.tel)) {
				phone = cancelTip.tel;
			}
		}
		if (TextUtils.isEmpty(phone)) {
			phone = "4000000000";
		}
		if (TextUtils.isEmpty(tips)) {
			tips = phone;
		}
		final String tel = phone;
		new AlertDialog.Builder(this).setTitle("联系商家取消").setMessage(tips)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + tel.replaceAll("-", "")));
						startActivity(intent);
					}
				}).setNegativeButton("关闭", null).show();
	}

	// ============ 重新支付 ================
	private boolean mPayResultCheck = false;
	/**
	 * Code passed back with a payment return; it is appended to the failure toast when present.
	 */
	private String mPayCode;

	/**
	 * Replies from OrderController: the order detail loaded or failed, and the cancel succeeded or
	 * failed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reply dismisses the payment-check progress dialog first, even after the screen
			// is destroyed.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (!mContextCancel) {
				switch (msg.what) {
				case OrderController.MSG_GET_ORDER_DETAIL_SUC:// 获取订单详情成功
					mScrollView.onRefreshComplete();
					showDataLayout();
					mOrderDetail = (OrderDetail) msg.obj;
					fillData(mOrderDetail);
					// After a payment return, any pay_state other than "2" counts as failed. The
					// toast reads "支付失败", with "：" and the pay code appended when a code was
					// passed.
					if (mPayResultCheck
							&& !"2".equals(mOrderDetail.pay_state)) {
						showToast("支付失败"
								+ (TextUtils.isEmpty(mPayCode) ? "" : "："
										+ mPayCode));
					}
					break;
				case OrderController.MSG_CANCEL_ORDER_SUC:// 取消订单成功
					if (msg.obj != null && msg.obj instanceof String) {
						showToast((String) msg.obj);
					} else {
						showToast("订单取消成功！");
					}
					// The flag is forced true so onReload really fetches and shows the order in
					// its new state.
					isNeedReLoad = true;
					onReload();
					break;
				case OrderController.MSG_CANCEL_ORDER_FAIL:// 取消订单失败
					showDataLayout();

					if (msg.obj != null && msg.obj instanceof ServerException) {
						ServerException exception = (ServerException) msg.obj;
						// Code 10 carries JSON in the exception message, with "msg" for the toast
						// and "data" for an OrderCancelTip. The finally block always toasts,
						// defaulting to "取消失败", and opens the contact dialog only if data parsed.
						// The break then skips the generic handling below.
						if (exception.getCode() == 10) {
							OrderCancelTip cancelTip = null;
							String showMsg = null;
							try {
								JSONObject json = new JSONObject(
										exception.getMsg());
								cancelTip = new Gson().fromJson(
										json.optString("data"),
										OrderCancelTip.class);
								showMsg = json.optString("msg");
							} catch (Exception e) {
							} finally {
								if (TextUtils.isEmpty(showMsg)) {
									showMsg = "取消失败";
								}
								showToast(showMsg);
								if (cancelTip != null) {
									showCancelDialog(cancelTip);
								}
							}
							break;
						}
					}

					// The base activity's handleFilter gets the first chance. If it returns false,
					// server errors with codes below 2000 show the server's message, higher codes
					// stay silent, and other failures get a generic toast.
					if (!handleFilter(msg.obj)) {
						if (msg.obj instanceof ServerException) {
							ServerException exception = (ServerException) msg.obj;
							if (exception.getCode() < 2000) {
								showToast(exception.getMsg());
							}
						} else {
							showToast("取消订单失败!");
						}
					}
					break;

				case OrderController.MSG_GET_ORDER_DETAIL_FAIL:// 获取订单详情失败
					mScrollView.onRefreshComplete();
					// The error layout is shown only when the base activity has one.
					if (mErrorLayout != null) {
						showErrorLayout(ERROR_TYPE_WIFI);
					}
					if (!handleFilter(msg.obj)) {
						if (msg.obj instanceof ServerException) {
							ServerException exception = (ServerException) msg.obj;
							if (exception.getCode() < 2000) {
								showToast(exception.getMsg());
							}
						} else {
							showToast("加载失败");
						}
					}
					break;
				}
				// Cleared after any reply the screen handles, so only the first reply after a
				// payment return is checked for a failed payment.
				mPayResultCheck = false;
			}

		};
	};

	/**
	 * Reached only from the pay button, which fillData shows only after mOrderDetail is set. It
	 * passes the order number, payable amount, total and pay-time tip to WXPayEntryActivity.
	 */
	public void goPay() {
		Intent intent = new Intent(getApplicationContext(), WXPayEntryActivity.class);
		intent.putExtra("order_sn", mOrderDetail.order_sn);
		intent.putExtra("order_payable", mOrderDetail.user_payable);
		intent.putExtra("order_amount", mOrderDetail.order_amount);
		intent.putExtra("pay_tip", mOrderDetail.pay_limit_tip);
		startActivity(intent);
	}

}
