/*
 * Lets the user rate an order overall and for delivery and goods, pick preset tag phrases, and
 * post the review. The tag phrases come from the Configure object and are laid out in two
 * FlowLayouts. Each tapped tag is kept in mSpeedMap or mGoodsMap and its text is spliced into the
 * comment box. The submit button checks the three ratings, joins the selected tag keys and hands
 * everything to OrderController. The controller replies through mHandler, which clears the
 * isRequest flag, reports the result and on success closes the screen.
 */
package com.elnenia.xd.user.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.model.Configure;
import com.elnenia.xd.user.model.OrderDetail;
import com.elnenia.xd.user.view.ConfigureController;
import com.elnenia.xd.user.view.OrderController;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

/**
 * 评论订单类
 */
public class OrderCommentActivity extends BasicActivity {

	private static final String TAG = "OrderCommentActivity";

	public View onCreateView() {

		View view = View.inflate(getApplicationContext(),
				R.layout.activity_order_comment, null);
		return view;
	}

	protected void init() {

		// The data layout is shown straight away because nothing is loaded from the network before
		// the form appears; the configure data comes from ConfigureController synchronously.
		showDataLayout();
		ConfigureController controller = new ConfigureController(
				getApplicationContext(), null);
		mConfigure = controller.getConfigure();

		mRatingLayout = findViewById(R.id.rating_layout);
		// The delivery and goods section stays hidden until the user first touches the overall
		// rating bar.
		mRatingLayout.setVisibility(View.GONE);
		mEditComment = (EditText) findViewById(R.id.editText);
		mRatingBar = (RatingBar) findViewById(R.id.rating_comments);
		mDeliveryRatingBar = (RatingBar) findViewById(R.id.rating_comments_delivery);
		mGoodsRatingBar = (RatingBar) findViewById(R.id.rating_comments_goods);
		mRatingBarLabel = (TextView) findViewById(R.id.rating_label);
		mDeliveryRatingBarLabel = (TextView) findViewById(R.id.delivery_label);
		mGoodsRatingBarLabel = (TextView) findViewById(R.id.goods_label);

		setBasicTitle("订单评价");
		orderSn = getIntent().getStringExtra("order_sn");
		mBasicRight.setVisibility(View.VISIBLE);
		// Labels are seeded from each bar's current rating, truncated to an int, so they match the
		// bars before any listener fires.
		mRatingBarLabel.setText(OrderDetail
				.parseOrderEvaluation((int) mRatingBar.getRating()));
		mDeliveryRatingBarLabel.setText(OrderDetail
				.parseOrderEvaluation((int) mDeliveryRatingBar.getRating()));
		mGoodsRatingBarLabel.setText(OrderDetail
				.parseOrderEvaluation((int) mGoodsRatingBar.getRating()));

		mSpeedFlowLayout = (FlowLayout) findViewById(R.id.speed_flow_layout);
		mGoodsFlowLayout = (FlowLayout) findViewById(R.id.goods_flow_layout);

		// With no configure data both flow layouts stay empty, and the low-rating listeners then
		// never reveal them because they require child views.
		if (mConfigure != null) {

			fillFlowLayout(mSpeedFlowLayout, mConfigure.evaluate_delivery,
					ORDER_COMMENT_SPEED);
			fillFlowLayout(mGoodsFlowLayout, mConfigure.evaluate_goods,
					ORDER_COMMENT_GOODS);
		}

		setLisener();
	}

	private void setLisener() {

		mRatingBar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {

						// Only a user drag counts here, so setRating calls made by code do not
						// reopen the sub-ratings section.
						if (fromUser) {
							mRatingBarLabel
									.setText(OrderDetail
											.parseOrderEvaluation((int) rating));

							// A full 5-star overall rating copies itself to both sub-ratings.
							// Their listeners ignore fromUser, so their labels update through
							// those listeners too.
							if (rating >= 5.0f) {

								mDeliveryRatingBar.setRating(rating);
								mGoodsRatingBar.setRating(rating);
							}
							if (mRatingLayout.getVisibility() != View.VISIBLE) {

								mRatingLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				});

		mDeliveryRatingBar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {

						mDeliveryRatingBarLabel
								.setText(OrderDetail
										.parseOrderEvaluation((int) rating));

						// A score under 3, for example 2.5, reveals the delivery tag phrases so
						// the user can say what went wrong.
						if (rating < 3.0f
								&& mSpeedFlowLayout.getChildCount() > 0) {

							mSpeedFlowLayout.setVisibility(View.VISIBLE);
						}
					}
				});

		mGoodsRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {

						mGoodsRatingBarLabel
								.setText(OrderDetail
										.parseOrderEvaluation((int) rating));

						if (rating < 3.0f
								&& mGoodsFlowLayout.getChildCount() > 0) {

							mGoodsFlowLayout.setVisibility(View.VISIBLE);
						}
					}
				});

		setupBasicRight("提交", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// isRequest blocks repeat taps while a post is in flight; mHandler clears it on
				// any reply.
				if (isRequest) {

					return;
				}
				// The float rating is truncated, so a half star (0.5) becomes 0 and is rejected as
				// not rated.
				int rating = (int) mRatingBar.getRating();

				if (rating <= 0) {

					showToast("您还没评价哦~");
					return;
				}

				int delivery = (int) mDeliveryRatingBar.getRating();
				int goods = (int) mGoodsRatingBar.getRating();

				if (delivery <= 0 || goods <= 0) {

					showToast("请评价完整吧~");
					return;
				}

				String content = mEditComment.getText().toString();
				StringBuffer deliveryService = new StringBuffer();
				StringBuffer goodsService = new StringBuffer();

				// The selected keys are joined with commas, for example keys a and b give "a,b".
				// HashMap iteration order is unspecified, so the key order is not guaranteed.
				if (mSpeedMap.size() > 0) {

					Set<String> keys = mSpeedMap.keySet();
					int keyIndex = 0;
					for (String key : keys) {

						if (keyIndex == keys.size() - 1) {

							deliveryService.append(key);
						} else {
							deliveryService.append(key + ",");
						}
						keyIndex++;
					}
				}

				if (mGoodsMap.size() > 0) {

					Set<String> keys = mGoodsMap.keySet();
					int keyIndex = 0;
					for (String key : keys) {

						if (keyIndex == keys.size() - 1) {

							goodsService.append(key);
						} else {
							goodsService.append(key + ",");
						}
						keyIndex++;
					}
				}

				// The flag is set only after all checks pass, so a rejected tap leaves the button
				// usable.
				isRequest = true;
				showLoadingLayout("正在提交评价...");
				OrderController controller = new OrderController(
						getApplicationContext(), mHandler);
				controller.postOrderComments(orderSn, String.valueOf(rating),
						String.valueOf(delivery), String.valueOf(goods),
						content, deliveryService.toString(),
						goodsService.toString());
			}
		});
	}

	/**
	 * Each row of strs is read as [key, display text]: index 1 is shown and index 0 identifies the
	 * tag in the selection map chosen by flag. A null array adds nothing.
	 */
	private void fillFlowLayout(FlowLayout flowLayout, String[][] strs,
			final int flag) {

		if (strs != null) {

			int unSelectColor = Color.parseColor("#999999");
			int selectColor = Color.parseColor("#33c298");

			for (int i = 0; i < strs.length; i++) {

				final TextView textView;
				View v = View.inflate(getApplicationContext(),
						R.layout.comment_text_item, null);

				FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				textView = (TextView) v.findViewById(R.id.text);
				// The whole row is stored as the tag so the click handler can read both the key
				// and the text.
				textView.setTag(strs[i]);
				textView.setText(strs[i][1]);
				textView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						String[] word = (String[]) v.getTag();
						String tmp = mEditComment.getText().toString();
						String append = word[1];
						boolean isAdd = false;

						// A full-width comma is put in front of the phrase only when the box
						// already has text that does not end in punctuation. For example "Good"
						// plus "Fast" gives "Good，Fast".
						if (!TextUtils.isEmpty(tmp) && !tmp.endsWith(",")
								&& !tmp.endsWith(".") && !tmp.endsWith("，")
								&& !tmp.endsWith("。")) {

							append = "，" + append;
						}

						if (flag == ORDER_COMMENT_SPEED) {

							// The map holds the exact fragment that was appended, separator
							// included, so a second tap removes that same text. String.replace
							// drops every occurrence of it.
							String mapWrod = mSpeedMap.get(word[0]);

							if (!TextUtils.isEmpty(mapWrod)) {

								tmp = tmp.replace(mapWrod, "");
								mSpeedMap.remove(word[0]);
							} else {

								tmp += append;
								// Recording the fragment together with its key is what makes the
								// tag a toggle; submit sends only the keys.
								mSpeedMap.put(word[0], append);
								isAdd = true;
							}
						} else {

							String mapWrod = mGoodsMap.get(word[0]);

							if (!TextUtils.isEmpty(mapWrod)) {

								tmp = tmp.replace(mapWrod, "");
								mGoodsMap.remove(word[0]);
							} else {

								tmp += append;
								mGoodsMap.put(word[0], append);
								isAdd = true;
							}
						}

						// This strips one leading separator, which can remain when the first
						// phrase in the box has been removed.
						if (!TextUtils.isEmpty(tmp)
								&& (tmp.startsWith(",") || tmp.startsWith(".")
										|| tmp.startsWith("，") || tmp
											.startsWith("。"))) {

							tmp = tmp.substring(1);
						}
						mEditComment.setText(tmp);
						// The cursor is moved to the end so the user keeps typing after the
						// inserted phrases.
						mEditComment.setSelection(tmp.length());

						// The chip colour follows the new state: selected after an add, unselected
						// after a removal.
						if (isAdd) {

							textView.setTextColor(selectColor);
							textView.setBackgroundResource(R.drawable.order_comment_text_item_selected_bg);
						} else {

							textView.setTextColor(unSelectColor);
							textView.setBackgroundResource(R.drawable.order_comment_text_item_unselected_bg);
						}
					}
				});
				flowLayout.addView(v, lp);
			}
		}
	}

	private boolean isRequest;
	private TextView mRatingBarLabel;
	private TextView mDeliveryRatingBarLabel;
	private TextView mGoodsRatingBarLabel;
	private RatingBar mRatingBar;
	private RatingBar mDeliveryRatingBar;
	private RatingBar mGoodsRatingBar;
	private EditText mEditComment;
	private View mRatingLayout;
	private FlowLayout mSpeedFlowLayout;
	private FlowLayout mGoodsFlowLayout;
	private String orderSn;
	private Configure mConfigure;
	private static final int ORDER_COMMENT_SPEED = 1;
	private static final int ORDER_COMMENT_GOODS = 2;
	private Map<String, String> mSpeedMap = new HashMap<String, String>();
	private Map<String, String> mGoodsMap = new HashMap<String, String>();

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Any reply, success or failure, allows a new submit attempt.
			isRequest = false;
			switch (msg.what) {

			case OrderController.MSG_POST_ORDER_COMMENTS_SUC:

				showToast("评价成功~");

				// If the caller passed a ResultReceiver, it gets RESULT_OK with the order number
				// before the activity finishes.
				if (getIntent().hasExtra("result_receiver")) {

					ResultReceiver receiver = (ResultReceiver) getIntent()
							.getParcelableExtra("result_receiver");
					Bundle resultData = new Bundle();
					resultData.putString("order_sn", orderSn);
					receiver.send(RESULT_OK, resultData);
				}
				OrderCommentActivity.this.finish();
				break;
			case OrderController.MSG_POST_ORDER_COMMENTS_FAIL:

				showDataLayout();

				// The error goes to handleFilter first. Only when that returns false is a toast
				// chosen here.
				if (!handleFilter(msg.obj)) {

					if (msg.obj instanceof ServerException) {

						ServerException e = (ServerException) msg.obj;
						// A server message is shown only for codes below 2000; higher codes
						// produce no toast.
						if (e.getCode() < 2000) {

							showToast(e.getMsg());
						}
					} else {

						showToast("评论提交失败");
					}
				}
				break;
			}
		}
	};

	@Override
	public void onReload() {


	}
}
