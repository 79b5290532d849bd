/*
 * Builds an order-confirmation screen for the cart items passed as JSON in the "items" extra, then
 * submits the order. init wires the views and controllers, and onReload asks OrderController for a
 * pre-submit quote. Every controller reply arrives on mHandler, whose quote-success case fills the
 * goods, fees, address, voucher and delivery-time picker from the returned PreSubmitOrder. Picking
 * a voucher stores its id and calls onReload again, so the shown totals come from a fresh server
 * quote rather than local arithmetic. doSubmit checks the delivery time and, when there is no
 * saved address, the inline address form, then posts the order. The handler's submit cases remove
 * the goods from the cart and may open payment, or react to specific server error codes.
 */
package com.elnenia.xd.user.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pickerview.OptionsPopupWindow;
import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.Widget.LiveAreaSuggestPopuWindow;
import com.elnenia.xd.user.activity.cart.SubmitGoodsInfo;
import com.elnenia.xd.user.activity.dialog.SelectVoucherDialog;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.logic.AddressManager;
import com.elnenia.xd.user.logic.AddressManagerFactory;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.logic.ProfileManager;
import com.elnenia.xd.user.logic.ProfileManagerFactory;
import com.elnenia.xd.user.model.ExpressTime;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.model.MySelfInfo;
import com.elnenia.xd.user.model.OrderDetail;
import com.elnenia.xd.user.model.PreSubmitOrder;
import com.elnenia.xd.user.model.ReceiverAddress;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.model.Subs;
import com.elnenia.xd.user.model.Voucher;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.IndexController;
import com.elnenia.xd.user.view.MainController;
import com.elnenia.xd.user.view.OrderController;
import com.elnenia.xd.user.view.VoucherAdapter;
import com.elnenia.xd.user.wxapi.WXPayEntryActivity;
import com.zhimadj.utils.DialogUtils;
import com.zhimadj.utils.Jackson;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener for the two gender options and the home/company labels, which
 * onClick toggles.
 */
public class SubmitOrderActivity extends BasicActivity implements View.OnClickListener {

	private LinearLayout mGoodsLayout;
	private LinearLayout mMoneyLayout;
	private TextView recipient;
	private TextView recipientPhone;
	private TextView recipientAddress;
	private TextView selectTime;
	private TextView mVoucherLabel;
	private View mTimeLayout;

	private TextView mTotal;
	private TextView mVoucherTotal;

	/**
	 * Voucher id sent with each quote and order. It starts as "0", and "-1" marks a voucher
	 * cleared in the dialog. onReload sends either value unchanged, while doSubmit turns both into
	 * an empty string before posting.
	 */
	private String mVoucherId = "0";

	/**
	 * Delivery time sent with the order: either the bare "立即配送" slot, or an express_times date
	 * plus a space plus the chosen slot. While it is empty, doSubmit stops and prompts for a time.
	 */
	private String expressTime;

	private Voucher mCurVoucher = null;

	/**
	 * Id of the saved address shown in address_layout. While it is empty, doSubmit builds
	 * mNewAddress from the inline edit fields instead.
	 */
	private String addressId = "";
	private PreSubmitOrder mPreSubmitOrder;

	private MainController mMainController;
	private IndexController mIndexController;
	private OrderController mOrderController;
	private ProfileManager mProFileManager;
	private AddressManager mAddressManager;

	private EditText mEditName;
	private EditText mEditCommunity;
	private EditText mEditPhone;
	private EditText mEditAddress;
    /**
     * "0" means no choice, "1" man and "2" woman, matching changeGender. address_type below uses
     * "0" none, "1" home and "2" company in the same way.
     */
    private String gender = "0";
    private ImageView mGenderManImage;
    private LinearLayout mGenderManLayout;
    private ImageView mGenderWomanImage;
    private LinearLayout mGenderWomanLayout;

	private TextView mHomeLabel;
	private TextView mCompanyLabel;
	private String address_type = "0";
	private EditText mEditRemark;
	/**
	 * Null until doSubmit fills it from the edit fields, which happens only when addressId is
	 * empty.
	 */
	private ReceiverAddress mNewAddress;
	/**
	 * Payment mode. When it is "0", filterVoucher keeps only vouchers whose pay_form is "0". When
	 * it is "1", a successful submit opens WXPayEntryActivity.
	 */
	private String mPayment = "1";

