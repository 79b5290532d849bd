/*
 * Product detail screen built from a GoodInfo that arrives as JSON in the intent. loadHead parses
 * it, together with an optional ResultReceiver. loadBody inflates the page; binds the name,
 * prices, promotions, sale time and stock state; and registers clicks, which onClickListener
 * routes to the app's cartsManager. updateCartCount keeps the cart badge and this product's
 * quantity up to date after each change and on every onStart. Scrolling fades in a white top bar,
 * and each exit goes through finish, which notifies the receiver.
 */
package com.elnenia.xd.user.activity.product;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.Base2Activity;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.PromotionProfit;
import com.elnenia.xd.user.ui.ObservableScrollView;
import com.elnenia.xd.user.ui.ScrollViewListener;
import com.elnenia.xd.user.view.cart.CartActivity;
import com.zhimadj.utils.ImageCache;
import com.zhimadj.utils.Jackson;
import com.zhimadj.utils.SysUtils;

public class ProductDetailActivity extends Base2Activity {

	private ObservableScrollView productDetailMiddle;
	private ImageView productDetailImg;
	private RelativeLayout productDetailTop;
	private LinearLayout productDetailTopBackLayout;
	private ImageView productDetailTopCloseIcon;
	private View productDetailTopLine;
	private TextView productDetailName, productDetailPrice, productDetailMarketPrice, productSellTime;
	private TextView productDetailUnit;
	private View productDetailPromotionLine;
	private LinearLayout productDetailPromotionLayout;
	private TextView productDetailDesc;
	private View productDetailDescLine;
	private ImageView productDetailReduce, productDetailAdd;
	private TextView productDetailNum;
	private TextView productDetailMinNum;
	private TextView productDetailNoStorage;
	private ImageView productDetailBottomCart;
	private TextView productDetailBottomCartCount;

	private GoodInfo goodInfo;
	/**
	 * Scroll offset, in px, at which the top bar becomes fully opaque. It stays 0 until loadBody
	 * sets it, and the fade branch divides by it.
	 */
	private int yDistance = 0;
	/**
	 * Set only when the launching intent carries a "result_receiver" extra; finish sends to it.
	 */
	ResultReceiver mResultReceiver;

