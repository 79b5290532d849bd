/*
 * Serves two shop requests, recommendation info and home data, by queuing tasks on the shared HTTP
 * scheduler and routing each task's result back to the caller. Each request registers the caller's
 * ManagerCallback in its own map, under a fresh inner callback object. On completion, the inner
 * callback removes that entry and forwards result code 1 to onSucc and code 2 to onFail. All
 * instances share a static instance and a construction count.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.net.HttpDecor;
import com.elnenia.xd.user.net.HttpScheduler;
import com.elnenia.xd.user.task.GetHomeTask;
import com.elnenia.xd.user.task.GetRecommendInfoTask;
import com.elnenia.xd.user.task.ITask;
import com.elnenia.xd.user.task.ITaskCallback;

import java.util.concurrent.ConcurrentHashMap;

public class ShopManagerImp implements ShopManager {

	private static ShopManagerImp mInstance = null;
	private static volatile int mRef = 0;
	private Context mContext = null;
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mRecommendInfoCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mHomeCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

	/**
	 * The first construction while mInstance is null becomes the shared instance. init is gated on
	 * the count rather than on mInstance, so it runs when the count is zero. release zeroes both,
	 * so the next construction repeats both steps.
	 */
	ShopManagerImp(Context inContext) {
		mContext = inContext;
		synchronized (this) {
			if (mInstance == null) {
				mInstance = this;

			}
		}
		if (mRef == 0) {
			init();
		}
		mRef += 1;

	}

	private void init() {

	}

	@Override
	public void release() {
		mInstance = null;
		mRef = 0;

	}

	@Override
	public ComInterface getInstance() {

		return mInstance;
	}

	private class RecommendInfoCallback implements ITaskCallback {

		public RecommendInfoCallback() {

		}

		@Override
		public void onCallBack(ITask inTask, int inResult, Object inBack) {
			// Removing first means each request reaches its caller at most once. Codes other than
			// 1 and 2 drop the entry without notifying anyone, and code 2 requires inBack to be an
			// Exception.
			ManagerCallback localCallBack = mRecommendInfoCallbackMap.remove(this);
			switch (inResult) {
			case 1:
				if (localCallBack != null) {
					localCallBack.onSucc(inBack);
				}
				break;
			case 2:

				if (localCallBack != null) {

					localCallBack.onFail((Exception) inBack);
				}
				break;
			default:
				break;
			}

		}
	}

	@Override
	public boolean getRecomendInfo(ManagerCallback inCallBack, String inRegionId,
			String inLiveAreaId,String inToken) {
		boolean result = false;
		RecommendInfoCallback localCallBack = new RecommendInfoCallback();
		ITask task = new GetRecommendInfoTask(localCallBack, mContext, inRegionId,
				inLiveAreaId,inToken);

		HttpScheduler localScheduler = HttpDecor.getHttpScheduler(mContext);

		mRecommendInfoCallbackMap.put(localCallBack, inCallBack);
		result = localScheduler.asyncConnect(task);

		// The caller's callback is registered before the task is queued, so a quick reply finds it,
		// and dropped again if the scheduler refuses the task.
		if (!result) {
			mRecommendInfoCallbackMap.remove(localCallBack);
		}
		return result;
	}

	private class HomeCallback implements ITaskCallback {

		public HomeCallback() {

		}

		@Override
		public void onCallBack(ITask inTask, int inResult, Object inBack) {
			ManagerCallback localCallBack = mHomeCallbackMap.remove(this);
			switch (inResult) {
			case 1:
				if (localCallBack != null) {
					localCallBack.onSucc(inBack);
				}
				break;
			case 2:

				if (localCallBack != null) {

					localCallBack.onFail((Exception) inBack);
				}
				break;
			default:
				break;
			}

		}
	}

	@Override
	public boolean getHome(ManagerCallback inCallBack, String inRegionId,
			String inLiveAreaId,String inToken) {
		boolean result = false;
		HomeCallback localCallBack = new HomeCallback();
		// The home task takes the same arguments in the same order as the recommendation task;
		// registration and removal on refusal match getRecomendInfo.
		ITask task = new GetHomeTask(localCallBack, mContext, inRegionId,
				inLiveAreaId,inToken);

		HttpScheduler localScheduler = HttpDecor.getHttpScheduler(mContext);

		mHomeCallbackMap.put(localCallBack, inCallBack);
		result = localScheduler.asyncConnect(task);

		if (!result) {
			mHomeCallbackMap.remove(localCallBack);
		}
		return result;
	}
}