	private List<SubmitGoodsInfo> submitGoodsInfos;
	private OptionsPopupWindow mExpressTimeWin;
	/**
	 * Picker positions of the last choice, starting at 0. They reopen the picker on that choice
	 * and select the preset time in fillData.
	 */
	private int expressDateIndex;
	private int expressTimeIndex;
	/**
	 * Set when a submit fails with code 320. The next quote success then rebuilds only the time
	 * picker instead of calling fillData, and clears the flag.
	 */
	private boolean isFlushTime;
	private LiveAreaSuggestPopuWindow mPopWin;

	@Override
	public View onCreateView() {
		return View.inflate(this, R.layout.activity_submit_order, null);
	}

	@Override
	protected void init() {
		setBasicTitle("提交订单");
		mGoodsLayout = (LinearLayout) findViewById(R.id.goods_layout);
		mMoneyLayout = (LinearLayout) findViewById(R.id.money_layout);
		mTotal = (TextView) findViewById(R.id.total);
		mVoucherTotal = (TextView) findViewById(R.id.voucher_total);

		recipient = (TextView) findViewById(R.id.recipient);
		recipientPhone = (TextView) findViewById(R.id.recipient_phone);
		recipientAddress = (TextView) findViewById(R.id.recipient_address);
		selectTime = (TextView) findViewById(R.id.time_select);
		mTimeLayout = findViewById(R.id.time_layout);
		mVoucherLabel = (TextView) findViewById(R.id.ticket_select);

		mEditRemark = (EditText) findViewById(R.id.edit_remark);
		mEditName = (EditText) findViewById(R.id.edit_name);
		mEditPhone = (EditText) findViewById(R.id.edit_phone);
		mEditCommunity = (EditText) findViewById(R.id.edit_community);
		mEditAddress = (EditText) findViewById(R.id.edit_address);

        mGenderManLayout = (LinearLayout) findViewById(R.id.gender_man_layout);
        mGenderManImage = (ImageView) findViewById(R.id.gender_man_image);
        mGenderWomanLayout = (LinearLayout) findViewById(R.id.gender_woman_layout);
        mGenderWomanImage = (ImageView) findViewById(R.id.gender_woman_image);

		mHomeLabel = (TextView) findViewById(R.id.home_lable);
		mCompanyLabel = (TextView) findViewById(R.id.company_lable);

        mGenderManLayout.setOnClickListener(this);
        mGenderWomanLayout.setOnClickListener(this);

		mHomeLabel.setOnClickListener(this);
		mCompanyLabel.setOnClickListener(this);

		String json = getIntent().getStringExtra("items");
		submitGoodsInfos = Jackson.toList(json, SubmitGoodsInfo.class);

		setListener();

		// All three controllers report back through mHandler, so their results are handled on the
		// thread that created this activity.
		mOrderController = new OrderController(getApplicationContext(), mHandler);
		mIndexController = new IndexController(getApplicationContext(), mHandler);
		mMainController = new MainController(getApplicationContext(), mHandler);
		mProFileManager = (ProfileManager) ProfileManagerFactory.createInterface(getApplicationContext());
		mAddressManager = (AddressManager) AddressManagerFactory.createInterface(getApplicationContext());
		// Guards against a second order post while one is pending; only the submit success and
		// fail cases clear it.
		isOrderPosting = false;
		// Starts the first quote. Nothing beyond the static views is filled until
		// MSG_POST_PRE_SUBMIT_ORDER_SUC arrives.
		onReload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after destroy so handleMessage ignores late controller replies instead of touching
		// this screen's views.
		mContextCancel = true;
	}


	private boolean mContextCancel;

