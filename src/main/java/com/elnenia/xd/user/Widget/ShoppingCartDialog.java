/*
 * Presents a shopping cart as a full-width dialog anchored to the bottom: a list of cart lines
 * with plus and minus buttons, a footer for the box fee, the goods count, the total and a submit
 * button. The cart object supplies every figure, and update recomputes the summary views from it,
 * refreshes the list and closes the dialog when the cart holds no goods. update runs each time the
 * dialog is shown and after every clear, add or remove, so the summary follows each change. Plus
 * and minus edits go through the cart objects and then notify an optional count listener, while
 * clear and submit notify their own optional listeners.
 */
package com.elnenia.xd.user.Widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.logic.ShoppingCartManager;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.model.ShoppingCart;
import com.elnenia.xd.user.model.ShoppingCartItem;
import com.elnenia.xd.user.util.Utils;

public class ShoppingCartDialog extends Dialog implements DialogInterface.OnShowListener {

    /**
     * Source of every value shown, read directly by update and the adapter, so a cart set through
     * setShoppingCart appears at the next update or list refresh.
     */
    private ShoppingCart mShoppingCart;
    private ListView mGoodsList;//商品购物车
    private TextView mTotal, mGoodsNumTip, mDoSubmit, mBoxFee;//商品总价、合计件数、结算、餐盒费
    private ShoppingCartAdapter mShoppingCartAdapter;
    private LinearLayout mBoxLayout;//餐盒费
    private Context mContext;

    public ShoppingCartDialog(final Context context, final ShoppingCart shoppingCart) {
        super(context, R.style.dialog);
        setShoppingCart(shoppingCart);
        mContext = context;
        init(context);
    }


    public void setShoppingCart(ShoppingCart shoppingCart) {
        mShoppingCart = shoppingCart;
    }

    /**
     * Only the window is configured and the adapter created here, while the views are built later
     * in onCreate, so update must cope with null views until then.
     */
    private void init(final Context context) {
        Window win = getWindow();
        win.getAttributes().windowAnimations = R.style.DialogAnimation;
        /*设置 window 与 父 view 的关系*/
        win.setGravity(Gravity.BOTTOM);
        /*去除dialog 内容 与 window 四边 的缝隙*/
        win.getDecorView().setPadding(0, 0, 0, 0);
        // The changed attributes are written back with setAttributes so that the full-width,
        // content-height size applies.
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);