	private void findViews() {
		productDetailReduce = (ImageView) findViewById(R.id.product_detail_reduce);
		productDetailNum = (TextView) findViewById(R.id.product_detail_num);
		productDetailAdd = (ImageView) findViewById(R.id.product_detail_add);
		productDetailMinNum = (TextView) findViewById(R.id.product_detail_min_num);
		productDetailNoStorage = (TextView) findViewById(R.id.product_detail_no_storage);
		productDetailBottomCart = (ImageView) findViewById(R.id.product_detail_bottom_cart); // 底部购物车按钮
		productDetailBottomCartCount = (TextView) findViewById(R.id.product_detail_bottom_cart_count); // 数量

		productDetailMiddle = (ObservableScrollView) findViewById(R.id.product_detail_middle);
		// The listener uses productDetailTop, productDetailTopLine and the close icon, which are
		// looked up further down. This works because scroll callbacks arrive only after findViews
		// has returned.
		productDetailMiddle.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				// There are three ranges of y. Up to 220 px, the bar is hidden and only the
				// floating close icon shows. Between 220 px and yDistance, the bar fades in. From
				// yDistance on, it is opaque and shows its divider line. If yDistance is 220 or
				// less, the middle range never runs.
				if (y <= 220) {
					productDetailTop.setVisibility(View.GONE);
					productDetailTopLine.setVisibility(View.GONE);
					productDetailTopCloseIcon.setVisibility(View.VISIBLE);
				} else if (y < yDistance) {
					productDetailTop.setVisibility(View.VISIBLE);
					productDetailTopLine.setVisibility(View.GONE);
					productDetailTopCloseIcon.setVisibility(View.GONE);
					// Alpha scales with y over the whole range from 0 to yDistance, so the bar is
					// already partly opaque when it appears. Example: with yDistance = 650 px, y =
					// 221 gives 86 and y = 325 gives 127 after the int cast.
					float alpha = 255.0F * y / yDistance;
					productDetailTop.getBackground().setAlpha((int) alpha);
				} else {
					productDetailTop.setVisibility(View.VISIBLE);
					productDetailTopLine.setVisibility(View.VISIBLE);
					productDetailTopCloseIcon.setVisibility(View.GONE);
					productDetailTop.getBackground().setAlpha(255);
				}
			}
		});
		productDetailImg = (ImageView) findViewById(R.id.product_detail_img);
		productSellTime = (TextView) findViewById(R.id.product_sell_time);
		productDetailName = (TextView) findViewById(R.id.product_detail_name);
		productDetailPrice = (TextView) findViewById(R.id.product_detail_price);
		productDetailUnit = (TextView) findViewById(R.id.product_detail_unit);
		productDetailMarketPrice = (TextView) findViewById(R.id.product_detail_market_price);

		productDetailPromotionLine = findViewById(R.id.product_detail_promotion_line);
		productDetailPromotionLayout = (LinearLayout) findViewById(R.id.product_detail_promotion_layout);
		productDetailDesc = (TextView) findViewById(R.id.product_detail_desc);
		productDetailDescLine = findViewById(R.id.product_detail_desc_line);

		productDetailTop = (RelativeLayout) findViewById(R.id.product_detail_top);
		// A solid background is set here so that the scroll listener always has a background
		// drawable whose alpha it can change.
		productDetailTop.setBackgroundColor(Color.WHITE);
		productDetailTopBackLayout = (LinearLayout) findViewById(R.id.product_detail_back_layout);
		productDetailTopCloseIcon = (ImageView) findViewById(R.id.product_detail_top_close_icon);
		productDetailTopLine = findViewById(R.id.product_detail_top_line);

		ViewGroup.LayoutParams lp = productDetailImg.getLayoutParams();
		// Height is set to the device width, so an image view that spans the screen width becomes
		// square.
		lp.height = SysUtils.getDeviceWidth(this);
		productDetailImg.setLayoutParams(lp);
	}

	@Override
	protected void initialize() {
		// Turns off the base class's pull-to-refresh; the refresh and load-more callbacks below
		// are left empty.
		canPullRefresh = false;
	}

	@Override
	protected void loadHead() {
		// loadBody reads goodInfo without a null check, so this parse must run before it and must
		// yield an object.
		goodInfo = Jackson.toObject(getIntent().getStringExtra("JSON_DATA"), GoodInfo.class);
		Parcelable objResultReceiver = getIntent().getParcelableExtra("result_receiver");
		if (objResultReceiver != null) {
			mResultReceiver = (ResultReceiver) objResultReceiver;
		}
	}

	@Override
	protected void loadBody() {
		// The fade distance is given in dp and converted to px, the unit of the scroll offsets it
		// is compared against.
		yDistance = SysUtils.dipToPx(this, 325.0F); // 顶部半透明信息条跟着拉动渐变出现的距离

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		body_content_layout.addView(inflater.inflate(R.layout.page_product_detail, null), layoutParams);

		// Runs only after the inflate above, because every view it looks up comes from
		// page_product_detail.
		findViews();

		// 绑定数据
		ImageCache.loadImage(goodInfo.goods_image_big, productDetailImg, R.drawable.product_big_default);
		productDetailName.setText(goodInfo.goods_name);
		if (TextUtils.isEmpty(goodInfo.goods_desc)) {
			productDetailDescLine.setVisibility(View.GONE);
		} else {
			productDetailDescLine.setVisibility(View.VISIBLE);
		}
		productDetailDesc.setText(goodInfo.goods_desc);
		productDetailPrice.setText("¥ " + goodInfo.goods_price);
		if (TextUtils.isEmpty(goodInfo.goods_unit)) {
			productDetailUnit.setText("");
		} else {
			productDetailUnit.setText("/" + goodInfo.goods_unit);
		}
		productDetailMarketPrice.setText("¥ " + goodInfo.goods_marketprice);
		productDetailMarketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
		productDetailMarketPrice.getPaint().setAntiAlias(true);// 抗锯齿

		// When the two prices are equal, INVISIBLE hides the struck-through market price but keeps
		// its space in the layout.
		if (!goodInfo.goods_price.equals(goodInfo.goods_marketprice)) {
			productDetailMarketPrice.setVisibility(View.VISIBLE);
		} else {
			productDetailMarketPrice.setVisibility(View.INVISIBLE);
		}

		// Each PromotionProfit becomes an inflated promotion row. removeAllViews runs first so
		// rows do not pile up if loadBody runs again. An empty list hides both the rows and the
		// divider.
		if (goodInfo.profit_list.size() > 0) {
			productDetailPromotionLine.setVisibility(View.VISIBLE);
			productDetailPromotionLayout.removeAllViews();
			for (int i = 0; i < goodInfo.profit_list.size(); i++) {
				View subPromotionView = inflater.inflate(R.layout.promotion, null);
				TextView nameTV = (TextView) subPromotionView.findViewById(R.id.promotion_name);
				TextView contentTV = (TextView) subPromotionView.findViewById(R.id.promotion_content);
				PromotionProfit promotionProfit = goodInfo.profit_list.get(i);

				nameTV.setText(promotionProfit.title);
				contentTV.setText(promotionProfit.content);
				// The colors come from the t_fg and t_bg strings. If Color.parseColor rejects a
				// string, or the background is not a GradientDrawable, control jumps to the catch.
				// Anything not yet applied keeps the layout's default color, and the row is still
				// added.
				try {
					nameTV.setTextColor(Color.parseColor(promotionProfit.t_fg));
					GradientDrawable myGrad = (GradientDrawable) nameTV.getBackground();
					myGrad.setColor(Color.parseColor(promotionProfit.t_bg));
				} catch (Exception e) {
					e.printStackTrace();
				}
				productDetailPromotionLayout.addView(subPromotionView);
			}
		} else {
			productDetailPromotionLine.setVisibility(View.GONE);
			productDetailPromotionLayout.removeAllViews();
		}

		// The minimum label appears only for minimums above 1. For example, a minimum of 3 with
		// unit "kg" shows "3kg起售"; a minimum of 0 or 1 leaves it empty.
		if (goodInfo.goods_min_ordernum > 1) {
			productDetailMinNum.setText(goodInfo.goods_min_ordernum + goodInfo.goods_unit + "起售");
		} else {
			productDetailMinNum.setText("");
		}

		// 有售卖时间时展示
		if (!TextUtils.isEmpty(goodInfo.sell_time)) {
			productSellTime.setText(goodInfo.sell_time);
			productSellTime.setVisibility(View.VISIBLE);
		} else {
			productSellTime.setVisibility(View.GONE);
		}

		// 当商品不在可售时间内，无法加入购物车
		if (goodInfo.goods_state == 100) {
			productDetailReduce.setVisibility(View.GONE);
			productDetailNum.setVisibility(View.GONE);
			productDetailAdd.setVisibility(View.GONE);
			productDetailMinNum.setVisibility(View.GONE);
			productDetailNoStorage.setVisibility(View.VISIBLE);
			productDetailNoStorage.setText("不在可售时间");
		} else {
			// 库存:>0 有库存
			if (goodInfo.goods_storage > 0 && goodInfo.goods_storage >= goodInfo.goods_min_ordernum) {
				// 减
				productDetailReduce.setVisibility(View.VISIBLE);
				// 数量
				productDetailNum.setVisibility(View.VISIBLE);
				// 加
				productDetailAdd.setVisibility(View.VISIBLE);
				// 商品最低起订量
				productDetailMinNum.setVisibility(View.VISIBLE);
				// 补货中
				productDetailNoStorage.setVisibility(View.GONE);
			} else {
				// 减
				productDetailReduce.setVisibility(View.GONE);
				// 数量
				productDetailNum.setVisibility(View.GONE);
				// 加
				productDetailAdd.setVisibility(View.GONE);
				// 商品最低起订量
				productDetailMinNum.setVisibility(View.GONE);
				// 补货中
				productDetailNoStorage.setVisibility(View.VISIBLE);
				productDetailNoStorage.setText("补货中");
			}
		}

		// All five views share this activity as their click listener. onClickListener below tells
		// them apart by reference.
		productDetailReduce.setOnClickListener(this);
		productDetailAdd.setOnClickListener(this);
		productDetailBottomCart.setOnClickListener(this);
		productDetailTopCloseIcon.setOnClickListener(this);
		productDetailTopBackLayout.setOnClickListener(this);
	}

	@Override
	public void onPullRefresh() {
	}

	@Override
	public void onListViewLoadMore() {
	}

	@Override
	protected void requestData() {
	}

	@Override
	protected void onClickListener(View view) {
		if (view == productDetailReduce) { // 减少
			// The badge and the quantity are redrawn only when the cart manager returns true.
			if (myApp.cartsManager.reduceGoodsInfo(goodInfo)) {
				updateCartCount();
			}
		} else if (view == productDetailAdd) { // 添加
			if (myApp.cartsManager.addGoodsInfo(goodInfo)) {
				updateCartCount();
			}
		} else if (view == productDetailBottomCart) { // 购物车
			Intent intent = new Intent(getApplicationContext(), CartActivity.class);
			startActivity(intent);
		} else if (view == productDetailTopCloseIcon) {
			finish();
		} else if (view == productDetailTopBackLayout) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Running on every onStart also refreshes the badge after a return from CartActivity,
		// where the cart may have changed.
		updateCartCount();
	}

	private void updateCartCount() {
		int count = myApp.cartsManager.getTotalCount();
		// A zero total hides the count badge and shows the disabled cart icon. Any other total
		// shows the number on the enabled icon; for example, 3 shows "3".
		if (count == 0) {
			productDetailBottomCartCount.setVisibility(View.GONE);
			productDetailBottomCart.setImageResource(R.drawable.cart_disable);
		} else {
			productDetailBottomCartCount.setVisibility(View.VISIBLE);
			productDetailBottomCartCount.setText(Integer.toString(count));
			productDetailBottomCart.setImageResource(R.drawable.cart_enable);
		}

		// 更新商品数量
		if (goodInfo != null) {
			int goodsCount = myApp.cartsManager.getCountByGoodsId(goodInfo.goods_id);
			productDetailNum.setText(String.valueOf(goodsCount));
		}
	}

	@Override
	public void finish() {
		// Every exit passes through here: the close icon, the back layout and the back button.
		// Each one sends RESULT_OK with an empty bundle.
		if (mResultReceiver != null) {
			Bundle bundle = new Bundle();
			mResultReceiver.send(RESULT_OK, bundle);
		}

		super.finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
