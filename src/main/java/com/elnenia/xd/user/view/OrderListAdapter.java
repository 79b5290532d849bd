/*
 * Renders each order as a list row showing its time, state text, item count, price, up to four
 * product thumbnails and optional pay and comment buttons. getView inflates a row and caches its
 * child views in a ViewBinder the first time, then refills a recycled row on every call, so each
 * branch must reset visibility it might have changed for an earlier order. The pay button opens
 * WXPayEntryActivity with the order's payment fields. The comment button opens
 * OrderCommentActivity and passes a ResultReceiver; a RESULT_OK result marks that order as
 * evaluated in the shared list and redraws.
 */
package com.elnenia.xd.user.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.OrderCommentActivity;
import com.elnenia.xd.user.model.Order;
import com.elnenia.xd.user.model.OrderGoods;
import com.elnenia.xd.user.wxapi.WXPayEntryActivity;
import com.zhimadj.utils.ImageCache;

import java.util.List;

public class OrderListAdapter extends BaseAdapter{
	
	private Context mContext;
	/**
	 * The caller's list, used directly: the adapter indexes into it and the comment result writes
	 * evaluation_state into its elements.
	 */
	private List<Order> mData;
	
	public OrderListAdapter(Context context,List<Order> data) {
		mContext = context;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		return mData.size()>0&&position<mData.size() ?mData.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewBinder binder;
		// Lookups by id run once per new row; a recycled row gets its ViewBinder back from the
		// plain tag.
		if(convertView==null) {
			convertView = View.inflate(mContext, R.layout.order_list_item, null);
			binder = new ViewBinder();
			binder.time = (TextView) convertView.findViewById(R.id.time);
			binder.state = (TextView) convertView.findViewById(R.id.state);
			binder.total = (TextView) convertView.findViewById(R.id.total);
			binder.payTotal = (TextView) convertView.findViewById(R.id.pay_total);
			binder.goodsNum = (TextView) convertView.findViewById(R.id.goods_num);
			binder.comment = (TextView) convertView.findViewById(R.id.comment);
			binder.pay = (TextView) convertView.findViewById(R.id.pay);
			binder.imageLayout = (LinearLayout) convertView.findViewById(R.id.image_layout);
			convertView.setTag(binder);
		}else {
			binder = (ViewBinder) convertView.getTag();
		}
		
		final Order order = mData.get(position);
		
		// Stores the bound order under a keyed tag, separate from the ViewBinder held in the plain
		// tag.
		convertView.setTag(R.id.order_item, order);
		
		binder.time.setText(order.add_time);
		binder.goodsNum.setText("共"+order.goods_list.size()+"件商品");
		// The comment listener reads the order from this tag, so a recycled row acts on the order
		// it currently shows.
		binder.comment.setTag(order);
		
		// With order_amount "50.00" and user_payable "45.00", the struck-through total shows 50.00
		// and payTotal shows 45.00. If the two strings are equal, or user_payable does not parse,
		// payAmount stays 0 and only order_amount is shown.
		float payAmount = 0.0f;
		if(!TextUtils.isEmpty(order.user_payable) && !order.order_amount.equals(order.user_payable)) {
			try {
				payAmount = Float.valueOf(order.user_payable);
			}catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if(payAmount >0.0f){
			binder.total.setVisibility(View.VISIBLE);
			binder.total.setText(mContext.getString(R.string.money_with_symbol, order.order_amount));
			// setFlags replaces all paint flags with strike-through, so anti-aliasing is turned
			// back on next.
			binder.total.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			binder.total.getPaint().setAntiAlias(true);
			binder.payTotal.setText(mContext.getString(R.string.money_with_symbol, order.user_payable));
		}else {
			binder.total.setVisibility(View.GONE);
			binder.payTotal.setText(mContext.getString(R.string.money_with_symbol, order.order_amount));
		}
		
		// The listener captures this row's order, so each click carries that order's serial,
		// payable, amount and payment tip.
		if("1".equals(order.pay_state)) {
			binder.pay.setVisibility(View.VISIBLE);
			binder.pay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, WXPayEntryActivity.class);
					// Needed when mContext is not an Activity, since starting an activity from
					// another context requires a new task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("order_sn", order.order_sn);
					intent.putExtra("order_payable", order.user_payable);
					intent.putExtra("order_amount", order.order_amount);
					intent.putExtra("pay_tip", order.pay_limit_tip);
					mContext.startActivity(intent);
					
				}
			});
		}else {
			binder.pay.setVisibility(View.GONE);
		}
		
		binder.state.setText(order.state_desc);
		
		// Hidden by default; only state 40 with evaluation_state other than "1" shows it, and any
		// state value not listed also leaves it hidden.
		binder.comment.setVisibility(View.GONE);
		switch(order.order_state) {
			case 0: 
				binder.comment.setVisibility(View.GONE);
				break;
			case 20: 
				binder.comment.setVisibility(View.GONE);
				break;
			case 25:
				binder.comment.setVisibility(View.GONE);
				break;
			case 30:
				binder.comment.setVisibility(View.GONE);
				break;
			case 40:
				if("1".equals(order.evaluation_state)) {
					//已经评论
					binder.comment.setVisibility(View.GONE);
				}else {
					//未评论
					binder.comment.setVisibility(View.VISIBLE);
					binder.comment.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Order orderObj = (Order) v.getTag();
							Intent intent = new Intent(mContext, OrderCommentActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("order_sn", orderObj.order_sn);
							if(orderObj!=null && orderObj.evaluate_tip!=null && !TextUtils.isEmpty(orderObj.evaluate_tip.in_evaluate)) {
								intent.putExtra("discount_tip", orderObj.evaluate_tip.in_evaluate);
							}
							// With a null Handler, onReceiveResult runs on whichever thread sends
							// the result. On RESULT_OK it finds the same order in mData, sets
							// evaluation_state to "1" and calls notifyDataSetChanged, so the
							// redraw hides the comment button.
							intent.putExtra("result_receiver", new ResultReceiver(null){
								@Override
								protected void onReceiveResult(int resultCode, Bundle resultData) {
									if(resultCode == Activity.RESULT_OK) {
										//刷新数据,设置当前的这个为已评论
										int curPos = mData.indexOf(order);
										mData.get(curPos).evaluation_state = "1";
										notifyDataSetChanged();
									}
								}
							});
							mContext.startActivity(intent);
						}
					});
				}
				
				break;
		}
		
		// A recycled row still holds the previous order's thumbnails, so they are cleared before
		// adding new ones.
		binder.imageLayout.removeAllViews();
		// Converts 8dp to pixels for the current density; at density 2.0 this gives 16.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, mContext.getResources().getDisplayMetrics());
		if(order.goods_list!=null && order.goods_list.size()>=0) {
			// With six goods, only indexes 0 to 3 are drawn and 0 to 2 get a right margin. With
			// two goods, only index 0 gets one, so the last image never has a trailing gap.
			for(int i=0;i<order.goods_list.size();i++) {
				if(i==4) {
					//只放四张图片
					break;
				}
				OrderGoods goods = order.goods_list.get(i);
				View view = View.inflate(mContext, R.layout.order_list_item_image, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				ImageCache.loadImage(goods.goods_image, imageView, R.drawable.product_small_default);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if(i<order.goods_list.size()-1 && i!=3) {
					params.rightMargin = margin;
				}
				binder.imageLayout.addView(view, params);
			}
		}
		
		return convertView;
	}

	class ViewBinder {
		public TextView time;
		public TextView state;
		public TextView total;
		public TextView payTotal;
		public TextView goodsNum;
		public TextView comment;
		public TextView pay;
		public LinearLayout imageLayout;
	}
}
