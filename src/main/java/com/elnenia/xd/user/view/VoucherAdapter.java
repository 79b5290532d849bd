/*
 * A list adapter that shows vouchers in discount_item rows and, when built with showCheckBtn true,
 * acts as a single-choice picker. mCurSelected holds the one selected position, or -1 for none.
 * getView draws the checkbox from it, and onClick toggles it and reports the chosen voucher, or
 * null, to the listener. resetList clears the selection and refreshes the list. addList and clear
 * do not notify, so callers must call notifyDataSetChanged themselves.
 */
package com.elnenia.xd.user.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.Voucher;
import com.elnenia.xd.user.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class VoucherAdapter extends BaseAdapter implements View.OnClickListener {

	private final LayoutInflater mInflater;
	private final Context mContext;
	/**
	 * Changed directly by setmSelected without a refresh; resetList and onClick reset it and
	 * redraw.
	 */
	private int mCurSelected = -1;
	private List<Voucher> mVoucherList = new ArrayList<Voucher>();
	/**
	 * Fixed at construction. It decides checkbox visibility when a row is created and is passed to
	 * Voucher.canUse.
	 */
	private boolean showSelectBtn;
	private OnVoucherSelectedListener mLisener;

	public VoucherAdapter(Context context) {
		this(context, false);
	}

	public VoucherAdapter(Context context, boolean showCheckBtn) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.showSelectBtn = showCheckBtn;
	}

	public void setmSelected(int sel) {
		mCurSelected = sel;
	}

	public void setOnVoucherSelectedLisener(OnVoucherSelectedListener lisener) {
		mLisener = lisener;
	}

	/**
	 * Positions in the old data would point at different vouchers, so the selection is cleared
	 * along with the list.
	 */
	public void resetList(List<Voucher> voucherList) {
		mVoucherList.clear();
		mVoucherList.addAll(voucherList);
		mCurSelected = -1;
		notifyDataSetChanged();
	}

	public void addList(List<Voucher> voucherList) {
		mVoucherList.addAll(voucherList);
	}

	public void clear() {
		mVoucherList.clear();
	}

	public int getSize() {
		return mVoucherList.size();
	}

	@Override
	public int getCount() {
		return mVoucherList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing when position is at or past the end of the list.
		return mVoucherList.size() > 0 && position < mVoucherList.size() ?
				mVoucherList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewBinder vb;
		// Views are looked up once per new row and cached in the tag. Checkbox visibility is set
		// only here, since showSelectBtn never changes.
		if (convertView == null) {
			vb = new ViewBinder();

			convertView = mInflater.inflate(R.layout.discount_item, null);

			vb.parent = convertView.findViewById(R.id.parent_layout);
			vb.money = (TextView) convertView.findViewById(R.id.money);
			vb.state = (TextView) convertView.findViewById(R.id.state);
			vb.title = (TextView) convertView.findViewById(R.id.discount_title);
			vb.desc = (TextView) convertView.findViewById(R.id.discount_activity);
			vb.period = (TextView) convertView
					.findViewById(R.id.discount_period);
			vb.unit = (TextView) convertView.findViewById(R.id.label_unit);
			vb.check = (CheckBox) convertView.findViewById(R.id.voucher_check);
			convertView.setTag(vb);

			if (showSelectBtn) {
				vb.check.setVisibility(View.VISIBLE);
			} else {
				vb.check.setVisibility(View.INVISIBLE);
			}

		} else {
			vb = (ViewBinder) convertView.getTag();
		}

		vb.voucher = mVoucherList.get(position);
		vb.state.setText(getVoucherStatusText(vb.voucher));
		vb.money.setText(Utils.formatDecimal(vb.voucher.voucher_price));
		vb.title.setText(vb.voucher.voucher_title);
		bindText(vb.desc, vb.voucher.voucher_desc);
		vb.period.setText("有效期至 " + vb.voucher.voucher_end_date);

		// Vouchers that canUse rejects are greyed out and unchecked, and their disabled checkbox
		// sends the bind into the no-listener branch below.
		if (vb.voucher.canUse(showSelectBtn)) {
			vb.parent.setBackgroundResource(R.drawable.box_discount);
			vb.title.setTextColor(Color.parseColor("#00C591"));
			vb.money.setTextColor(Color.parseColor("#00C591"));
			vb.unit.setTextColor(Color.parseColor("#00C591"));
			vb.state.setTextColor(Color.parseColor("#666666"));
			vb.check.setEnabled(true);
		} else {
			vb.parent.setBackgroundResource(R.drawable.box_discount_disable);
			vb.title.setTextColor(Color.parseColor("#cccccc"));
			vb.money.setTextColor(Color.parseColor("#cccccc"));
			vb.unit.setTextColor(Color.parseColor("#cccccc"));
			vb.state.setTextColor(Color.parseColor("#999999"));
			vb.check.setChecked(false);
			vb.check.setEnabled(false);
		}

		// Tags and listeners are rewritten on every bind because rows are recycled. onClick reads
		// the position and the voucher from these tags. Only the picker selects; elsewhere the
		// row tap belongs to the list.
		if (vb.check.isEnabled() && showSelectBtn) {
			vb.check.setTag(position);
			vb.check.setTag(R.id.voucher_check, vb.voucher);
			vb.check.setOnClickListener(this);

			vb.parent.setTag(position);
			vb.parent.setTag(R.id.voucher_check, vb.voucher);
			vb.parent.setOnClickListener(this);

			if (mCurSelected == position) {
				vb.check.setChecked(true);
			} else {
				vb.check.setChecked(false);
			}
		} else {
			// Setting a null listener leaves the row clickable, so clickability is turned off
			// explicitly to stop a recycled row from reacting.
			vb.check.setOnClickListener(null);
			vb.parent.setOnClickListener(null);
			vb.parent.setClickable(false);
		}

		return convertView;
	}

	/**
	 * A non-empty server-supplied state_desc wins. Otherwise codes 1 to 4 map to fixed labels, and
	 * any other code shows the same label as 1. For example, an empty state_desc with
	 * voucher_state 3 gives 已过期.
	 */
	private String getVoucherStatusText(Voucher voucher) {
		String voucherStatusText;
		if (!TextUtils.isEmpty(voucher.state_desc)) {
			voucherStatusText = voucher.state_desc;
		} else {
			switch (voucher.voucher_state) {
				case 1:
					voucherStatusText = "未使用";
					break;
				case 2:
					voucherStatusText = "已使用";
					break;
				case 3:
					voucherStatusText = "已过期";
					break;
				case 4:
					voucherStatusText = "已回收";
					break;
				default:
					voucherStatusText = "未使用";
			}
		}
		return voucherStatusText;
	}

	/**
	 * Null or empty text hides the view instead of leaving a blank line.
	 */
	private void bindText(TextView v, String text) {
		if (TextUtils.isEmpty(text)) {
			v.setVisibility(View.GONE);
		}else {
			v.setVisibility(View.VISIBLE);
			v.setText(text);
		}
	}

	@Override
	public void onClick(View v) {
		// The checkbox and the row carry the same tags, so tapping either acts the same. With row
		// 2 selected, tapping row 2 sets -1 and reports null; tapping row 4 selects 4 and reports
		// row 4's voucher.
		int position = (Integer) v.getTag();
		if (mCurSelected != position) {
			mCurSelected = position;
			notifyDataSetChanged();
			if (mLisener != null) {
				mLisener.onVoucherSelected((Voucher) v.getTag(R.id.voucher_check));
			}
		} else {
			mCurSelected = -1;
			notifyDataSetChanged();
			if (mLisener != null) {
				mLisener.onVoucherSelected(null);
			}
		}

	}

	class ViewBinder {
		public View parent;
		public TextView money;
		public TextView state;
		public TextView title;
		public TextView desc;
		public TextView period;
		public TextView unit;
		public CheckBox check;
		public Voucher voucher;
	}

	/**
	 * Called with null when the selection is cleared by tapping the selected row again.
	 */
	public interface OnVoucherSelectedListener {
		public void onVoucherSelected(Voucher voucher);
	}
}
