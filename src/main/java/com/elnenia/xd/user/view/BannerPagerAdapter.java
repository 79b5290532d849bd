/*
 * Supplies a ViewPager with one full-width ImageView per BannerInfo, loading each banner's image
 * through ImageCache or falling back to a default drawable. Each view carries its BannerInfo as a
 * tag, and the adapter itself is the click listener, so onClick reads the tag back to decide where
 * to go. Only banners with jump_form 3 open a web page, launched from the application context,
 * while the weakly held Activity is used just for the slide-in transition.
 */
package com.elnenia.xd.user.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.BannerInfo;
import com.elnenia.xd.user.newactivity.ZmdjWebViewActivity;
import com.zhimadj.utils.ImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BannerPagerAdapter extends PagerAdapter implements View.OnClickListener {

	private List<BannerInfo> mBanners = new ArrayList<BannerInfo>();
	private Context mContext;
	/**
	 * Held weakly so the adapter does not keep the Activity alive; it is read only in onClick, and
	 * a collected Activity just skips the transition.
	 */
	private WeakReference<Activity> mActivity;
	private MainController mMainController;

	private int banner_height = 0;
	
	public BannerPagerAdapter(Context context, List<BannerInfo> banners,int banner_height) {
		// The context must be an Activity, or this cast throws ClassCastException; the application
		// context is what the views and launches use.
		mActivity = new WeakReference<Activity>( (Activity)context);
		mContext = context.getApplicationContext();
		mBanners = banners;
		mMainController = new MainController(mContext, null);
		this.banner_height = banner_height;
	}
	
	/**
	 * Only swaps the list reference; pages change after the caller calls notifyDataSetChanged.
	 */
	public void setBanners(List<BannerInfo> banners) {
		mBanners = banners;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes ViewPager discard and re-create the pages on notifyDataSetChanged,
		// so a list swapped in by setBanners shows even at unchanged positions.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public int getCount() {
		return mBanners.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		if (container == null) {
			return null;
		}
		
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Width fills the parent; height is the fixed value given to the constructor.
		android.view.ViewGroup.LayoutParams lp =  new android.view.ViewGroup.LayoutParams( android.view.ViewGroup.LayoutParams.FILL_PARENT,banner_height);
		imageView.setLayoutParams(lp);
		BannerInfo banner = mBanners.get(position);
		// A null image URL sets the default drawable directly; otherwise the same drawable is
		// passed to ImageCache along with the URL.
		if(banner.image!=null){
			ImageCache.loadImage(banner.image, imageView, R.drawable.banner_default);
		}else{
			imageView.setImageResource(R.drawable.banner_default);
		}
		imageView.setClickable(true);
		imageView.setFocusable(true);
		imageView.setOnClickListener(this);
		imageView.setTag(banner);
		((ViewPager) container).addView(imageView);
		return imageView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public void onClick(View v) {
		BannerInfo banner = (BannerInfo)v.getTag();
		switch(banner.jump_form){
		case 3://网页跳转
			Intent intent = new Intent(mContext, ZmdjWebViewActivity.class);
			// Needed because mContext is the application context, which cannot start an Activity
			// outside a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("DATA_TITLE", banner.title);
			intent.putExtra("DATA_URL", banner.extra_data);
			
			// A need_login of 1 sends true; 0 or any other value sends false.
			if (banner.need_login == 1) {
				intent.putExtra("DATA_IS_NEED_LOGIN", true);
			}else{
				intent.putExtra("DATA_IS_NEED_LOGIN", false);
			}
			
			mContext.startActivity(intent);
			
			Activity activity = mActivity.get();
			if (activity != null) {
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
			}
			break;
		}
	}

}
