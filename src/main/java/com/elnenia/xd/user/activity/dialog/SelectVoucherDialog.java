/*
 * Voucher picker dialog sized to 90% of the screen width and 56% of its height. show(...) opens
 * it, gives the caller's selection listener to a VoucherAdapter, loads the list and preselects the
 * current voucher. It also shows or hides the scope label and the error tip, depending on whether
 * their text is empty. The voucher_cancel button and the voucher_layout view both dismiss it
 * through cancel().
 */
package com.elnenia.xd.user.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.Voucher;
import com.elnenia.xd.user.view.VoucherAdapter;

import java.util.List;

public class SelectVoucherDialog extends Dialog {

	private View mVoucherLayout;
	private ListView mVoucherListView;

	private Activity activity;
	private VoucherAdapter mVoucherAdapter;
	private TextView voucher_limit_label, voucher_act_tip;

	public SelectVoucherDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_submit_order_select_voucher);

		mVoucherLayout = findViewById(R.id.voucher_layout);
		mVoucherListView = (ListView) findViewById(R.id.voucher_list_view);
		voucher_limit_label = (TextView) findViewById(R.id.voucher_limit_label); // 适用范围
		voucher_act_tip = (TextView) findViewById(R.id.voucher_act_tip); // 错误提示

		// The adapter is built once in onCreate. Each show(...) call reuses it and replaces its
		// contents with resetList.
		mVoucherAdapter = new VoucherAdapter(getContext(), true);
		mVoucherListView.setAdapter(mVoucherAdapter);

		Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值

		// Example: a 1080 x 1920 px display gives a dialog of (int)(1080 * 0.9) = 972 px by
		// (int)(1920 * 0.56) = 1075 px.
		p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		p.height = (int) (d.getHeight() * 0.56); // 高度设置为屏幕的0.56
		p.gravity = Gravity.CENTER;
		getWindow().setAttributes(p); // 设置生效

		findViewById(R.id.voucher_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		mVoucherLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	public void show(List<Voucher> newList, Voucher mCurVoucher, String tip, String act_tip, VoucherAdapter.OnVoucherSelectedListener lisener) {
		// show() runs first so that onCreate has created mVoucherAdapter and found the tip views
		// before they are used.
		show();

		mVoucherAdapter.setOnVoucherSelectedLisener(lisener);

		mVoucherAdapter.resetList(newList);

		// 代金券设置为选中代金券
		if (mCurVoucher != null && mCurVoucher.canUse(true)) {
			for (int i = 0; i < newList.size(); i++) {
				if (newList.get(i) == mCurVoucher) {
					mVoucherAdapter.setmSelected(i);
				}
			}
		}

		// 适用范围
		if (TextUtils.isEmpty(tip)) {
			voucher_limit_label.setVisibility(View.GONE);
		} else {
			voucher_limit_label.setVisibility(View.VISIBLE);
			voucher_limit_label.setText(tip);
		}
		// 优惠劵错误提示
		if (TextUtils.isEmpty(act_tip)) {
			voucher_act_tip.setVisibility(View.GONE);
		} else {
			voucher_act_tip.setVisibility(View.VISIBLE);
			voucher_act_tip.setText(act_tip);
		}
	}
}
