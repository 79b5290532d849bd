/*
 * Drives location and start-up data for an index screen and posts outcomes to the UI handler as
 * MSG_ messages. getLocation takes one fix, sends its coordinates, POI name and accuracy to
 * LocationManagerImp for a live-area lookup, and reports MSG_GET_LIVEAREA_SUCC or
 * MSG_GET_LIVEAREA_FAIL. getChangeLocation takes a separate single fix on its own
 * LocationManagerImp and posts the raw location as MSG_GET_CHANGE_LOCATION_SUCC. Keyword search
 * goes through LocationManagerImp, start-up pictures through ProfileManager, and the user-guide
 * version lives in key-value storage.
 */
package com.elnenia.xd.user.view;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.elnenia.xd.user.exception.LocationFailException;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.logic.LocationManagerImp;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.logic.ProfileManager;
import com.elnenia.xd.user.logic.ProfileManagerFactory;
import com.elnenia.xd.user.model.PicInfo;
import com.zhimadj.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class IndexController extends LogicController {

	/** 按关键字搜索小区*/
	public static final int MSG_GET_LIVEAREA_LIST_SUCC = 100;
	public static final int MSG_GET_LIVEAREA_LIST_FAIL = 101;
	/** 传输坐标经纬度*/
	public static final int MSG_GET_LIVEAREA_SUCC = 103;
	public static final int MSG_GET_LIVEAREA_FAIL = 104;
	/** 获取启动图片*/
	public static final int MSG_GET_STARTUP_LIST_SUCC = 105;
	public static final int MSG_GET_STARTUP_LIST_FAIL = 106;
	public static final int MSG_GET_CHANGE_LOCATION_SUCC = 107;

	private IKvStorage mKvStorage;
	private LocationManagerImp mLocationManagerImp;//获取当前城市和地址
	private LocationManagerImp mChangeLocationManagerImp;//更换城市地址

	/**
	 * Start-up pictures are fetched only to fill the disk cache; memory caching is off, so
	 * prefetching holds no bitmaps in memory.
	 */
	private DisplayImageOptions mImageLoaderOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(false)
	.cacheOnDisk(true)
	.displayer(new SimpleBitmapDisplayer())
	.imageScaleType(ImageScaleType.EXACTLY)
	.build();
	
	private AMapLocationListener mGetLocationListener = new AMapLocationListener(){

		@Override
		public void onLocationChanged(Location location) {}
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			LogUtils.d("onLocationChanged->amapLocation");
			if(amapLocation != null){
				getLiveAreaListByLocation(amapLocation.getLongitude(), 
						amapLocation.getLatitude(), amapLocation.getPoiName(), amapLocation.getAccuracy());
			}else{
				// MSG_GET_LIVEAREA_FAIL carries a LocationFailException here, and the lookup's
				// exception from the lookup callback.
				if(mUiHandler!=null){
					mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_LIVEAREA_FAIL,
							new LocationFailException(1003,"定位失败")));
				}
			}
			// Cancelling after the first callback, with or without a location, makes each
			// getLocation call a single fix.
			mLocationManagerImp.cancel();
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	};
	
	
	private AMapLocationListener mChangeLocationListener = new AMapLocationListener(){

		@Override
		public void onLocationChanged(Location location) {}
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			LogUtils.d("onLocationChanged->amapLocation");
			// A null location, or no UI handler, posts nothing, so this path sends no failure
			// message.
			if(amapLocation!=null&&mUiHandler!=null){
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_CHANGE_LOCATION_SUCC, amapLocation));
			}
			// Cancels after the first callback, as the other listener does.
			mChangeLocationManagerImp.cancel();
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	};
	
	
	public IndexController(Context context, Handler uiHandler) {
		super(context, uiHandler);
		// The instance initializer that creates mProfileManager has already run by now, right
		// after the superclass constructor.
		mKvStorage = (IKvStorage) KvFactory.createInterface(mContext);
		mLocationManagerImp = new LocationManagerImp(mContext);
		mChangeLocationManagerImp = new LocationManagerImp(mContext);
	}

	public void getLocation() {
		// The listener is set before start so the first fix is delivered to mGetLocationListener.
		mLocationManagerImp.setListener(mGetLocationListener);
		mLocationManagerImp.start();
	}
	
	public void stopLocation() {
		mLocationManagerImp.cancel();
	}
	
	public void getChangeLocation(){
		mChangeLocationManagerImp.setListener(mChangeLocationListener);
		mChangeLocationManagerImp.start();
	}
	
	public void stopChangeLocation(){
		mChangeLocationManagerImp.cancel();
	}
	
	/**根据经纬度传输数据进行请求获取当前地址*/
	private void getLiveAreaListByLocation(final double longitude, final double latitude,final String poi, final float accuracy) {
		// Results come back through mGetLiveAreaListCallback as MSG_GET_LIVEAREA_SUCC or
		// MSG_GET_LIVEAREA_FAIL.
		mLocationManagerImp.getLiveAreaListByPos(mGetLiveAreaListCallback,longitude, latitude, poi, accuracy);
	}

	public String getUserGuideVersion() {
		// An empty string means no version has been stored yet.
		return mKvStorage.getString("user_guide_version_key", "");
	}
	
	public void setUserGuideVersion(String version) {
		mKvStorage.putString("user_guide_version_key", version);
		// Each call commits right after its single put.
		mKvStorage.commit();
	}
	
	/**搜索关键字进行展示*/
	public void getLiveAreaListByKeyword(final String keyword, final String region_id) {
		// A fresh callback is made per call; it posts MSG_GET_LIVEAREA_LIST_SUCC with the result
		// or MSG_GET_LIVEAREA_LIST_FAIL with the exception.
		mLocationManagerImp.getLiveAreaListByKeyword(new ManagerCallback() {

			@Override
			public void onSucc(Object result) {
				if(mUiHandler!=null)
					mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_LIVEAREA_LIST_SUCC, result));
			}

			@Override
			public void onFail(Exception e) {
				if (mUiHandler != null)
					mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_LIVEAREA_LIST_FAIL, e));
			}
		},keyword,region_id);
	}
	
	
	private ProfileManager mProfileManager;
	/**
	 * 初始化ProfileManager
	 */
	{
		// Instance initializer; it runs after the superclass constructor and before the
		// constructor body.
		mProfileManager = (ProfileManager) ProfileManagerFactory.createInterface(mContext);
	}
	
	/**
	 * 请求启动图片
	 */
	public void requestStartupPics() {
		mProfileManager.requestStartupPics(new ManagerCallback() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSucc(Object result) {
				// The result must be an ArrayList of PicInfo, or this cast throws
				// ClassCastException.
				ArrayList<PicInfo> startUpPics = (ArrayList<PicInfo>) result;
				// The list is saved first, then each picture URL goes to ImageLoader with a null
				// listener, only to warm its disk cache.
				mProfileManager.saveStartupPics(null, startUpPics);
				
				for (PicInfo picinfo : startUpPics) {
					ImageLoader.getInstance().loadImage(picinfo.image,mImageLoaderOptions, null);
				}
			}
			
			// A failed request is ignored; nothing is posted to the UI.
			@Override
			public void onFail(Exception e) {
			}
		});
		
		
	}
	
	/**
	 * 获取所有的启动图片
	 */
	public List<PicInfo> getAllStartupPics() {
		// Returns whatever ProfileManager hands back directly, and the callback also posts
		// MSG_GET_STARTUP_LIST_SUCC with the result or MSG_GET_STARTUP_LIST_FAIL with no object.
		return mProfileManager.getStartupPics(new ManagerCallback() {
			
			@Override
			public void onSucc(Object result) {
				if(mUiHandler!=null)
					mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_STARTUP_LIST_SUCC, result));
			}
			
			@Override
			public void onFail(Exception e) {
				if (mUiHandler != null)
					mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_STARTUP_LIST_FAIL));
			}
		});
	}
	
	
	/**根据经纬度获取当前城市和地址*/
	private ManagerCallback mGetLiveAreaListCallback = new ManagerCallback() {
		
		@Override
		public void onSucc(Object result) {
			// Shared by every lookup started from mGetLocationListener.
			if(mUiHandler!=null)
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_LIVEAREA_SUCC, result));
		}
		
		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null){
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_LIVEAREA_FAIL, e));
			}
		}
	};
	
	
	
}
