/*
 * Adapter for goods search results: each row shows a good's name, image, prices, unit and monthly
 * sales, and lets the user add it to or remove it from the shopping cart. Counts shown on a row
 * and removals go through the activity's mShoppingCart, while the add button writes to
 * ShoppingCartManager's current cart, so the shown numbers match only when both refer to the same
 * cart. The add path enforces stock, a per-good maximum, a per-class limit on distinct goods and a
 * minimum order quantity; the remove path drops the whole quantity once it falls under that
 * minimum.
 */
package com.elnenia.xd.user.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.GoodsSearchActivity;
import com.elnenia.xd.user.logic.ShoppingCartManager;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.util.ImageURLUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品搜索列表
 */
public class SearchGoodsAdapter extends BaseAdapter {
    /**
     * Backing list read directly by getCount and getItem; callers fill or replace it themselves.
     */
    public List<GoodInfo> mGoodInfos = new ArrayList<GoodInfo>();

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final ImageLoader mImageLoader;
    /**
     * When false, the add button is hidden on every row.
     */
    private final boolean mInStore;
    private final GoodsSearchActivity mGoodsSearchActivity;

    private DisplayImageOptions mImageLoaderOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.goods_default)
            .showImageForEmptyUri(R.drawable.goods_default)
            .showImageOnFail(R.drawable.goods_default).cacheInMemory(true).cacheOnDisk(true)
            .displayer(new SimpleBitmapDisplayer()).imageScaleType(ImageScaleType.EXACTLY).build();

    public SearchGoodsAdapter(Context context, boolean instore, GoodsSearchActivity activity) {
        mContext = context;
        mInStore = instore;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getInstance();
        mGoodsSearchActivity = activity;
    }

    public class SearchGoodsViewHolder {
        private final ImageView image, addCart, loseCart;
        private final TextView tvName, tvSaleNum, tvPrice, tvOldPrice, tvPriceUnit, noStore;
        public TextView buyNum;
        public View loseLayout;

        public SearchGoodsViewHolder(View view) {
            tvName = (TextView) view.findViewById(R.id.name);
            image = (ImageView) view.findViewById(R.id.image);
            tvSaleNum = (TextView) view.findViewById(R.id.sale_num);
            tvPrice = (TextView) view.findViewById(R.id.price);
            tvOldPrice = (TextView) view.findViewById(R.id.old_price);
            tvPriceUnit = (TextView) view.findViewById(R.id.price_suffix);
            addCart = (ImageView) view.findViewById(R.id.add_cart);
            // The strike-through marks the market price as the old price shown beside the current
            // one.
            tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            loseLayout = view.findViewById(R.id.lose_layout);
            loseCart = (ImageView) view.findViewById(R.id.lose_cart);
            buyNum = (TextView) view.findViewById(R.id.buy_num);
            noStore = (TextView) view.findViewById(R.id.no_store);
        }

        public void bindView(final GoodInfo gi) {
            tvName.setText(gi.goods_name);
            mImageLoader.displayImage(ImageURLUtils.imageUrlFilter(mContext, gi.goods_image), image,
                    mImageLoaderOptions);
            tvSaleNum.setText(gi.month_salenum);
            tvPrice.setText(gi.goods_price);
            tvOldPrice.setText(gi.goods_marketprice);
            tvPriceUnit.setText("/" + gi.goods_unit);
            addCart.setVisibility(mInStore ? View.VISIBLE : View.GONE);

            // 库存是否已没有
            if (gi.goods_storage > 0 && gi.goods_min_ordernum <= gi.goods_storage) {
                addCart.setVisibility(mInStore ? View.VISIBLE : View.GONE);
                noStore.setVisibility(View.INVISIBLE);
                // The row's current quantity decides whether the minus control and the count are
                // shown.
                int count = mGoodsSearchActivity.mShoppingCart.getGoodsNum(gi);
                if (count == 0) {
                    loseLayout.setVisibility(View.INVISIBLE);
                } else {
                    loseLayout.setVisibility(View.VISIBLE);
                    buyNum.setText(String.valueOf(count));
                }
            } else {
                noStore.setVisibility(View.VISIBLE);
                loseLayout.setVisibility(View.INVISIBLE);
                addCart.setVisibility(View.INVISIBLE);
            }

            // Listeners are set again on each bind, so a recycled row always acts on the good it
            // now shows.
            addCart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int curNum = mGoodsSearchActivity.mShoppingCart.getGoodsNum(gi);
                    // Adding stops once the cart holds as many as the storage; a
                    // goods_max_ordernum of 0 means there is no per-good limit.
                    if (curNum >= gi.goods_storage) {
                        showToast("商品没有更多库存了");
                    } else if (gi.goods_max_ordernum == 0
                            || curNum < gi.goods_max_ordernum) {
                        // 当选商品的分类数是否已经达到上限
                        int classLimit = ShoppingCartManager.getInstance().mCurShoppingCart
                                .getGoodsNumLimitForGoodsClass(gi.stc_id);
                        boolean isCanAdd = true;
                        // The class limit caps distinct goods in a class, so it is checked only
                        // when this good is not in the cart yet; adding more of a good already
                        // chosen is never blocked by it.
                        if (classLimit > 0
                                && !ShoppingCartManager.getInstance().mCurShoppingCart.contains(gi)) {
                            int curClassGoodsCount = ShoppingCartManager.getInstance().mCurShoppingCart
                                    .getGoodsNumForGoodsClass(gi.stc_id);
                            if (curClassGoodsCount >= classLimit) {
                                showToast("该分类下最多可以选择" + classLimit + "种商品");
                                isCanAdd = false;
                            }
                        }
                        if (isCanAdd) {
                            int num = 0;
                            // The first add puts in the whole minimum order at once: with a
                            // minimum of 3, addGoods runs three times and the count returned by
                            // the last call is shown.
                            if (curNum == 0 && gi.goods_min_ordernum != 0) {
                                for (int i = 0; i < gi.goods_min_ordernum; i++) {
                                    num = ShoppingCartManager.getInstance().mCurShoppingCart
                                            .addGoods(gi);
                                }
                            } else {
                                num = ShoppingCartManager.getInstance().mCurShoppingCart.addGoods(gi);
                            }
                            loseLayout.setVisibility(View.VISIBLE);
                            buyNum.setText(String.valueOf(num));
                        }
                    } else {
                        showToast("该商品最多购买" + gi.goods_max_ordernum + "件");
                    }
                }
            });

            loseCart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // removeGoods returns the count left. If that drops below a non-zero minimum,
                    // the loop removes the rest, so with a minimum of 3 and 3 in the cart one tap
                    // goes from 3 to 2 and then to 0.
                    int num = mGoodsSearchActivity.mShoppingCart.removeGoods(gi);
                    if (gi.goods_min_ordernum != 0 && num < gi.goods_min_ordernum) {
                        while (num > 0) {
                            num = mGoodsSearchActivity.mShoppingCart.removeGoods(gi);
                        }
                    }
                    // At zero the minus control and the count are hidden.
                    if (num < 1) {
                        loseLayout.setVisibility(View.INVISIBLE);
                    } else {
                        buyNum.setText(String.valueOf(num));
                    }
                }
            });

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row gets its holder stored as the tag, and recycled rows reuse it.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_goods_result_item, null);
            SearchGoodsViewHolder viewHolder = new SearchGoodsViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        SearchGoodsViewHolder viewHolder = (SearchGoodsViewHolder) convertView.getTag();
        final GoodInfo item = getItem(position);
        // Binding runs on every call and resets the text, visibility and listeners that a recycled
        // row carried.
        viewHolder.bindView(item);
        return convertView;
    }

    @Override
    public int getCount() {
        return mGoodInfos.size();
    }

    @Override
    public GoodInfo getItem(int position) {
        return mGoodInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }
}
