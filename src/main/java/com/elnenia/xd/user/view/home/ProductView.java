/*
 * Caches the child views of one product cell, so HomeAdapter can fill image, name, prices, cart
 * badge and up to five promotion tags without searching the tree each time. The constructor looks
 * everything up under the given cell root and styles the old price once.
 */
package com.elnenia.xd.user.view.home;

import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;

public class ProductView {

    public View view;

    public ImageView img;

    public ImageView tejiaImg;

    public FrameLayout imgLayout;

    public LinearLayout promotionLayout;

    public TextView[] promotionTextViews;

    public TextView num;

    public TextView name;

    public TextView price;

    public TextView oldPrice;

    public ImageView addCart;

    public ProductView(View _view) {
        view = _view;
        img = (ImageView)_view.findViewById(R.id.product_img);
        tejiaImg = (ImageView)_view.findViewById(R.id.product_tejia_img);
        imgLayout = (FrameLayout)_view.findViewById(R.id.product_img_layout);
        promotionLayout = (LinearLayout)_view.findViewById(R.id.promotion_layout);
        // Exactly five tag slots; HomeAdapter's promotion loop writes indices 0 to 4.
        promotionTextViews = new TextView[5];
        promotionTextViews[0] = (TextView)_view.findViewById(R.id.promotion_textview1);
        promotionTextViews[1] = (TextView)_view.findViewById(R.id.promotion_textview2);
        promotionTextViews[2] = (TextView)_view.findViewById(R.id.promotion_textview3);
        promotionTextViews[3] = (TextView)_view.findViewById(R.id.promotion_textview4);
        promotionTextViews[4] = (TextView)_view.findViewById(R.id.promotion_textview5);
        num = (TextView)_view.findViewById(R.id.product_cart_num);
        name = (TextView)_view.findViewById(R.id.product_name);
        price = (TextView)_view.findViewById(R.id.product_price);
        oldPrice = (TextView)_view.findViewById(R.id.product_old_price);
        addCart = (ImageView)_view.findViewById(R.id.product_add_cart);
        // Strike-through is set once here and survives later setText calls on a recycled cell;
        // setFlags replaces the other paint flags, so anti-aliasing is switched back on
        // afterwards.
        oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        oldPrice.getPaint().setAntiAlias(true);
    }
}