	/**
	 * Rebuilds the goods rows from the quote's goods_list, not from the intent items. Free goods
	 * (is_free == 1) show the promotion label with an empty price and no divider. Other goods show
	 * a divider except on the first row, and their price is goods_num times goods_price; for
	 * example, 3 and "2.5" give formatDecimal(7.5). A non-numeric price makes Float.valueOf throw
	 * before addView, so only that row is left out and later rows still render.
	 */
	private void addShoppingCardGoods() {
		mGoodsLayout.removeAllViews();

		if (mPreSubmitOrder.goods_list != null && mPreSubmitOrder.goods_list.size() > 0) {
			for (int i = 0; i < mPreSubmitOrder.goods_list.size(); i++) {
				GoodInfo goodInfo = mPreSubmitOrder.goods_list.get(i);


				try {
					View view = View.inflate(this, R.layout.submit_order_goods_item, null);

					if (goodInfo.is_free == 1) {
						view.findViewById(R.id.goods_line).setVisibility(View.GONE);
						view.findViewById(R.id.promotion_name).setVisibility(View.VISIBLE);
						((TextView) view.findViewById(R.id.goods_price)).setText("");
					} else {
						if (i == 0) {
							view.findViewById(R.id.goods_line).setVisibility(View.GONE);
						} else {
							view.findViewById(R.id.goods_line).setVisibility(View.VISIBLE);
						}

						view.findViewById(R.id.promotion_name).setVisibility(View.GONE);
						((TextView) view.findViewById(R.id.goods_price))
								.setText("\u00A5 "
										+ Utils.formatDecimal(goodInfo.goods_num
										* Float.valueOf(goodInfo.goods_price)));
					}

					((TextView) view.findViewById(R.id.goods_name)).setText(goodInfo.goods_name);
					((TextView) view.findViewById(R.id.goods_num)).setText("X " + goodInfo.goods_num);

					mGoodsLayout.addView(view);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Lists the fee rows in a fixed order: goods amount, box fee only when above zero, one
	 * negative row per subs entry, then shipping. All values are shown as the server sent them.
	 * The total is order_amount, and the savings line appears only when sub_amount is non-empty.
	 */
	private void setMoneyLayout() {
		mMoneyLayout.removeAllViews();
		View view = View.inflate(this, R.layout.submit_order_money_item, null);

		((TextView) view.findViewById(R.id.money_name)).setText("商品金额");
		((TextView) view.findViewById(R.id.money_value)).setText("\u00A5 " + mPreSubmitOrder.order_fee);
		mMoneyLayout.addView(view);

		if (mPreSubmitOrder.box_fee > 0) {
			view = View.inflate(this, R.layout.submit_order_money_item, null);
			((TextView) view.findViewById(R.id.money_name)).setText("餐盒费");
			((TextView) view.findViewById(R.id.money_value)).setText("\u00A5 " + mPreSubmitOrder.box_fee);
			mMoneyLayout.addView(view);
		}

		if (mPreSubmitOrder.subs != null && mPreSubmitOrder.subs.size() > 0) {
			for (Subs sub : mPreSubmitOrder.subs) {
				view = View.inflate(this, R.layout.submit_order_money_item, null);
				((TextView) view.findViewById(R.id.money_name)).setText(sub.name);
				((TextView) view.findViewById(R.id.money_value)).setText("-\u00A5 " + sub.money);
				mMoneyLayout.addView(view);
			}
		}

		view = View.inflate(this, R.layout.submit_order_money_item, null);
		((TextView) view.findViewById(R.id.money_name)).setText("配送费");
		((TextView) view.findViewById(R.id.money_value)).setText("\u00A5 " + mPreSubmitOrder.shipping_fee);
		mMoneyLayout.addView(view);

		if (!TextUtils.isEmpty(mPreSubmitOrder.sub_amount)) {
			mVoucherTotal.setText("已优惠：" + "\u00A5 " + mPreSubmitOrder.sub_amount);
		} else {
			mVoucherTotal.setText("");
		}

		mTotal.setText("\u00A5 " + mPreSubmitOrder.order_amount);

	}

	/**
	 * Looks in voucher_list for the voucher whose id equals the quote's voucher_id, so its price
	 * can be shown as a deduction. When no voucher matches, the label is cleared and
	 * voucher_use_tips becomes its hint.
	 */
	private void refreshVoucher() {

		mCurVoucher = null;
		if (mPreSubmitOrder.voucher_list != null && mPreSubmitOrder.voucher_list.size() > 0) {
			for (Voucher voucher : mPreSubmitOrder.voucher_list) {
				if (voucher.voucher_id.equals(mPreSubmitOrder.voucher_id)) {
					mCurVoucher = voucher;
					mVoucherId = voucher.voucher_id;
					break;
				}
			}
		}

		// The quote's voucher_id becomes the id used by the next reload and by submit, even when
		// no listed voucher matched it.
		mVoucherId = mPreSubmitOrder.voucher_id;

		if (mCurVoucher != null) {
			mVoucherLabel.setText("-" + getString(R.string.money_with_symbol, Utils.formatDecimal(mCurVoucher.voucher_price)));
		} else {
			mVoucherLabel.setText("");
			if (TextUtils.isEmpty(mPreSubmitOrder.voucher_use_tips)) {
				mVoucherLabel.setHint("");
			} else {
				mVoucherLabel.setHint(mPreSubmitOrder.voucher_use_tips);
			}
		}

		View voucherParent = findViewById(R.id.voucher_parent);

		// The voucher row is visible and clickable only when can_use_voucher is "1". The click
		// handler reads mPreSubmitOrder through the field, so it always sees the latest quote.
		if ("1".equals(mPreSubmitOrder.can_use_voucher)) {
			voucherParent.setVisibility(View.VISIBLE);
			voucherParent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The list offered depends on mPayment. An empty or null result shows a toast
					// instead of the dialog.
					List<Voucher> newList = filterVoucher(mPreSubmitOrder);
					if (newList != null && newList.size() > 0) {
						SelectVoucherDialog dialog = new SelectVoucherDialog(SubmitOrderActivity.this);
						dialog.show(newList, mCurVoucher, mPreSubmitOrder.voucher_tips, mPreSubmitOrder.act_tip,
								new VoucherAdapter.OnVoucherSelectedListener() {

									@Override
									public void onVoucherSelected(Voucher voucher) {

										// A null pick stores "-1", which differs from the initial
										// "0" but is emptied the same way at submit. onReload then
										// fetches a new quote, and refreshVoucher takes its
										// voucher_id.
										mCurVoucher = voucher;

										if (voucher == null) {
											mVoucherId = "-1";
										} else {
											mVoucherId = voucher.voucher_id;
										}
										onReload();
									}
								});
					} else {
						showToast("没有可用优惠券!");
					}
				}
			});
		} else {
			voucherParent.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 100 is the address picker opened from address_layout. The chosen address is
		// displayed and also made the default through AddressManager; both callbacks ignore the
		// outcome.
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				ReceiverAddress address = (ReceiverAddress) data.getSerializableExtra("select_address");

				updateAddress(address);

				mAddressManager.setDefaultAddress(new ManagerCallback() {

					@Override
					public void onSucc(Object data) {

					}

					@Override
					public void onFail(Exception e) {
					}

				}, address.address_id);
			}

		}
	}

