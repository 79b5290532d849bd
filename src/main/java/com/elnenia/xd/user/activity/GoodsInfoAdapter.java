/*
 * Backs a list of goods rows: each row shows one GoodInfo's image, name, price, struck-through
 * market price, up to five promotion tags, and a cart control whose state comes from the shared
 * CartsManager. getView reuses rows through a ViewItem holder kept in the view tag, then rebinds
 * every field and every click handler for the current position. Tapping a row opens
 * ProductDetailActivity with the item serialized to JSON. The add and reduce buttons change the
 * cart through CartsManager and, when it reports success, notify the registered
 * OnAddOrLoseClickListener. The row count is cached in total and changes only through initTotal.
 */
package com.elnenia.xd.user.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.cart.CartsManager;
import com.elnenia.xd.user.activity.product.ProductDetailActivity;
import com.elnenia.xd.user.model.GoodClass;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.PromotionProfit;
import com.zhimadj.utils.ImageCache;
import com.zhimadj.utils.Jackson;
import com.zhimadj.utils.LogUtils;
import com.zhimadj.utils.MyOnClickListener;

import java.util.List;

public class GoodsInfoAdapter extends BaseAdapter {

	protected Context context;

	protected GoodClass goodClass;

	protected List<GoodInfo> goodInfoList;

	private OnAddOrLoseClickListener mListener;

	private OnShowDetailListener mShowDetailListener;

	/**
	 * Cached row count read by getCount; it follows goodInfoList only when initTotal runs, so code
	 * that changes the list must call initTotal before notifyDataSetChanged.
	 */
	private int total = 0;

	private CartsManager cartsManager;

	/**
	 * The list is kept by reference, so later changes to the caller's list appear here once
	 * initTotal and notifyDataSetChanged are called.
	 */
	public GoodsInfoAdapter(Context _context, CartsManager _cartsManager, GoodClass _goodClass,
			List<GoodInfo> _goodInfoList) {
		context = _context;
		cartsManager = _cartsManager;
		goodClass = _goodClass;
		goodInfoList = _goodInfoList;
		initTotal();
	}

	public void onDestory() {

	}

	/**
	 * Empties the same list object passed to the constructor, so the caller's list is emptied too,
	 * then resets total to zero and redraws with no rows.
	 */
	public void clear() {
		goodClass = null;
		goodInfoList.clear();
		initTotal();
		notifyDataSetChanged();
	}

	public void initTotal() {
		total = goodInfoList.size();
	}

	@Override
	public int getCount() {
		return total;
	}

	@Override
	public Object getItem(int position) {
		return goodInfoList.get(position);
	}

	public void setOnAddOrLoseClickListener(OnAddOrLoseClickListener listener) {
		this.mListener = listener;
	}

