/*
 * Holds the views of one six-product home row, so the adapter can rebind a recycled row without
 * repeated lookups.
 */
package com.elnenia.xd.user.view.home;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;

public class HomeTemplate3 {

    public ProductView[] productViews;
    public RelativeLayout top_layout;
    public TextView template3_title;

    public HomeTemplate3(View _view) {
        // The six cells are indexed 0 to 5 in layout order; the adapter's six-step loops rely on
        // this fixed size.
        productViews = new ProductView[6];
        productViews[0] = new ProductView(_view.findViewById(R.id.template3_product_1));
        productViews[1] = new ProductView(_view.findViewById(R.id.template3_product_2));
        productViews[2] = new ProductView(_view.findViewById(R.id.template3_product_3));
        productViews[3] = new ProductView(_view.findViewById(R.id.template3_product_4));
        productViews[4] = new ProductView(_view.findViewById(R.id.template3_product_5));
        productViews[5] = new ProductView(_view.findViewById(R.id.template3_product_6));
        top_layout = (RelativeLayout)_view.findViewById(R.id.template3_top_layout);
        template3_title = (TextView)_view.findViewById(R.id.template3_title);
    }
}
