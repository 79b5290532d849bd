/*
 * Starts payments: two methods queue HTTP prepay tasks for an order number and route their replies
 * through adapter callbacks held in per-kind maps. The third method passes WeChat prepay data to
 * the WeChat SDK directly. The instance is kept in a static field, so the first object built
 * serves every factory call until release.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.model.WeixinPrepayInfo;
import com.elnenia.xd.user.net.HttpDecor;
import com.elnenia.xd.user.net.HttpScheduler;
import com.elnenia.xd.user.task.AliPayTask;
import com.elnenia.xd.user.task.ITask;
import com.elnenia.xd.user.task.ITaskCallback;
import com.elnenia.xd.user.task.PrePayTask;

import java.util.concurrent.ConcurrentHashMap;

public class PayManagerImp implements PayManager {
	private static final String TAG = PayManagerImp.class.getSimpleName();
	/**
	 * Static: the first object built stays the returned instance, with the context it was built
	 * with; objects built later set nothing, and the factory returns the first object in their
	 * place.
	 */
	private static PayManagerImp mInstance = null;
	private Context mContext = null;
	/**
	 * init runs only while this is 0, that is for the first object ever built or the first after
	 * release.
	 */
	private static volatile int mRef = 0;

	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mAliPrePayCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mWeixinPrePayCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mWeixinPayCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	private IWXAPI msgApi = null;

	/**
	 * Removes its own entry before routing, so a reply reaches the caller once; code 1 goes to
	 * onSucc, code 2 to onFail with data cast to Exception.
	 */
	class AliPayCallBack implements ITaskCallback {

		@Override
		public void onCallBack(ITask task, int result, Object data) {
			ManagerCallback callBack = mAliPrePayCallbackMap.remove(this);
			switch (result) {
			case 1: // success
				if (callBack != null)
					callBack.onSucc(data);
				break;
			case 2: // failure
				if (callBack != null)
					callBack.onFail((Exception) data);
				break;
			}
		}

	}
	
	/**
	 * Same routing as AliPayCallBack, but its entries are in the WeChat prepay map.
	 */
	class WeixinPrePayCallBack implements ITaskCallback {

		@Override
		public void onCallBack(ITask task, int result, Object data) {
			ManagerCallback callBack = mWeixinPrePayCallbackMap.remove(this);
			switch (result) {
			case 1: // success
				if (callBack != null)
					callBack.onSucc(data);
				break;
			case 2: // failure
				if (callBack != null)
					callBack.onFail((Exception) data);
				break;
			}
		}

	}

	/**
	 * Takes the lock on the new object, not on a shared lock, so it does not order two
	 * constructions running at the same time.
	 */
	PayManagerImp(Context context) {
		mContext = context;
		synchronized (this) {
			if (mInstance == null)
				mInstance = this;
		}
		if (mRef == 0)
			init();
		mRef++;
	}

	private void init() {

	}

	/**
	 * After this, getInstance on any object returns null, and the next object built becomes the
	 * shared instance.
	 */
	@Override
	public void release() {
		mInstance = null;
		mRef = 0;
	}

	@Override
	public ComInterface getInstance() {
		return mInstance;
	}

	@Override
	public boolean prePayByAli(ManagerCallback callback, String orderNo) {
		AliPayCallBack localCallBack = new AliPayCallBack();
		AliPayTask task = new AliPayTask(localCallBack, mContext, orderNo);
		HttpScheduler httpScheduler = HttpDecor
				.getHttpScheduler(mContext);
		// The entry is stored before queueing so a fast reply finds it, and it is removed again if
		// queueing fails.
		mAliPrePayCallbackMap.put(localCallBack, callback);
		boolean ret = httpScheduler.asyncConnect(task);
		if (!ret) {
			mAliPrePayCallbackMap.remove(localCallBack);
		}
		return ret;
	}

	@Override
	public boolean prePayByWeChat(ManagerCallback callback, String orderNo) {
		WeixinPrePayCallBack localCallBack = new WeixinPrePayCallBack();
		PrePayTask task = new PrePayTask(localCallBack, mContext, orderNo, 1);
		HttpScheduler httpScheduler = HttpDecor
				.getHttpScheduler(mContext);
		mWeixinPrePayCallbackMap.put(localCallBack, callback);
		boolean ret = httpScheduler.asyncConnect(task);
		if (!ret) {
			mWeixinPrePayCallbackMap.remove(localCallBack);
		}
		return ret;
	}

	@Override
	public boolean payByWeChat(ManagerCallback callback,
			WeixinPrepayInfo prepayInfo) {
		// 微信支付
		boolean ret = false;
		PayReq req = new PayReq();
		req.appId = prepayInfo.appid;
		req.nonceStr = prepayInfo.noncestr;
		req.packageValue = prepayInfo.packageValue;
		req.partnerId = prepayInfo.partnerid;
		req.prepayId = prepayInfo.prepayid;
		req.timeStamp = prepayInfo.timestamp;
		req.sign = prepayInfo.sign;
		// A fresh API object is created and registered on each call, replacing the one kept from
		// the previous call.
		msgApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID");
		// 将该app注册到微信
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		ret = msgApi.sendReq(req);
		if (!ret) {
			if (callback != null)
				callback.onFail(new Exception());
		}
		return ret;
	}
}