        // Created in the constructor, not in onCreate, so the adapter already exists when update
        // calls notifyDataSetChanged.
        mShoppingCartAdapter = new ShoppingCartAdapter();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_cart_layout);

        mGoodsList = (ListView) findViewById(R.id.goods_list);
        //listview footer view
        mBoxLayout = new LinearLayout(getContext());
        // The footer is wrapped in a LinearLayout so that update hides and pads the wrapper rather
        // than the inflated view.
        View footerView = View.inflate(getContext(), R.layout.shopping_cart_item_footer, null);
        mBoxLayout.addView(footerView);
        mGoodsList.addFooterView(mBoxLayout, null, true);
        mGoodsList.setFooterDividersEnabled(false);
        mBoxFee = (TextView) mBoxLayout.findViewById(R.id.box_fee);

        mGoodsList.setAdapter(mShoppingCartAdapter);

        mGoodsNumTip = (TextView) findViewById(R.id.count);
        mTotal = (TextView) findViewById(R.id.total);
        mDoSubmit = (TextView) findViewById(R.id.submit);

        // The dialog listens to its own show event, so the summary is recomputed every time it
        // appears, including when the cart changed while it was hidden.
        setOnShowListener(this);

        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // update then dismisses the dialog if the cart reports zero goods, and the clear
                // listener is called after that.
                mShoppingCart.clear();
                update();
                mShoppingCartAdapter.notifyDataSetChanged();
                if (mClearListener != null) {
                    mClearListener.onCartClear();
                }
            }
        });

        mDoSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mSubmitListener != null) {
                    mSubmitListener.onCartSubmit();
                }
            }
        });

        // Clicks on the parent_layout view close the dialog.
        findViewById(R.id.parent_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        update();
    }

    /**
     * 更新界面
     */
    public void update() {
        //合计
        float total = mShoppingCart.getTotal();

        String totalDecimal = Utils.formatDecimal(total);
        // Submit is enabled only when the total reaches the shop's order_min_price. Example: with
        // a minimum of 20 and a total of 15.5, the button is disabled and reads 差, the formatted
        // 4.5 and 元起送; a total of exactly 20 enables it.
        if (total >= mShoppingCart.getShop().order_min_price) {
            // Views stay null until onCreate has run, so each one is checked before use.
            if (mDoSubmit != null) {
                mDoSubmit.setEnabled(true);
                mDoSubmit.setText("选好了");
            }
        } else {
            String more = Utils.formatDecimal(mShoppingCart.getShop().order_min_price - total);

            if (mDoSubmit != null) {
                mDoSubmit.setEnabled(false);
                mDoSubmit.setText("差" + more + "元起送");
            }
        }

        if (mTotal != null) {
            mTotal.setText(totalDecimal);
        }
        if (mGoodsNumTip != null) {
            mGoodsNumTip.setText(String.valueOf(mShoppingCart.getGoodsCount()));
        }

        if (mBoxLayout != null) {
            //餐盒费
            float boxesAmount = mShoppingCart.getBoxesAmount();
            // The box fee footer shows only for a positive amount; zero hides it.
            if (boxesAmount > 0) {
                String boxesDecimal = Utils.formatDecimal(boxesAmount);
                mBoxFee.setText(boxesDecimal);

                if (mBoxLayout.getVisibility() != View.VISIBLE) {
                    mBoxLayout.setVisibility(View.VISIBLE);
                    mBoxLayout.setPadding(0, 0, 0, 0);
                }
            } else {
                if (mBoxLayout.getVisibility() != View.GONE) {
                    mBoxLayout.setVisibility(View.GONE);
                    // Hiding also sets a negative top padding of the footer's current height plus
                    // 2 pixels, and showing resets it to zero; the visibility checks make each
                    // change happen only on a switch, not on every update.
                    mBoxLayout.setPadding(0, -mBoxLayout.getHeight() - 2, 0, 0);
                }
            }
        }

        // Redraws the rows so that each line's count and price match the cart.
        mShoppingCartAdapter.notifyDataSetChanged();

        if (mDoSubmit != null) {
            // Submit is invisible when store_state equals STATE_RESTING, visible only with goods
            // in the cart when it equals "15", and visible in every other state; INVISIBLE keeps
            // the button's space in the layout.
            if (ShopInfo.STATE_RESTING.equals(mShoppingCart.getShop().store_state)) {
                mDoSubmit.setVisibility(View.INVISIBLE);
            } else if ("15".equals(mShoppingCart.getShop().store_state)) {
                if (mShoppingCart.getGoodsCount() > 0) {
                    mDoSubmit.setVisibility(View.VISIBLE);
                } else {
                    mDoSubmit.setVisibility(View.INVISIBLE);
                }
            } else {
                mDoSubmit.setVisibility(View.VISIBLE);
            }
        }

        // Because update also runs on show, a dialog opened on an empty cart dismisses itself at
        // once.
        if (mShoppingCart.getGoodsCount() == 0) {
            dismiss();
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // publics
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void setOnCartSubmitListener(final OnCartSubmitListener listener) {
        mSubmitListener = listener;
    }

    public void setOnCartClearListener(final onCartClearListener listener) {
        mClearListener = listener;
    }

    public void setOnGoodsCountChangeListener(OnGoodsCountChangeListener listener) {
        mGoodsCountChangeListener = listener;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // fields & interfaces
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public interface OnCartSubmitListener {
        void onCartSubmit();
    }

    public interface onCartClearListener {
        void onCartClear();
    }

    public interface OnGoodsCountChangeListener {
        /**
         * add carries the units just added for the plus button and the remaining count for the
         * minus button.
         */
        void onGoodsCountUpdate(GoodInfo goodInfo, int add);
    }

    private OnCartSubmitListener mSubmitListener;
    private onCartClearListener mClearListener;
    private OnGoodsCountChangeListener mGoodsCountChangeListener;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // inner classes
    ////////////////////////////////////////////////////////////////////////////////////////////////
    class ShoppingCartAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts only the cart's items list; the footer is held by the ListView and is not
            // part of this count.
            return mShoppingCart.items.size();
        }

        @Override
        public Object getItem(final int position) {
            return mShoppingCart.getShoppingCartItem(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewBinder vb = null;
            // A new row inflates the item layout and stores one ViewBinder as the tag on the row
            // and on both buttons, so each click handler reaches the row's binder from the clicked
            // view; recycled rows reuse that binder.
            if (convertView != null) {
                vb = (ViewBinder) convertView.getTag();
            } else {
                convertView = View.inflate(getContext(), R.layout.shopping_cart_item, null);
                vb = new ViewBinder();
                vb.name = (TextView) convertView.findViewById(R.id.name);
                vb.num = (TextView) convertView.findViewById(R.id.num);
                vb.price = (TextView) convertView.findViewById(R.id.price);

                convertView.setTag(vb);
                convertView.findViewById(R.id.add).setTag(vb);
                convertView.findViewById(R.id.lose).setTag(vb);


                convertView.findViewById(R.id.lose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ViewBinder vb = (ViewBinder) v.getTag();

                        GoodInfo goodInfo = vb.item.goodInfo;
                        // Removes one unit through this dialog's cart and keeps the count it
                        // returns.
                        int curNum = mShoppingCart.removeGoods(goodInfo);
                        // 如果减到了最少起订量一下
                        if (goodInfo.goods_min_ordernum > 1 && curNum < goodInfo.goods_min_ordernum) {
                            // 则直接从购物车中删除它
                            while (curNum > 0) {
                                // For goods whose minimum order is above 1, dropping below that
                                // minimum empties the line by removing through the manager's
                                // current cart until the returned count reaches zero. Example:
                                // minimum 3 with three in the cart; one removal returns 2, which
                                // is below 3, so removal repeats until 0.
                                curNum = ShoppingCartManager.getInstance().mCurShoppingCart.removeGoods(goodInfo);
                            }
                        }
                        // The row's count and price are rewritten only while units remain; a line
                        // that reaches zero is left to the list refresh in update.
                        if (curNum > 0) {
                            vb.num.setText(String.valueOf(curNum));
                            try {
                                // The line price is the unit price times the count, so 2.5 times 3
                                // gives a formatted 7.5; a NumberFormatException leaves the old
                                // price text in place.
                                vb.price.setText(getContext().getString(R.string.money_with_symbol, Utils.formatDecimal(Float.valueOf(vb.item.goodInfo.goods_price) * curNum)));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        update();

                        if (mGoodsCountChangeListener != null) {
                            // The listener gets the remaining count, which is 0 when the line was
                            // removed.
                            mGoodsCountChangeListener.onGoodsCountUpdate(vb.item.goodInfo, curNum);
                        }

                    }
                });

                convertView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ViewBinder vb = (ViewBinder) v.getTag();

                        GoodInfo goodInfo = vb.item.goodInfo;

                        // Every check reads counts from the manager's current cart, and each
                        // failed check shows a toast and adds nothing.
                        int curNum = ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsNum(goodInfo);
                        if (curNum >= goodInfo.goods_storage) {
                            showToast("商品没有更多库存了");
                            return;
                        }
                        // A goods_max_ordernum of 0 skips the per-item maximum check.
                        if (0 != goodInfo.goods_max_ordernum && curNum >= goodInfo.goods_max_ordernum) {
                            showToast("该商品最多购买" + goodInfo.goods_max_ordernum + "件");
                            return;
                        }

                        //检测数量是否超过类型限制
                        int goodsNumLimitForGoodsClass = ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsNumLimitForGoodsClass(goodInfo.stc_id);
                        // A class limit of 0 or less skips this check; otherwise the count already
                        // chosen in the goods' stc_id class must stay under the limit.
                        if (goodsNumLimitForGoodsClass > 0) {
                            int goodsNumForGoodsClass = ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsNumForGoodsClass(goodInfo.stc_id);
                            if (goodsNumForGoodsClass >= goodsNumLimitForGoodsClass) {
                                showToast("该分类下最多可以选择" + goodsNumLimitForGoodsClass + "件商品");
                                return;
                            }
                        }

                        int tempNum = 0;
                        int startNum = 1;
                        // The first addition of goods with a nonzero goods_min_ordernum adds that
                        // minimum at once, and later additions add one. Example: with a minimum of
                        // 3 and none in the cart, addGoods runs three times, tempNum holds the
                        // last returned count and startNum is 3.
                        if (curNum == 0 && 0 != goodInfo.goods_min_ordernum) {
                            startNum = goodInfo.goods_min_ordernum;
                            for (int i = 0; i < goodInfo.goods_min_ordernum; i++) {
                                tempNum = ShoppingCartManager.getInstance().mCurShoppingCart.addGoods(goodInfo);
                            }
                        } else {
                            tempNum = ShoppingCartManager.getInstance().mCurShoppingCart.addGoods(goodInfo);
                        }

                        vb.num.setText(String.valueOf(tempNum));
                        try {
                            vb.price.setText(getContext().getString(R.string.money_with_symbol, Utils.formatDecimal(Float.valueOf(vb.item.goodInfo.goods_price) * tempNum)));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        update();

                        if (mGoodsCountChangeListener != null) {
                            // Unlike the minus button, this passes startNum, the number of units
                            // added, rather than the new total.
                            mGoodsCountChangeListener.onGoodsCountUpdate(vb.item.goodInfo, startNum);
                        }
                    }
                });
            }

            // The item is reassigned on every bind, so the buttons of a recycled row act on the
            // line now at this position.
            vb.item = mShoppingCart.getShoppingCartItem(position);
            vb.name.setText(vb.item.goodInfo.goods_name);
            try {
                vb.price.setText(getContext().getString(R.string.money_with_symbol, Utils.formatDecimal(Float.valueOf(vb.item.goodInfo.goods_price) * vb.item.num)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            vb.num.setText(String.valueOf(vb.item.num));

            return convertView;
        }

        /**
         * Null or empty messages are skipped, and the toast uses the context given to the
         * constructor.
         */
        private void showToast(String msg) {
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        }

        // inner class
        class ViewBinder {
            public ShoppingCartItem item;
            public TextView name;
            public TextView num;
            public TextView price;
        }
    }
}
