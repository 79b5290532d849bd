package com.elnenia.xd.user.logic;

import android.content.Context;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.net.HttpDecor;
import com.elnenia.xd.user.net.HttpScheduler;
import com.elnenia.xd.user.task.GetCartGoodsInfoTask;
import com.elnenia.xd.user.task.ITask;
import com.elnenia.xd.user.task.ITaskCallback;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Cart goods-info requests. Each request pairs a new ITaskCallback with the caller's
 * ManagerCallback until the task reports back through it.
 */
public class CartManagerImp implements CartManager {
	private static CartManagerImp mInstance = null;
	private static volatile int mRef = 0;
	private Context mContext = null;

	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mCartGoodsInfoCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

	CartManagerImp(Context con) {
		mContext = con;
		synchronized (this) {
			if (mInstance == null) {
				mInstance = this;
			}
		}
		mRef++;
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

	private class CartGoodsInfoCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mCartGoodsInfoCallbackMap.remove(this);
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

	@Override
	public boolean getCartsGoodsInfo(ManagerCallback statusCallBack, String goods_ids, String store_id) {
		CartGoodsInfoCallback taskCallback = new CartGoodsInfoCallback();
		GetCartGoodsInfoTask task = new GetCartGoodsInfoTask(taskCallback, mContext, goods_ids, store_id);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mCartGoodsInfoCallbackMap.put(taskCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		// The caller's callback is registered before the task is queued, so a quick reply finds it,
		// and dropped again if the scheduler refuses the task.
		if(!isSucc){
			mCartGoodsInfoCallbackMap.remove(taskCallback);
		}
		return isSucc;
	}
}
