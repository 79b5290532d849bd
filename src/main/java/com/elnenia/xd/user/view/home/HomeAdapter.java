/*
 * Binds a list of goods categories to rows that each show a title bar and up to six product cells.
 * getView recycles row holders and fills each cell with image, prices, cart count and promotion
 * tags. It also wires taps to the category page, product detail and add-to-cart. A successful add
 * plays a fly-to-cart animation and runs iTask, which rebinds the list so badge counts refresh and
 * broadcasts a cart-change intent.
 */
package com.elnenia.xd.user.view.home;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.cart.CartsManager;
import com.elnenia.xd.user.activity.product.ProductDetailActivity;
import com.elnenia.xd.user.model.GoodClass;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.PromotionProfit;
import com.elnenia.xd.user.view.product.AddCartAnim;
import com.zhimadj.utils.ITask;
import com.zhimadj.utils.ImageCache;
import com.zhimadj.utils.Jackson;
import com.zhimadj.utils.LogUtils;
import com.zhimadj.utils.MyOnClickListener;
import com.zhimadj.utils.SysUtils;
import com.zhimadj.utils.ToastBox;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends BaseAdapter {

	private MainActivity mainActivity;
    private CartsManager cartsManager;
    /**
     * Replaced wholesale by setData and read directly by getCount and getView, so it must never be
     * null.
     */
    public List<GoodClass> goods_list;
    /**
     * Pixel height of each product image frame, fixed once at construction.
     */
    private int imageHeight = 0;

    public HomeAdapter(MainActivity _mainActivity) {
        mainActivity = _mainActivity;
        cartsManager = _mainActivity.myApp.cartsManager;
        goods_list = new ArrayList<GoodClass>();
        // Splits the screen width, less 40dp, into three columns: if the device is 1080px wide and
        // 40dp converts to 120px, each frame is (1080 - 120) / 3 = 320px high.
        imageHeight = (SysUtils.getDeviceWidth(mainActivity) - SysUtils.dipToPx(mainActivity, 40)) / 3;
        LogUtils.d("imageHeight=" + imageHeight);
    }

    /**
     * Only swaps the reference; the list view redraws after notifyDataSetChanged is called.
     */
    public void setData(List<GoodClass> _goods_list) {
        goods_list = _goods_list;
    }

    @Override
    public int getCount() {
        return goods_list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HomeTemplate3 homeTemplate3;
        // Heights are set only when a row is first inflated; a recycled row already carries them,
        // and its holder comes back from the tag.
        if (convertView == null){
            convertView = View.inflate(mainActivity, R.layout.home_product_template3, null);
            homeTemplate3 = new HomeTemplate3(convertView);
            //设置高度
            for (int i = 0; i < 6; i++) {
                ViewGroup.LayoutParams lp = homeTemplate3.productViews[i].imgLayout.getLayoutParams();
                lp.height = imageHeight;
                homeTemplate3.productViews[i].imgLayout.setLayoutParams(lp);
            }
            convertView.setTag(homeTemplate3);
        } else {
            homeTemplate3 = (HomeTemplate3)convertView.getTag();
        }
        // Everything below is rebound on each call, visibility included in both branches, because
        // a recycled row still shows the previous category's state.
        final GoodClass goodClass = goods_list.get(position);
        homeTemplate3.template3_title.setText(goodClass.stc_name);
        homeTemplate3.top_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.sort_fragment_stc_id = goodClass.stc_id;
                mainActivity.setCurrentFragment(1);
            }
        });

        for (int i = 0; i < 6; i++) {
            final ProductView productView = homeTemplate3.productViews[i];
            // Cells past the end of the goods list become INVISIBLE rather than GONE, so a
            // category with four goods keeps six-slot spacing; goods beyond the sixth are not
            // shown.
            if (i < goodClass.goods_list.size())
            {
                final GoodInfo goodInfo = goodClass.goods_list.get(i);
                productView.view.setVisibility(View.VISIBLE);
                ImageCache.loadImage(goodInfo.goods_image, productView.img, R.drawable.product_small_default);
                productView.name.setText(goodInfo.goods_name);
                productView.price.setText("¥" + goodInfo.goods_price);
                // Equal price strings mean no discount; the comparison is textual, so "10" and
                // "10.0" count as different.
                if (goodInfo.goods_price.equals(goodInfo.goods_marketprice)) {
                    productView.oldPrice.setVisibility(View.GONE);
                    productView.tejiaImg.setVisibility(View.GONE);
                } else {
                    //金额超过100不做显示
                    if (!TextUtils.isEmpty(goodInfo.goods_marketprice)) {
                        // If parsing fails, tmpMarketPrice stays 0.0, which is below 100, so the
                        // raw string is still shown struck through.
                        double tmpMarketPrice = 0.0;
                        try {
                            tmpMarketPrice = Double.parseDouble(goodInfo.goods_marketprice);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (tmpMarketPrice < 100) {
                            productView.oldPrice.setVisibility(View.VISIBLE);
                            productView.oldPrice.setText("¥" + goodInfo.goods_marketprice);
                        } else {
                            productView.oldPrice.setVisibility(View.GONE);
                        }
                    } else {
                        productView.oldPrice.setVisibility(View.GONE);
                    }
                    // The special-price badge shows whenever the prices differ, even when the old
                    // price is hidden.
                    productView.tejiaImg.setVisibility(View.VISIBLE);
                }
                productView.img.setOnClickListener(new MyOnClickListener() {
                    @Override
                    protected void myOnClick(View v) {
                        Intent intent = new Intent(mainActivity, ProductDetailActivity.class);
                        intent.putExtra("JSON_DATA", Jackson.toJson(goodInfo));
                        mainActivity.startActivity(intent);
                    }
                });
                // Reads the shared cart's quantity for this goods id, so the badge changes once
                // iTask rebinds the list.
                int count = cartsManager.getCountByGoodsId(goodInfo.goods_id);
                if (count > 0) {
                    productView.num.setVisibility(View.VISIBLE);
                    productView.num.setText(Integer.toString(count));
                } else {
                    productView.num.setVisibility(View.GONE);
                }
                // At most five tags show: with three promotions, slots 0-2 are filled and 3-4
                // become GONE; with none, all five become INVISIBLE and keep their space.
                int profit_list_size = goodInfo.profit_list.size();
                if (profit_list_size > 0) {
                    for (int j = 0; j < 5; j++) {
                        if (profit_list_size > j) {
                            PromotionProfit promotionProfit = goodInfo.profit_list.get(j);
                            productView.promotionTextViews[j].setVisibility(View.VISIBLE);
                            productView.promotionTextViews[j].setText(promotionProfit.title);
                            // A malformed colour string is caught and logged, leaving the tag with
                            // the colours it had; the cast assumes the tag background is a
                            // GradientDrawable.
                            try {
                                productView.promotionTextViews[j].setTextColor(Color.parseColor(promotionProfit.t_fg));
                                GradientDrawable myGrad = (GradientDrawable) productView.promotionTextViews[j].getBackground();
                                myGrad.setColor(Color.parseColor(promotionProfit.t_bg));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            productView.promotionTextViews[j].setVisibility(View.GONE);
                        }
                    }
                } else {
                    for (int j = 0; j < 5; j++) {
                        productView.promotionTextViews[j].setVisibility(View.INVISIBLE);
                    }
                }
                productView.addCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing happens when addGoodsInfo returns false; only a successful add
                        // animates and refreshes.
                        if (cartsManager.addGoodsInfo(goodInfo))
                        {
                            if (mainActivity.getCartImageView() != null) {
                                // The animation runs only on API level 11 and above; older devices
                                // still get the refresh below.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    final ImageView animView = new ImageView(mainActivity.getApplicationContext());
                                    animView.setImageResource(R.drawable.shoppage_icon_shopcart_dot);
                                    int[] startLocation = new int[2]; //一个整型数组，用来存储按钮的在屏幕的X、Y坐标
                                    // Start and end are window coordinates of the tapped button
                                    // and the activity's cart icon, handed to AddCartAnim.
                                    v.getLocationInWindow(startLocation);//获取下面动画的x,y轴坐标

                                    int[] endLocation = new int[2];
                                    mainActivity.getCartImageView().getLocationInWindow(endLocation);//获取购物车布局x,y轴坐标
                                    AddCartAnim addCartAnim = new AddCartAnim(mainActivity);
                                    addCartAnim.setAnim(animView, startLocation, endLocation);
                                }
                            } else {
                                // With no cart icon, a bottom toast reports it and the refresh
                                // still runs.
                                ToastBox.showBottom(mainActivity, "cartImageView = null");
                            }
                            iTask.execute();
                        }
                    }
                });
            }
            else
            {
                productView.view.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * execute rebinds every visible row and broadcasts the cart-change action; the string overload
     * does nothing.
     */
    public ITask iTask = new ITask()
    {
        @Override
        public void execute()
        {
            if (mainActivity != null)
            {
                notifyDataSetChanged();
                mainActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
            }
        }

        @Override
        public void execute(String result)
        {

        }
    };
}
