/*
 * Adapter for the store list: each row shows a store's name, half-star rating, monthly sales,
 * delivery fee, minimum order price, open state, label image, discount rows and delivery-type
 * icon. getView reuses a holder kept under the shoplist_view tag and stores the ShopInfo under
 * shoplist_data. It then fills the row through fillView and schedules a delayed preload of images
 * for the stores after it. The preload handler reads mShopList, the same list object that backs
 * the ArrayAdapter.
 */
package com.elnenia.xd.user.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.util.ImageURLUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 店铺列表显示页面
 */
public class ShopListAdapter extends ArrayAdapter<ShopInfo> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private WeakReference<Activity> mActivity;

    private ImageLoader mImageLoader = null;
    private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.shop_default)
            .showImageForEmptyUri(R.drawable.shop_default).cacheInMemory(true).cacheOnDisk(true)
            .displayer(new SimpleBitmapDisplayer()).imageScaleType(ImageScaleType.EXACTLY).build();

    private ArrayList<ShopInfo> mShopList;

    public ShopListAdapter(Context context, ArrayList<ShopInfo> objects) {
        super(context, 0, 0, objects);
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Image URLs and the discount rows use the application context.
        mContext = context.getApplicationContext();
        // The cast throws ClassCastException unless the given context is an Activity.
        mActivity = new WeakReference<Activity>((Activity)context);
        mImageLoader = ImageLoader.getInstance();
        // The same list object handed to the superclass; the preload handler reads it.
        mShopList = objects;
    }

    // 预加载当前位置之后最多8个店铺的图片
    private Handler mPreLoadImagehandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // msg.obj carries the position shown last. Loading starts at the next one and covers
            // at most 8 stores; with position 3 and 6 stores, only indexes 4 and 5 load.
            int start = (Integer)msg.obj;
            start += 1;
            int end = mShopList.size();

            for (int i = 0; i < 8 && start < end; i++, start++) {
                ShopInfo object = mShopList.get(start);
                if (object != null) {
                    // With a null listener the image is only fetched into the memory and disk
                    // caches that mOptions enables, and is not shown anywhere.
                    ImageLoader.getInstance().loadImage(object.store_label, mOptions, null);
                }
            }
        }
    };

    static final class ViewHolder {
        public ViewGroup mShopViewGroup;
        public ImageView mShopPicImageView;
        public TextView mShopTitleTextView;
        public TextView mOrderDeliveryTimeTextView;
        public RatingBar mShopRatingBar;
        public TextView mShopDeliveryMiniPriceTextView;// 配送起送价
        public TextView mShopDeliveryFeeTextView;// 配送费
        public View mShopenOrderDeliveryInfo;
        public View mShopenOpenDeliveryInfo;
        public View mShopenXiuxiDeliveryInfo;
        public TextView mShopSalesTextView;
        public ImageView mDeliveryType;
        public ViewGroup mYouhuiDetailLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View returnView = convertView;
        if (convertView == null) {
            // Inflating with the parent and false applies the parent's layout params without
            // attaching the row yet.
            returnView = mLayoutInflater.inflate(R.layout.shop_list_item, parent, false);
            holder = new ViewHolder();
            holder.mShopenOpenDeliveryInfo = returnView.findViewById(R.id.normal_deliver_info);
            holder.mShopenOrderDeliveryInfo = returnView.findViewById(R.id.order_deliver_info);
            holder.mShopenXiuxiDeliveryInfo = returnView.findViewById(R.id.xiuxi_deliver_info);
            holder.mOrderDeliveryTimeTextView = (TextView)returnView
                    .findViewById(R.id.start_deliver_time);
            holder.mShopPicImageView = (ImageView)returnView.findViewById(R.id.shop_pic);
            holder.mShopTitleTextView = (TextView)returnView.findViewById(R.id.shop_title);
            holder.mShopRatingBar = (RatingBar)returnView.findViewById(R.id.shop_rating);
            holder.mShopDeliveryMiniPriceTextView = (TextView)returnView
                    .findViewById(R.id.shop_delivery_miniprice);// 配送起送价
            holder.mShopDeliveryFeeTextView = (TextView)returnView
                    .findViewById(R.id.shop_delivery_fee);// 配送费
            holder.mShopSalesTextView = (TextView)returnView.findViewById(R.id.shop_sales);
            holder.mDeliveryType = (ImageView)returnView.findViewById(R.id.delivery_type);
            holder.mYouhuiDetailLayout = (ViewGroup)returnView.findViewById(R.id.youhui_detail);
            // Keyed tags let one view carry both the holder and its ShopInfo.
            returnView.setTag(R.id.shoplist_view, holder);
        } else {
            holder = (ViewHolder)convertView.getTag(R.id.shoplist_view);
        }

        returnView.setTag(R.id.shoplist_data, getItem(position));
        fillView(getItem(position), holder);

        // The pending message is removed before a new one is sent, so only the last position shown
        // within 2000 ms triggers a preload and fast scrolling does not start one per row.
        mPreLoadImagehandler.removeMessages(0);
        mPreLoadImagehandler.sendMessageDelayed(mPreLoadImagehandler.obtainMessage(0, position),
                2000);

        return returnView;
    }

    private void fillView(ShopInfo shopInfo, ViewHolder holder) {
        // If either is null, the row keeps whatever it showed last.
        if (shopInfo == null || holder == null) {
            return;
        }
        holder.mShopTitleTextView.setText(shopInfo.store_name);

        // 评分取整到半星
        double fraction = shopInfo.praise_rate % 1;
        // The rating is rounded by its fraction: below 0.2 keeps the floor, between 0.2 and 0.8
        // adds half a star, and anything higher adds a full star. So 3.1 gives 3.0, 3.7 gives 3.5
        // and 3.85 gives 4.0.
        double stars = Math.floor(shopInfo.praise_rate);
        double step = fraction + 0.0001;
        if (!(step < 0.2)) {
            if (step > 0.2 && step < 0.8) {
                stars = stars + 0.5;
            } else {
                stars = stars + 1.0;
            }
        }

        holder.mShopRatingBar.setRating((float)stars);
        // Zero or negative sales hide the label but keep its space in the layout.
        if (shopInfo.store_sales > 0) {
            holder.mShopSalesTextView.setVisibility(View.VISIBLE);
            holder.mShopSalesTextView.setText("月售" + shopInfo.store_sales + "单");
        } else {
            holder.mShopSalesTextView.setVisibility(View.INVISIBLE);
        }

        // A fee of zero or less shows free delivery; otherwise the fee follows a yen sign.
        if (shopInfo.express_fee <= 0) {
            holder.mShopDeliveryFeeTextView.setText(" 免配送费");
        } else {
            holder.mShopDeliveryFeeTextView.setText(" 配送价:" + "\u00A5" + shopInfo.express_fee);
        }
        // 休息
        if (ShopInfo.STATE_RESTING.equals(shopInfo.store_state)) {
            // STATE_RESTING shows only the rest info block and hides the other two.
            holder.mShopenOpenDeliveryInfo.setVisibility(View.GONE);
            holder.mShopenOrderDeliveryInfo.setVisibility(View.GONE);
            holder.mShopenXiuxiDeliveryInfo.setVisibility(View.VISIBLE);

        } else if ("15".equals(shopInfo.store_state)) {// 预定
            // State 15 shows the reservation block, with the start_working text as its delivery
            // time.
            holder.mShopenOpenDeliveryInfo.setVisibility(View.GONE);
            holder.mShopenOrderDeliveryInfo.setVisibility(View.VISIBLE);
            holder.mShopenXiuxiDeliveryInfo.setVisibility(View.GONE);
            holder.mOrderDeliveryTimeTextView.setText(shopInfo.start_working);

        } else if ("10".equals(shopInfo.store_state)) {// 开放
            holder.mShopenOpenDeliveryInfo.setVisibility(View.VISIBLE);
            holder.mShopenOrderDeliveryInfo.setVisibility(View.GONE);
            holder.mShopenXiuxiDeliveryInfo.setVisibility(View.GONE);

        } else {// 歇业
            // Any other state hides all three blocks.
            holder.mShopenOpenDeliveryInfo.setVisibility(View.GONE);
            holder.mShopenOrderDeliveryInfo.setVisibility(View.GONE);
            holder.mShopenXiuxiDeliveryInfo.setVisibility(View.GONE);
        }
        holder.mShopDeliveryMiniPriceTextView.setText(shopInfo.order_min_price + "元起送 ");
        mImageLoader.displayImage(ImageURLUtils.imageUrlFilter(mContext, shopInfo.store_label),
                holder.mShopPicImageView, mOptions, null);
        // 优惠信息
        if (shopInfo.activities != null && shopInfo.activities.size() != 0) {
            // Recycled rows still hold the previous store's discount rows, so those are removed
            // before one row is added per activity.
            holder.mYouhuiDetailLayout.setVisibility(View.VISIBLE);
            holder.mYouhuiDetailLayout.removeAllViews();
            for (int i = 0; i < shopInfo.activities.size(); i++) {
                ShopInfo.DiscountInfo info = shopInfo.activities.get(i);
                ViewGroup youhuiLayout = (ViewGroup)LayoutInflater.from(mContext).inflate(
                        R.layout.shop_list_discount_item, null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // A 7-pixel top gap separates the discount rows; setMargins takes pixels, not dp.
                lp.setMargins(0, 7, 0, 0);
                holder.mYouhuiDetailLayout.addView(youhuiLayout, lp);
                ImageView iconView = (ImageView)youhuiLayout.findViewById(R.id.discount_image);
                TextView youhuiDescText = (TextView)youhuiLayout.findViewById(R.id.discount_desc);
                mImageLoader.displayImage(ImageURLUtils.imageUrlFilter(mContext, info.image),
                        iconView, mOptions, null);
                youhuiDescText.setText(info.show);
            }
        } else {
            holder.mYouhuiDetailLayout.setVisibility(View.GONE);
        }

        // A delivery value of 0 shows the delivery-type icon, and any other value hides it.
        if (shopInfo.delivery == 0) {
            holder.mDeliveryType.setVisibility(View.VISIBLE);
        } else {
            holder.mDeliveryType.setVisibility(View.GONE);
        }

    }
}