	public void setOnShowDetailListener(OnShowDetailListener listener) {
		this.mShowDetailListener = listener;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LogUtils.d("position=" + position + ", total=" + total);

		ViewItem viewItem;

		// A recycled row already carries its holder in the tag, so the findViewById lookups below
		// run once per inflated row.
		if (view != null) {
			viewItem = (ViewItem) view.getTag();
		} else {
			view = View.inflate(context, R.layout.good_info_child, null);
			viewItem = new ViewItem();
			viewItem.image = (ImageView) view.findViewById(R.id.image);
			viewItem.name = (TextView) view.findViewById(R.id.name);
			viewItem.tejiaImage = (ImageView) view.findViewById(R.id.product_tejia_img);
			viewItem.promotionLayout = (LinearLayout) view.findViewById(R.id.promotion_layout);
			viewItem.promotionTextViews = new TextView[5];
			viewItem.promotionTextViews[0] = (TextView) view.findViewById(R.id.promotion_textview1);
			viewItem.promotionTextViews[1] = (TextView) view.findViewById(R.id.promotion_textview2);
			viewItem.promotionTextViews[2] = (TextView) view.findViewById(R.id.promotion_textview3);
			viewItem.promotionTextViews[3] = (TextView) view.findViewById(R.id.promotion_textview4);
			viewItem.promotionTextViews[4] = (TextView) view.findViewById(R.id.promotion_textview5);
			viewItem.price = (TextView) view.findViewById(R.id.price);
			viewItem.unit = (TextView) view.findViewById(R.id.unit);
			viewItem.oldPrice = (TextView) view.findViewById(R.id.old_price);
			viewItem.minSaleNum = (TextView) view.findViewById(R.id.min_sale_num);
			viewItem.minSaleNumDesc = (TextView) view.findViewById(R.id.min_sale_num_desc);
			viewItem.reduce = (ImageView) view.findViewById(R.id.reduce);
			viewItem.add = (ImageView) view.findViewById(R.id.add);
			viewItem.num = (TextView) view.findViewById(R.id.num);
			viewItem.noStorage = (TextView) view.findViewById(R.id.no_storage);

			// Set only at inflation; the strike-through flag stays on this TextView's paint, so
			// rebinding a recycled row does not repeat it.
			viewItem.oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			viewItem.oldPrice.getPaint().setAntiAlias(true);

			view.setTag(viewItem);
		}

		final GoodInfo goodInfo = goodInfoList.get(position);

		ImageCache.loadImage(goodInfo.goods_image, viewItem.image, R.drawable.product_small_default);

		// Listeners are replaced on every bind so that a recycled row acts on the item now at this
		// position, not the one it showed before.
		view.setOnClickListener(new MyOnClickListener() {
			@Override
			protected void myOnClick(View view) {
				Intent intent = new Intent(context, ProductDetailActivity.class);
				intent.putExtra("JSON_DATA", Jackson.toJson(goodInfo));
				context.startActivity(intent);
			}
		});

		viewItem.name.setText(goodInfo.goods_name);
		viewItem.price.setText("\u00a5" + goodInfo.goods_price);
		if (!TextUtils.isEmpty(goodInfo.goods_unit)) {
			viewItem.unit.setText("/" + goodInfo.goods_unit);
		} else {
			viewItem.unit.setText("");
		}
		viewItem.tejiaImage.setVisibility(View.GONE);
		// The market price shows only when it differs from the selling price as a string; for
		// example "9.90" and "9.9" count as different.
		if (!goodInfo.goods_price.equals(goodInfo.goods_marketprice)) {
			viewItem.oldPrice.setVisibility(View.VISIBLE);
			viewItem.oldPrice.setText("\u00a5" + goodInfo.goods_marketprice);
		} else {
			viewItem.oldPrice.setVisibility(View.GONE);
		}

		// Server-supplied tags fill the five fixed slots in order: with three entries, slots 0 to
		// 2 show and slots 3 and 4 are GONE; entries past the fifth are ignored.
		int profit_list_size = goodInfo.profit_list.size();
		if (profit_list_size > 0) {
			for (int i = 0; i < 5; i++) {
				if (profit_list_size > i) {
					PromotionProfit promotionProfit = goodInfo.profit_list.get(i);
					viewItem.promotionTextViews[i].setVisibility(View.VISIBLE);
					viewItem.promotionTextViews[i].setText(promotionProfit.title);
					// A color string that Color.parseColor rejects, or a background that is not a
					// GradientDrawable, throws here and is only printed, so the tag text stays
					// set.
					try {
						viewItem.promotionTextViews[i].setTextColor(Color.parseColor(promotionProfit.t_fg));
						GradientDrawable myGrad = (GradientDrawable) viewItem.promotionTextViews[i].getBackground();
						myGrad.setColor(Color.parseColor(promotionProfit.t_bg));
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					viewItem.promotionTextViews[i].setVisibility(View.GONE);
				}
			}
		} else {

			// With no server tags but differing prices, slot 0 gets a fixed label in white on red.
			// The other slots are INVISIBLE rather than GONE, so they still take up their space.
			if (!goodInfo.goods_price.equals(goodInfo.goods_marketprice)) {
				viewItem.promotionTextViews[0].setVisibility(View.VISIBLE);
				viewItem.promotionTextViews[0].setText("特价");
				try {
					viewItem.promotionTextViews[0].setTextColor(Color.parseColor("#ffffff"));
					GradientDrawable myGrad = (GradientDrawable) viewItem.promotionTextViews[0].getBackground();
					myGrad.setColor(Color.parseColor("#f14f51"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				for (int i = 1; i < 5; i++) {
					viewItem.promotionTextViews[i].setVisibility(View.INVISIBLE);// 间隔
				}
			} else {
				for (int i = 0; i < 5; i++) {
					viewItem.promotionTextViews[i].setVisibility(View.INVISIBLE);// 间隔
				}

			}

		}

		// State 100 hides every cart control and the minimum-order text and shows a fixed notice
		// instead, whatever the cart holds.
		if (goodInfo.goods_state == 100) {
			viewItem.noStorage.setVisibility(View.VISIBLE);
			viewItem.noStorage.setText("不在可售时间");
			viewItem.reduce.setVisibility(View.GONE);
			viewItem.num.setVisibility(View.GONE);
			viewItem.add.setVisibility(View.GONE);
			viewItem.minSaleNum.setVisibility(View.GONE);
			viewItem.minSaleNumDesc.setVisibility(View.GONE);
		} else {
			// A count above zero means the item is already in the cart. The row then shows reduce,
			// count and add, and skips the minimum-order and stock checks.
			int buyCount = cartsManager.getCountByGoodsId(goodInfo.goods_id);
			if (buyCount > 0) {
				viewItem.minSaleNum.setVisibility(View.GONE);
				viewItem.minSaleNumDesc.setVisibility(View.GONE);
				viewItem.noStorage.setVisibility(View.GONE);
				viewItem.reduce.setVisibility(View.VISIBLE);
				viewItem.num.setVisibility(View.VISIBLE);
				viewItem.add.setVisibility(View.VISIBLE);
				viewItem.num.setText(Integer.toString(buyCount));
			} else {
				// A minimum order of 1 or less shows nothing. A minimum of 6 with unit "box" shows
				// 6, then the unit followed by a fixed suffix.
				if (goodInfo.goods_min_ordernum > 1) {
					viewItem.minSaleNum.setText(Integer.toString(goodInfo.goods_min_ordernum));
					viewItem.minSaleNum.setVisibility(View.VISIBLE);
					viewItem.minSaleNumDesc.setText(goodInfo.goods_unit + "起售");
					viewItem.minSaleNumDesc.setVisibility(View.VISIBLE);
				} else {
					viewItem.minSaleNum.setVisibility(View.GONE);
					viewItem.minSaleNumDesc.setVisibility(View.GONE);
				}
				// Stock below the minimum order counts as out of stock. Storage 2 with minimum 3
				// shows the notice and hides all controls, while storage 5 with minimum 3 shows
				// only the add button.
				if (goodInfo.goods_storage <= 0 || goodInfo.goods_min_ordernum > goodInfo.goods_storage) {
					viewItem.noStorage.setVisibility(View.VISIBLE);
					viewItem.noStorage.setText("补货中");
					viewItem.reduce.setVisibility(View.GONE);
					viewItem.num.setVisibility(View.GONE);
					viewItem.add.setVisibility(View.GONE);
				} else {
					viewItem.noStorage.setVisibility(View.GONE);
					viewItem.reduce.setVisibility(View.GONE);
					viewItem.num.setVisibility(View.GONE);
					viewItem.add.setVisibility(View.VISIBLE);
				}
			}
		}

		// The listener is told only when CartsManager reports that the change went through.
		// Nothing here redraws the row, so its count stays as it is until the next bind.
		viewItem.reduce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (cartsManager.reduceGoodsInfo(goodInfo)) {
					if (mListener != null) {
						mListener.onLoseClick(view, goodInfo);
					}
				}

			}
		});
		viewItem.add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (cartsManager.addGoodsInfo(goodInfo)) {
					if (mListener != null) {
						mListener.onAddClick(view, goodInfo);
					}
				}
			}
		});

		return view;
	}

	/**
	 * Holder for the child views of one inflated row, stored as the view tag so getView can skip
	 * the lookups when a row is reused.
	 */
	public class ViewItem {
		public ImageView image;
		public TextView name;
		public ImageView tejiaImage;
		public LinearLayout promotionLayout;
		public TextView[] promotionTextViews;
		public TextView price;
		public TextView unit;
		public TextView oldPrice;
		public TextView minSaleNum;
		public TextView minSaleNumDesc;
		public ImageView reduce;
		public ImageView add;
		public TextView num;
		public TextView noStorage;
	}

	/**
	 * Callbacks raised after the cart accepted an add or a reduce, passing the tapped button and
	 * the item of that row.
	 */
	public interface OnAddOrLoseClickListener {
		void onAddClick(View view, GoodInfo goodInfo);

		void onLoseClick(View view, GoodInfo goodInfo);
	}

	public interface OnShowDetailListener {
		void showDetail(GoodInfo goodInfo);
	}

}
