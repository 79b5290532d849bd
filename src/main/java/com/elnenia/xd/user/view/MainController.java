/*
 * Loads home-screen data from ShopManager and keeps the chosen live area in key-value storage.
 * Each request reads the live area id, region id and token from storage, getting empty strings
 * when unset, and passes them to ShopManager with its own callback. Those callbacks post to the UI
 * handler under distinct message codes, so plain loads and refreshes arrive as separate messages
 * even though they make the same ShopManager call. saveLiveInfo writes the area that later
 * requests read through getLiveAreaId and getRegionId.
 */
package com.elnenia.xd.user.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.logic.ShopManager;
import com.elnenia.xd.user.logic.ShopManagerFactory;
import com.elnenia.xd.user.model.LiveAreaInfo;

public class MainController extends LogicController {

	/** 获取首页推荐数据*/
	public static final int MSG_GET_RECOMMEND_INFO_SUCC = 9;
	public static final int MSG_GET_RECOMMEND_INFO_FAIL = 10;
	
	/** 获取刷新首页推荐数据*/
	public static final int MSG_GET_RECOMMEND_INFO_REFRESH_SUCC = 11;
	public static final int MSG_GET_RECOMMEND_INFO_REFRESH_FAIL = 12;
	/** 获取首页新店列表*/
	public static final int MSG_GET_HOME_SUCC = 13;
	public static final int MSG_GET_HOME_FAIL = 14;
	/** 获取首页刷新新店列表*/
	public static final int MSG_GET_HOME_REFRESH_SUCC = 15;
	public static final int MSG_GET_HOME_REFRESH_FAIL = 16;
	
	private ShopManager mShopManager;
	private IKvStorage mKvStorage;
	
	public MainController(Context context, Handler uiHandler) {
		super(context, uiHandler);
		mShopManager = (ShopManager) ShopManagerFactory.createInterface(mContext);
		mKvStorage = (IKvStorage) KvFactory.createInterface(mContext);
	}

	/**
	 * Posts under the plain codes; mGetRecommendInfoCallbackRefresh differs only in its codes.
	 */
	private ManagerCallback mGetRecommendInfoCallback = new ManagerCallback() {

		@Override
		public void onSucc(Object result) {
			if(mUiHandler!=null)
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_RECOMMEND_INFO_SUCC, result));
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null)
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_RECOMMEND_INFO_FAIL, e));
		}
		
	};
	
	private ManagerCallback mGetRecommendInfoCallbackRefresh = new ManagerCallback() {

		@Override
		public void onSucc(Object result) {
			if(mUiHandler!=null)
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_RECOMMEND_INFO_REFRESH_SUCC, result));
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null)
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_RECOMMEND_INFO_REFRESH_FAIL, e));
		}
		
	};
	
	/**
	 * Storage is read on each call, so a live area saved just before takes effect at once.
	 */
	public void getRecommendInfo() {
		String live_area_id = getLiveAreaId();
		String region_id = getRegionId();
		String token = getToken();
		mShopManager.getRecomendInfo(mGetRecommendInfoCallback,region_id,live_area_id,token);
	}
	
	/**
	 * Same request as getRecommendInfo; only the reply codes differ, letting the UI treat the
	 * answer as a refresh.
	 */
	public void getRecommendInfoRefresh() {
		String live_area_id = getLiveAreaId();
		String region_id = getRegionId();
		String token = getToken();
		mShopManager.getRecomendInfo(mGetRecommendInfoCallbackRefresh,region_id,live_area_id,token);
	}
	
	
	/**
	 * Home callbacks follow the same plain and refresh split as the recommend ones.
	 */
	private ManagerCallback mGetHomeCallback = new ManagerCallback() {

		@Override
		public void onSucc(Object result) {
			if(mUiHandler!=null)
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_HOME_SUCC, result));
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null)
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_HOME_FAIL, e));
		}
		
	};
	
	private ManagerCallback mGetHomeCallbackRefresh = new ManagerCallback() {

		@Override
		public void onSucc(Object result) {
			if(mUiHandler!=null)
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_HOME_REFRESH_SUCC, result));
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null)
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_HOME_REFRESH_FAIL, e));
		}
		
	};
	
	public void getHome() {
		String live_area_id = getLiveAreaId();
		String region_id = getRegionId();
		String token = getToken();
		// Arguments go as region id, live area id, token, which is not the order they were read
		// in.
		mShopManager.getHome(mGetHomeCallback,region_id,live_area_id,token);
	}
	
	public void getHomeRefresh() {
		String live_area_id = getLiveAreaId();
		String region_id = getRegionId();
		String token = getToken();
		mShopManager.getHome(mGetHomeCallbackRefresh,region_id,live_area_id,token);
	}
	
	public String getLiveAreaId() {
		// An empty string means no area has been saved.
		return mKvStorage.getString("live_area_id_key", "");
	}
	
	public String getRegionId() {
		return mKvStorage.getString("region_id_key", "");
	}
	
	public void saveLiveInfo(LiveAreaInfo info){
		// A null info is ignored. Otherwise all six keys are written and then committed together.
		if(info!=null){
			mKvStorage.putString("live_area_id_key", info.live_area_id);
			mKvStorage.putString("live_area_name_key", info.live_area_name);
			mKvStorage.putString("region_id_key", info.region_id);
			mKvStorage.putString("region_name_key", info.region_name);
			mKvStorage.putString("live_area_city_key", info.city_name);
			// accurate is written here, but getLiveInfo does not read it back.
			mKvStorage.putString("accurate_key", info.accurate);
			mKvStorage.commit();
		}
	}
	
	
	public LiveAreaInfo getLiveInfo(){
		LiveAreaInfo info = new LiveAreaInfo();
		info.live_area_id = mKvStorage.getString("live_area_id_key", "");
		info.live_area_name = mKvStorage.getString("live_area_name_key", "");
		info.region_id = mKvStorage.getString("region_id_key", "");
		info.region_name = mKvStorage.getString("region_name_key", "");
		info.city_name = mKvStorage.getString("live_area_city_key", "");
		// An area counts as set only when both ids are non-empty; a stored area id with an empty
		// region id returns null.
		if(TextUtils.isEmpty(info.live_area_id)||TextUtils.isEmpty(info.region_id))
			info = null;
		return info;
	}
	
	public String getToken() {
		// Only read here; nothing in this class writes the token key.
		return mKvStorage.getString("token", "");
	}
}
