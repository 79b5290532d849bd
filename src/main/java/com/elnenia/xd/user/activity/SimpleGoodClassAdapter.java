/*
 * Displays goods grouped by class in an expandable list whose group header stays pinned at the
 * top. Groups come from dataList, and each group's goods_list supplies its children. getChildView
 * reuses a ChildItem holder kept in the row's tag. It fills the row's text and images, then
 * chooses which cart controls to show from the sale state, the stock and the count that
 * CartsManager reports. The add and reduce buttons change the cart through CartsManager and tell
 * the optional listener only when that call returns true. The header callbacks read and set group
 * expansion on listview to drive the pinned header.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.cart.CartsManager;
import com.elnenia.xd.user.activity.product.ProductDetailActivity;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.PromotionProfit;
import com.elnenia.xd.user.model.SimpleGoodClass;
import com.elnenia.xd.user.ui.ExpandableListViewHeader;
import com.zhimadj.utils.ImageCache;
import com.zhimadj.utils.Jackson;
import com.zhimadj.utils.MyOnClickListener;

import java.util.List;

public class SimpleGoodClassAdapter extends BaseExpandableListAdapter implements ExpandableListViewHeader.ExpandableHeaderAdapter {
	protected Context context;
	protected List<SimpleGoodClass> dataList;
	private CartsManager cartsManager;
	/**
	 * Queried and expanded by the pinned-header callbacks below.
	 */
	private ExpandableListViewHeader listview;
	/**
	 * Optional. It is called only after CartsManager accepts an add or reduce.
	 */
	private OnAddOrLoseClickListener mListener;
	
	public SimpleGoodClassAdapter(Context _context, CartsManager _cartsManager,
			ExpandableListViewHeader _listview, List<SimpleGoodClass> _dataList) {
		context = _context;
		cartsManager = _cartsManager;
		listview = _listview;
		dataList = _dataList;
	}
	
	/**
	 * Only swaps the list reference that every count and bind method below reads.
	 */
	public void setData(List<SimpleGoodClass> _dataList) {
		dataList = _dataList;
	}
	
	public List<SimpleGoodClass> getData() {
		return dataList;
	}
	
	public void setOnAddOrLoseClickListener(OnAddOrLoseClickListener listener) {
        this.mListener = listener;
    }

	/**
	 * Receives the clicked button view and the good whose cart count just changed.
	 */
	public interface OnAddOrLoseClickListener {
		public void onAddClick(View view, GoodInfo goodInfo);
		public void onLoseClick(View view, GoodInfo goodInfo);
	}
	
	/**
	 * Holds a child row's views in the row tag, so a recycled row skips the findViewById lookups.
	 */
	public class ChildItem{
		public ImageView image;
		public TextView name;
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
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return dataList.get(groupPosition).goods_list.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return dataList.size();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View viewChild,
			ViewGroup parent) {
		ChildItem viewItem;
		if (viewChild !=null) {
			viewItem = (ChildItem)viewChild.getTag();
		} else {
			viewChild = View.inflate(context, R.layout.good_info_child, null);
			viewItem = new ChildItem();
			viewItem.image = (ImageView) viewChild.findViewById(R.id.image);
			viewItem.name = (TextView) viewChild.findViewById(R.id.name);
			viewItem.promotionLayout = (LinearLayout) viewChild.findViewById(R.id.promotion_layout);
			// Exactly five tag slots exist, which matches the fixed bound of 5 in the promotion
			// loops.
			viewItem.promotionTextViews = new TextView[5];
			viewItem.promotionTextViews[0] = (TextView) viewChild.findViewById(R.id.promotion_textview1);
			viewItem.promotionTextViews[1] = (TextView) viewChild.findViewById(R.id.promotion_textview2);
			viewItem.promotionTextViews[2] = (TextView) viewChild.findViewById(R.id.promotion_textview3);
			viewItem.promotionTextViews[3] = (TextView) viewChild.findViewById(R.id.promotion_textview4);
			viewItem.promotionTextViews[4] = (TextView) viewChild.findViewById(R.id.promotion_textview5);
			viewItem.price = (TextView) viewChild.findViewById(R.id.price);
			viewItem.unit = (TextView) viewChild.findViewById(R.id.unit);
			viewItem.oldPrice = (TextView) viewChild.findViewById(R.id.old_price);
			viewItem.minSaleNum = (TextView) viewChild.findViewById(R.id.min_sale_num);
			viewItem.minSaleNumDesc = (TextView) viewChild.findViewById(R.id.min_sale_num_desc);
			viewItem.reduce = (ImageView) viewChild.findViewById(R.id.reduce);
			viewItem.add = (ImageView) viewChild.findViewById(R.id.add);
			viewItem.num = (TextView) viewChild.findViewById(R.id.num);
			viewItem.noStorage = (TextView) viewChild.findViewById(R.id.no_storage);
			
			// The paint flags stay with the TextView, so strike-through is set once at inflation
			// and survives reuse.
			viewItem.oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			viewItem.oldPrice.getPaint().setAntiAlias(true);
            viewChild.setTag(viewItem);
		}
		
		// Final so the click listeners below capture the good bound in this call.
		final GoodInfo goodInfo = dataList.get(groupPosition).goods_list.get(childPosition);
		ImageCache.loadImage(goodInfo.goods_image, viewItem.image, R.drawable.product_small_default);
		// Set again on every bind, so a recycled row opens the good it shows now, passed as JSON
		// under "JSON_DATA".
		viewChild.setOnClickListener(new MyOnClickListener() {
			@Override
			protected void myOnClick(View view) {
				Intent intent = new Intent(context, ProductDetailActivity.class);
				intent.putExtra("JSON_DATA", Jackson.toJson(goodInfo));
				context.startActivity(intent);
			}
		});
		
		viewItem.name.setText(goodInfo.goods_name);
		
		// There are three cases: server promotions, a fixed tag when the price differs from the
		// market price, or no tags. For example, 2 profits show slots 0 and 1 and set slots 2 to 4
		// to GONE. Profits past the fifth are not shown.
		int profit_list_size = goodInfo.profit_list.size();
		if (profit_list_size > 0) {
			for (int j=0; j<5; j++) {
				if (profit_list_size > j) {
					PromotionProfit promotionProfit = goodInfo.profit_list.get(j);
					viewItem.promotionTextViews[j].setVisibility(View.VISIBLE);
					viewItem.promotionTextViews[j].setText(promotionProfit.title);
					// A color string that fails to parse, or a background that is not a
					// GradientDrawable, is caught here, so the tag keeps its title with its old
					// colors. If the text color fails, the background is not set either.
					try {
						viewItem.promotionTextViews[j].setTextColor(Color.parseColor(promotionProfit.t_fg));
						GradientDrawable myGrad = (GradientDrawable)viewItem.promotionTextViews[j].getBackground();
						myGrad.setColor(Color.parseColor(promotionProfit.t_bg));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					viewItem.promotionTextViews[j].setVisibility(View.GONE);
				}
			}
		} else  if (goodInfo.goods_price.equals(goodInfo.goods_marketprice) == false){
			viewItem.promotionTextViews[0].setVisibility(View.VISIBLE);
			viewItem.promotionTextViews[0].setText("特价");
			try {
				viewItem.promotionTextViews[0].setTextColor(Color.parseColor("#ffffff"));
				GradientDrawable myGrad = (GradientDrawable)viewItem.promotionTextViews[0].getBackground();
				myGrad.setColor(Color.parseColor("#f14f51"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// These branches use INVISIBLE, so the empty slots keep their layout space, while the
			// first branch uses GONE.
			for (int j = 1; j < 5; j++) {
				viewItem.promotionTextViews[j].setVisibility(View.INVISIBLE);
			}
		} else {
			for (int j=0; j<5; j++) {
				viewItem.promotionTextViews[j].setVisibility(View.INVISIBLE);
			}
		}
		
		viewItem.price.setText("¥" + goodInfo.goods_price);
		if (TextUtils.isEmpty(goodInfo.goods_unit) == false) {
			viewItem.unit.setText("/" + goodInfo.goods_unit);
		} else {
			viewItem.unit.setText("");
		}
		// The market price is shown struck through only when it differs from the selling price,
		// the same test used for the fixed tag.
		if (goodInfo.goods_price.equals(goodInfo.goods_marketprice) == false) {
			viewItem.oldPrice.setVisibility(View.VISIBLE);
			viewItem.oldPrice.setText("¥" + goodInfo.goods_marketprice);
		} else {
			viewItem.oldPrice.setVisibility(View.GONE);
		}
		
		// State 100 shows "不在可售时间" and hides every cart control and the minimum-order hint,
		// whatever the cart count.
		if (goodInfo.goods_state == 100) {
			
			viewItem.noStorage.setVisibility(View.VISIBLE);
			viewItem.noStorage.setText("不在可售时间");
			viewItem.reduce.setVisibility(View.GONE);
			viewItem.num.setVisibility(View.GONE);
			viewItem.add.setVisibility(View.GONE);
			viewItem.minSaleNum.setVisibility(View.GONE);
			viewItem.minSaleNumDesc.setVisibility(View.GONE);
			
		} else {
			// A good already in the cart shows reduce, count and add, and ignores stock and the
			// minimum-order hint.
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
				// A minimum above 1 is shown as the count plus unit. For example, 3 and unit "box"
				// give "3" and "box起售".
				if (goodInfo.goods_min_ordernum > 1) {
					viewItem.minSaleNum.setText(Integer.toString(goodInfo.goods_min_ordernum));
					viewItem.minSaleNum.setVisibility(View.VISIBLE);
					viewItem.minSaleNumDesc.setText(goodInfo.goods_unit + "起售");
					viewItem.minSaleNumDesc.setVisibility(View.VISIBLE);
				} else {
					viewItem.minSaleNum.setVisibility(View.GONE);
					viewItem.minSaleNumDesc.setVisibility(View.GONE);
				}
			
				// Add appears only when stock is positive and covers the minimum order. For
				// example, storage 2 with minimum 3 shows "补货中" and no add button.
				if (goodInfo.goods_storage > 0 && goodInfo.goods_min_ordernum <= goodInfo.goods_storage) {
					viewItem.noStorage.setVisibility(View.GONE);
					viewItem.reduce.setVisibility(View.GONE);
					viewItem.num.setVisibility(View.GONE);
					viewItem.add.setVisibility(View.VISIBLE);
				} else {
					viewItem.noStorage.setVisibility(View.VISIBLE);
					viewItem.noStorage.setText("补货中");
					viewItem.reduce.setVisibility(View.GONE);
					viewItem.num.setVisibility(View.GONE);
					viewItem.add.setVisibility(View.GONE);
				}
			}
		}
		
		// Reassigned on every bind for the same reason as the row click. The listener hears only
		// about changes that CartsManager reports as successful.
		viewItem.reduce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cartsManager.reduceGoodsInfo(goodInfo)) {
					if(mListener != null) {
						mListener.onLoseClick(v, goodInfo);
					}
				}
			}
		});
		
		
		viewItem.add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cartsManager.addGoodsInfo(goodInfo)) {
					if(mListener != null) {
						mListener.onAddClick(v, goodInfo);
					}
				}
			}
		});
		
		return viewChild;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Row clicks go through the listener set in getChildView, not through child selection.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// The group row's only view, the class name, serves directly as its tag.
		TextView namePtr;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.good_info_group, null);
			namePtr = (TextView) convertView.findViewById(R.id.good_class_name);
			convertView.setTag(namePtr);
		} else {
			namePtr = (TextView) convertView.getTag();
		}
		
		namePtr.setText(dataList.get(groupPosition).stc_name);
		return convertView;
	}
	
	@Override
	public void configureHeader(View header, int groupPosition,
			int childPosition, int alpha) {
		// Gives the pinned header the current group's name. The alpha argument is not used.
		if (header != null) {
			TextView name = (TextView)header.findViewById(R.id.good_class_name);
			name.setText(dataList.get(groupPosition).stc_name);
		}
	}

	@Override
	public void onHeadViewClick(int groupPosition, int status) {
		if (!listview.isGroupExpanded(groupPosition)) {
			listview.expandGroup(groupPosition);
		}
	}

	@Override
	public int getHeadViewClickStatus(int groupPosition) {
		if (listview.isGroupExpanded(groupPosition)) {
			return 1;
		} else {
			return 0;
		}
	}

	// 0: collapsed, 1: expanded, 2: pushed by the next group
	@Override
	public int getHeaderState(int groupPosition, int childPosition) {
		// childPosition -1 stands for the group row itself. With 4 children, position 3 returns 2
		// so the next header can push this one, and position 1 returns 1. A collapsed group at -1
		// returns 0. A group with no children at -1 also hits the first test, since -1 equals 0 -
		// 1, and returns 2.
		if (groupPosition >= 0) {
			final int childCount = getChildrenCount(groupPosition);
			if (childPosition == childCount-1) {
				return 2;
			} else if (childPosition != -1 || listview.isGroupExpanded(groupPosition)) {
				return 1;
			} else {
				return 0;
			} 
		} else {
			return 0;
		}
	}
}
