package com.elnenia.xd.user.logic;

import android.content.Context;

import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.elnenia.xd.user.net.HttpDecor;
import com.elnenia.xd.user.net.HttpScheduler;
import com.elnenia.xd.user.task.GetLiveAreaListByKeywordTask;
import com.elnenia.xd.user.task.GetNearLiveAreaCityTask;
import com.elnenia.xd.user.task.ITask;
import com.elnenia.xd.user.task.ITaskCallback;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One-shot AMap location for the set listener, and the live-area lookups by position and by
 * keyword. A failed fix reaches the listener as a null AMapLocation.
 */
public class LocationManagerImp {
	private Context mContext;
	private LocationManagerProxy mLocationManagerProxy = null;
	private AMapLocationListener mListener = null;

	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mLiveAreaCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

	public LocationManagerImp(Context context) {
		mContext = context;
	}

	public void setListener(AMapLocationListener listener) {
		mListener = listener;
	}

	/**
	 * Asks for a single network fix (minTime -1). A request still running is cancelled first.
	 */
	public void start() {
		cancel();
		mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
		mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, mListener);
	}

	/**
	 * Safe when idle or called twice.
	 */
	public void cancel() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(mListener);
			mLocationManagerProxy.destroy();
			mLocationManagerProxy = null;
		}
	}

	private class LiveAreaCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mLiveAreaCallbackMap.remove(this);
			switch (kResult) {
				case 1:
					if(statusCallBack != null) statusCallBack.onSucc(object);
					break;
				case 2:
					if(statusCallBack != null) statusCallBack.onFail((Exception)object);
					break;
			}
		}
	}

	private boolean connect(ITask task, ITaskCallback taskCallback, ManagerCallback statusCallBack) {
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mLiveAreaCallbackMap.put(taskCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		// The caller's callback is registered before the task is queued, so a quick reply finds it,
		// and dropped again if the scheduler refuses the task.
		if(!isSucc){
			mLiveAreaCallbackMap.remove(taskCallback);
		}
		return isSucc;
	}

	/**
	 * The result is a NearAreas.
	 */
	public boolean getLiveAreaListByPos(ManagerCallback statusCallBack, double longitude, double latitude, String poi, float accuracy) {
		LiveAreaCallback taskCallback = new LiveAreaCallback();
		return connect(new GetNearLiveAreaCityTask(taskCallback, mContext, longitude, latitude, poi, accuracy), taskCallback, statusCallBack);
	}

	/**
	 * The result is an ArrayList<LiveAreaInfo>.
	 */
	public boolean getLiveAreaListByKeyword(ManagerCallback statusCallBack, String keyword, String region_id) {
		LiveAreaCallback taskCallback = new LiveAreaCallback();
		return connect(new GetLiveAreaListByKeywordTask(taskCallback, mContext, keyword, region_id), taskCallback, statusCallBack);
	}
}