	/**
	 * Id of the community picked from the suggestions or restored from storage. Typing clears it,
	 * and doSubmit copies it into mNewAddress.
	 */
	private String live_area_id;

	private void setListener() {
		findViewById(R.id.address_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SubmitOrderActivity.this,
						AddressManagerActivity.class);
				// Passes the current address so the picker can mark it; the choice returns to
				// onActivityResult under request 100.
				intent.putExtra("from", 1);
				intent.putExtra("select_address", mPreSubmitOrder.address);
				startActivityForResult(intent, 100);
			}
		});

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "0" is the normal submit. "1" is sent only after the user confirms the code-300
				// dialog.
				doSubmit("0");
			}
		});

		mTimeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reopens the picker on the last chosen day and slot.
				mExpressTimeWin.setSelectOptions(expressDateIndex, expressTimeIndex);
				mExpressTimeWin.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		});

		// Typing in the community field searches areas by keyword. Results come back as
		// IndexController.MSG_GET_LIVEAREA_LIST_SUCC.
		mEditCommunity.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Skipped for text set by choosing a suggestion or by the prefill, so the chosen id
				// is kept and no new search starts. Typed text clears the id, so an edited name is
				// never sent with the id of an earlier pick.
				if (!isCommitLiveArea) {
					// Creates the suggestion popup on first use, before any search reply can reach
					// MSG_GET_LIVEAREA_LIST_SUCC.
					setupPopWin();
					String keyword = s.toString();
					live_area_id = "";
					if (!TextUtils.isEmpty(keyword)) {
						mIndexController.getLiveAreaListByKeyword(keyword, mMainController.getRegionId());
					} else {
						mPopWin.dismiss();
					}
				}

				// Cleared after every change, so only the single programmatic setText that set the
				// flag is skipped.
				isCommitLiveArea = false;
			}
		});
	}

	/**
	 * Checks run in a fixed order and stop at the first failure. The delivery time comes first.
	 * Then, when no saved address is set, the form is checked: name, phone (non-empty and passing
	 * Utils.isMobile), community and detailed address, each with its own toast. Only after that is
	 * the order posted, guarded by isOrderPosting.
	 */
	private void doSubmit(String focus_submit) {
		if (TextUtils.isEmpty(expressTime)) {
			new AlertDialog.Builder(this)
					.setTitle("预订单提醒")
					.setMessage("当前店铺接受预定，请选择配送时间")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Opens the time picker on confirm unless it is already
									// showing.
									if (!mExpressTimeWin.isShowing()) {
										mExpressTimeWin.setSelectOptions(expressDateIndex, expressTimeIndex);
										mExpressTimeWin.showAtLocation(mTimeLayout, Gravity.BOTTOM, 0, 0);
									}
								}
							}).show();
			return;
		}

		if (TextUtils.isEmpty(addressId)) {
			mNewAddress = new ReceiverAddress();
			mNewAddress.true_name = mEditName.getText().toString();
			mNewAddress.gender = gender;
			mNewAddress.address_type = address_type;

			if (TextUtils.isEmpty(mNewAddress.true_name)) {
				showToast("请填写姓名");
				return;
			}

			mNewAddress.mob_phone = mEditPhone.getText().toString();

			if (TextUtils.isEmpty(mNewAddress.mob_phone)) {
				showToast("请填写电话");
				return;
            } else if(!Utils.isMobile(mNewAddress.mob_phone)){
                showToast("请填写正确手机号");
                return;
            }

			mNewAddress.live_area_name = mEditCommunity.getText().toString();

			if (TextUtils.isEmpty(mNewAddress.live_area_name)) {
				showToast("请填写小区");
				return;
			}

			// May be empty when the community name was typed rather than picked from the
			// suggestions.
			mNewAddress.live_area_id = live_area_id;
			mNewAddress.address = mEditAddress.getText().toString();

			if (TextUtils.isEmpty(mNewAddress.address)) {
				showToast("请填写详细地址");
				return;
			}
		}

		// The flag is set before the request and cleared only by the submit reply, so taps in
		// between only show a toast.
		if (!isOrderPosting) {
			isOrderPosting = true;

			// Both the initial "0" and the cleared "-1" mean no voucher for the order post.
			if ("-1".equals(mVoucherId) || "0".equals(mVoucherId)) {
				mVoucherId = "";
			}
			showLoadingLayout("正在提交订单...");
			mOrderController.postSubmitOrder(myApp.cartsManager.getCurrentStore().store_id,
                    expressTime, addressId,
                    mEditRemark.getText().toString(), Jackson.toJson(submitGoodsInfos),
					mVoucherId, mNewAddress, focus_submit, mPayment);

		} else {
			showToast("订单正在提交，请不要重复提交...");
		}
	}

	private boolean isCommitLiveArea;

	/**
	 * The select listener sets isCommitLiveArea before setText. Because setText runs the text
	 * watcher at once, the watcher then skips clearing the id and starting a search. The id is
	 * assigned afterwards and the cursor is moved to the end.
	 */
	private void setupPopWin() {
		if (mPopWin == null) {
			mPopWin = new LiveAreaSuggestPopuWindow(this, mEditCommunity.getWidth());
			mPopWin.setOnSelectListener(new LiveAreaSuggestPopuWindow.OnSelectListener() {

				@Override
				public void onSelect(LiveAreaInfo info) {
					isCommitLiveArea = true;
					mEditCommunity.setText(info.live_area_name);
					live_area_id = info.live_area_id;

					mEditCommunity.setSelection(info.live_area_name.length());
				}
			});
		}
	}

	/**
	 * Renders a full quote: goods, address, fees and voucher, and then builds the delivery picker.
	 * Each express_times entry feeds three parallel lists: date (sent with the order), day (shown)
	 * and times (the slots for that day). The picker gets null for an empty list, and the select
	 * listener is attached only when both lists have entries.
	 */
	private void fillData(PreSubmitOrder preSubmitOrder) {
		addShoppingCardGoods();

		updateAddress(preSubmitOrder.address);

		setMoneyLayout();
		refreshVoucher();

		final ArrayList<String> options1Date = new ArrayList<String>();
		final ArrayList<String> options1Items = new ArrayList<String>();
		final ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();

		mExpressTimeWin = new OptionsPopupWindow(this);

		for (ExpressTime expressTime : mPreSubmitOrder.express_times) {
			options1Date.add(expressTime.date);
			options1Items.add(expressTime.day);
			options2Items.add(expressTime.times);
		}

		mExpressTimeWin.setPicker(options1Items.size() > 0 ? options1Items : null,
				options2Items.size() > 0 ? options2Items : null, true);

		if (options1Items.size() > 0 && options2Items.size() > 0) {


			mExpressTimeWin.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {

				@Override
				public void onOptionsSelect(int options1, int option2, int options3) {
					expressDateIndex = options1;
					expressTimeIndex = option2;

					// Example: day index 1 and slot index 2 show day[1] + " " + times[1][2] and
					// send date[1] + " " + times[1][2]. The immediate slot is shown and sent bare.
					String time = options2Items.get(options1).get(option2);
					String dateTime;

					if ("立即配送".equals(time)) {
						dateTime = time;
						expressTime = time;
					} else {
						dateTime = options1Items.get(options1) + " " + time;
						expressTime = options1Date.get(options1) + " " + time;
					}
					selectTime.setText(dateTime);

				}
			});
		}

		// Orders that don't need a reservation get the currently selected time preset
		if (!"1".equals(preSubmitOrder.need_reserve)) {
			// The preset uses the stored indexes, so on the first render it is the first slot of
			// the first day. When need_reserve is "1", no preset happens, and unless a time was
			// chosen earlier, doSubmit asks for one.
			if (options2Items.size() > 0) {
				String time = options2Items.get(expressDateIndex).get(expressTimeIndex);
				String dateTime;

				if ("立即配送".equals(time)) {
					dateTime = time;
					expressTime = time;
				} else {
					dateTime = options1Items.get(expressDateIndex) + " " + time;
					expressTime = options1Date.get(expressDateIndex) + " " + time;
				}
				selectTime.setText(dateTime);
			}
		}

		refreshVoucher();
	}

	/**
	 * For payment mode "0", returns a new list of only the vouchers with pay_form "0". Otherwise
	 * it returns the quote's own list, which may be null.
	 */
	private List<Voucher> filterVoucher(PreSubmitOrder preSubmitOrder) {
		List<Voucher> newList = null;

		if ("0".equals(mPayment)) {
			newList = new ArrayList<Voucher>();
			if (preSubmitOrder.voucher_list != null) {
				for (Voucher voucher : preSubmitOrder.voucher_list) {
					if ("0".equals(voucher.pay_form)) {
						newList.add(voucher);
					}
				}
			}
		} else {
			newList = preSubmitOrder.voucher_list;
		}

		return newList;
	}

	/**
	 * An address with no mob_phone counts as none. In that case the inline form is shown, the
	 * phone is prefilled from the profile mobile, and the community id and name may be restored
	 * from key-value storage. With a real address, it is stored into the quote so the picker opens
	 * on it, shown in address_layout, and its id becomes addressId.
	 */
	private void updateAddress(ReceiverAddress address) {
		if (address == null || TextUtils.isEmpty(address.mob_phone)) {
			findViewById(R.id.add_adderss_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.address_layout).setVisibility(View.GONE);

			MySelfInfo mySelfInfo = mProFileManager.getMyselfInfo();

			if (mySelfInfo != null && mySelfInfo.mProfileInfo != null) {
				mEditPhone.setText(mySelfInfo.mProfileInfo.mobile);
			}

			IKvStorage kvStorage = (IKvStorage) KvFactory.createInterface(getApplicationContext());

			String accurate = kvStorage.getString("accurate_key", null);

			// A missing "accurate_key" gives null, which also passes this check; only the stored
			// value "0" skips the restore.
			if (!"0".equals(accurate)) {
				live_area_id = kvStorage.getString("live_area_id_key", null);

				if (!TextUtils.isEmpty(live_area_id)) {
					// As in onSelect: the watcher keeps this id and starts no search.
					isCommitLiveArea = true;
					mEditCommunity.setText(kvStorage.getString("live_area_name_key", ""));
				}
			}
		} else {

			if (mPreSubmitOrder != null) {
				mPreSubmitOrder.address = address;
			}

			findViewById(R.id.add_adderss_layout).setVisibility(View.GONE);
			findViewById(R.id.address_layout).setVisibility(View.VISIBLE);

			recipient.setText(address.true_name);
			recipientPhone.setText(address.mob_phone);
			recipientAddress.setText(address.live_area_name + " " + address.address);

			addressId = address.address_id;
		}
	}

	@Override
	public void onReload() {
		showLoadingLayout();
		ShopInfo shopInfo = myApp.cartsManager.getCurrentStore();
		if (shopInfo != null && submitGoodsInfos != null) {
			mOrderController.postPreSubmitOrder(shopInfo.store_id, Jackson.toJson(submitGoodsInfos), mVoucherId);
		}
	}

	private boolean isOrderPosting;
	/**
	 * Receives every controller reply. Quote success and failure, order success and failure, and
	 * community suggestions each have their own case.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!mContextCancel) {
				switch (msg.what) {
					case OrderController.MSG_POST_PRE_SUBMIT_ORDER_SUC:

						showDataLayout();
						mPreSubmitOrder = (PreSubmitOrder) msg.obj;

						// After a code-320 failure, only the delivery picker is rebuilt from the
						// new quote. Goods, fees, address, voucher and the current expressTime are
						// left as they were.
						if (!isFlushTime) {
							fillData(mPreSubmitOrder);
						} else {

							mExpressTimeWin = new OptionsPopupWindow(SubmitOrderActivity.this);
							final ArrayList<String> options1Date = new ArrayList<String>();
							final ArrayList<String> options1Items = new ArrayList<String>();
							final ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();

							for (ExpressTime expressTime : mPreSubmitOrder.express_times) {
								options1Date.add(expressTime.date);
								options1Items.add(expressTime.day);
								options2Items.add(expressTime.times);
							}

							mExpressTimeWin.setPicker(options1Items.size() > 0 ? options1Items : null,
									options2Items.size() > 0 ? options2Items : null, true);

							if (options1Items.size() > 0 && options2Items.size() > 0) {

								mExpressTimeWin.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {

									@Override
									public void onOptionsSelect(int options1, int option2, int options3) {
										expressDateIndex = options1;
										expressTimeIndex = option2;

										String time = options2Items.get(options1).get(option2);
										String dateTime;

										if ("立即配送".equals(time)) {
											dateTime = time;
											expressTime = time;
										} else {
											dateTime = options1Items.get(options1) + " " + time;
											expressTime = options1Date.get(options1) + " " + time;
										}
										selectTime.setText(dateTime);

									}
								});
							}
							isFlushTime = false;
						}

						// A non-zero action shows the server tip in a dialog that cannot be
						// cancelled. Action 1 closes the screen on confirm, while other values
						// only close the dialog.
						if (mPreSubmitOrder.exception.action != 0) {
							new AlertDialog.Builder(SubmitOrderActivity.this)
									.setTitle("提示")
									.setMessage(mPreSubmitOrder.exception.tip)
									.setPositiveButton(" 确 定 ",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {

													if (mPreSubmitOrder.exception.action == 1) {
														finish();
													}
												}
											}).setCancelable(false).show();
						}

						break;
					case OrderController.MSG_POST_PRE_SUBMIT_ORDER_FAIL:


						if (mErrorLayout != null) {
							showErrorLayout(ERROR_TYPE_WIFI);
						}


						// When handleFilter does not consume the error, a server error with a code
						// below 2000 shows its message and higher codes show nothing. Any other
						// error shows a generic toast.
						if (!handleFilter(msg.obj)) {
							if (isFlushTime) {
								// Cleared so that the next successful quote runs the full
								// fillData.
								isFlushTime = false;
							}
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
					case OrderController.MSG_POST_SUBMIT_ORDER_SUC:

						isOrderPosting = false;
						String order_sn = "";
						String order_amount = "";
						String pay_amount = "";
                        String pay_tip = "";

						final OrderDetail orderDetail = (OrderDetail) msg.obj;
						String store_id = orderDetail.store_id;

						// The submitted goods are removed from the cart, and the cart saved, only
						// when the result carries a store id.
						if (!TextUtils.isEmpty(store_id)) {
							for (SubmitGoodsInfo submitGoodsInfo : submitGoodsInfos) {
								myApp.cartsManager.removeGoods(submitGoodsInfo.goods_id);
							}
							myApp.cartsManager.save();
						}

						// The payment screen opens only in mode "1" and only when an order_sn came
						// back. The screen closes in every case.
						if ("1".equals(mPayment)) {
							if (orderDetail != null) {
								order_sn = orderDetail.order_sn;
								order_amount = orderDetail.order_amount;
								pay_amount = orderDetail.user_payable;
                                pay_tip = orderDetail.pay_limit_tip;
							}

							if (!TextUtils.isEmpty(order_sn)) {
								Intent intent = new Intent(SubmitOrderActivity.this, WXPayEntryActivity.class);

								intent.putExtra("order_sn", order_sn);
								intent.putExtra("order_payable", pay_amount);
								intent.putExtra("order_amount", order_amount);
                                intent.putExtra("pay_tip",pay_tip);
								intent.putExtra("go_detail", true);
								startActivity(intent);
							}
						}

						finish(false);

						break;
					case OrderController.MSG_POST_SUBMIT_ORDER_FAIL:

						showDataLayout();
						isOrderPosting = false;

						if (!handleFilter(msg.obj)) {

							if (msg.obj instanceof ServerException) {
								ServerException exception = (ServerException) msg.obj;
								// Code 300 offers to resubmit with focus_submit "1". The other
								// button only closes the dialog so the community can be edited.
								if (exception.getCode() == 300) {
									new AlertDialog.Builder(SubmitOrderActivity.this)
											.setTitle("提示")
											.setMessage(exception.getMsg())
											.setPositiveButton(" 继续下单 ",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															doSubmit("1");
														}
													}).setNegativeButton(" 修改小区地址 ", null).setCancelable(false).show();
								} else if (exception.getCode() == 320) {
									// Code 320 fetches a fresh quote with the current voucher, and
									// isFlushTime makes its success rebuild only the delivery
									// picker.
									mOrderController.postPreSubmitOrder(myApp.cartsManager.getCurrentStore().store_id,
                                            Jackson.toJson(submitGoodsInfos), mVoucherId);
									showToast(exception.getMsg());
									isFlushTime = true;
								} else if (exception.getCode() == 330) {
									// Code 330 shows the message, and its button opens
									// MainActivity.
									DialogUtils.show(SubmitOrderActivity.this, "提示", exception.getMsg(),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent(SubmitOrderActivity.this, MainActivity.class);
													startActivity(intent);
												}
											});
								} else if (exception.getCode() < 2000) {
									showToast(exception.getMsg());
								} else {
									showToast("提交订单失败！");
								}
							} else {
								showToast("提交订单失败！");
							}
						}

						break;
					case IndexController.MSG_GET_LIVEAREA_LIST_SUCC:

						// Suggestions are shown under the community field, and an empty or null
						// result dismisses the popup.
						List<LiveAreaInfo> liveAreaInfos = (List<LiveAreaInfo>) msg.obj;
						if (liveAreaInfos != null && liveAreaInfos.size() > 0) {
							mPopWin.show(mEditCommunity, liveAreaInfos);
						} else {
							mPopWin.dismiss();
						}
						break;
				}
			}
		}
	};

    /**
     * Each option toggles: tapping the selected one resets to "0", and tapping the other selects
     * it. For example, gender "1" tapped on man gives "0", and then tapped on woman gives "2".
     * Address type works the same way with the home and company labels.
     */
    public void onClick(View v) {
        if(v==mGenderManLayout){
            if("1".equals(gender)){
                gender = "0";
            }else{
                gender = "1";
            }

            changeGender(gender);
        }else if(v==mGenderWomanLayout){
            if("2".equals(gender)){
                gender = "0";
            }else{
                gender = "2";
            }

            changeGender(gender);
        }else if(v==mHomeLabel){
            if("1".equals(address_type)){
                address_type = "0";
            }else{
                address_type = "1";
            }

            changeAddressType(address_type);
        }else if(v==mCompanyLabel){
            if("2".equals(address_type)){
                address_type = "0";
            }else{
                address_type = "2";
            }

            changeAddressType(address_type);
        }
    }

    /**
     * Shows the checked image on the chosen option. "0" or any other value unchecks both.
     */
    public void changeGender(String _gender){
       if("1".equals(_gender)){
           mGenderManImage.setImageResource(R.drawable.btn_choose_ok);
           mGenderWomanImage.setImageResource(R.drawable.btn_choose);
       }else if("2".equals(_gender)){
           mGenderManImage.setImageResource(R.drawable.btn_choose);
           mGenderWomanImage.setImageResource(R.drawable.btn_choose_ok);
       }else{
           mGenderManImage.setImageResource(R.drawable.btn_choose);
           mGenderWomanImage.setImageResource(R.drawable.btn_choose);
       }
    }

    /**
     * The selected label gets its side's background and white text, and the other label loses its
     * background and uses black_3. "0" resets both labels.
     */
    public void changeAddressType(String _addressType){
        if("1".equals(_addressType)){
            mHomeLabel.setBackgroundResource(R.drawable.address_select_label_left_bg);
            mHomeLabel.setTextColor(Color.WHITE);
            mCompanyLabel.setBackgroundResource(0);
            mCompanyLabel.setTextColor(getResources().getColor(R.color.black_3));
        }else if("2".equals(_addressType)){
            mHomeLabel.setBackgroundResource(0);
            mHomeLabel.setTextColor(getResources().getColor(R.color.black_3));
            mCompanyLabel.setBackgroundResource(R.drawable.address_select_label_rigth_bg);
            mCompanyLabel.setTextColor(Color.WHITE);
        }else{
            mHomeLabel.setBackgroundResource(0);
            mHomeLabel.setTextColor(getResources().getColor(R.color.black_3));
            mCompanyLabel.setBackgroundResource(0);
            mCompanyLabel.setTextColor(getResources().getColor(R.color.black_3));
        }
    }
}
