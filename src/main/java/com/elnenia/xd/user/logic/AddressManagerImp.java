package com.elnenia.xd.user.logic;

import android.content.Context;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.model.ReceiverAddress;
import com.elnenia.xd.user.net.HttpDecor;
import com.elnenia.xd.user.net.HttpScheduler;
import com.elnenia.xd.user.task.AddReceiverAddressTask;
import com.elnenia.xd.user.task.GetAddressListTask;
import com.elnenia.xd.user.task.ITask;
import com.elnenia.xd.user.task.ITaskCallback;
import com.elnenia.xd.user.task.ModifyReceiverAddressTask;
import com.elnenia.xd.user.task.RemoveReceiverAddressTask;
import com.elnenia.xd.user.task.SetDefaultAddressTask;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Address list, add, modify, remove and set-default. Each request pairs a new ITaskCallback with
 * the caller's ManagerCallback until the task reports back through it.
 */
public class AddressManagerImp implements AddressManager {
	private static AddressManagerImp mInstance = null;
	private static volatile int mRef = 0;
	private Context mContext = null;

	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mAddressCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

	AddressManagerImp(Context con) {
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

	private class AddressCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mAddressCallbackMap.remove(this);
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

	/**
	 * The caller's callback is registered before the task is queued, so a quick reply finds it, and
	 * dropped again if the scheduler refuses the task.
	 */
	private boolean connect(ITask task, ITaskCallback taskCallback, ManagerCallback statusCallBack) {
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mAddressCallbackMap.put(taskCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		if(!isSucc){
			mAddressCallbackMap.remove(taskCallback);
		}
		return isSucc;
	}

	@Override
	public boolean getAllReceiverAddress(ManagerCallback statusCallBack) {
		AddressCallback taskCallback = new AddressCallback();
		return connect(new GetAddressListTask(taskCallback, mContext), taskCallback, statusCallBack);
	}

	@Override
	public boolean addReceiverAddress(ManagerCallback statusCallBack, ReceiverAddress address) {
		AddressCallback taskCallback = new AddressCallback();
		return connect(new AddReceiverAddressTask(taskCallback, address, mContext), taskCallback, statusCallBack);
	}

	@Override
	public boolean modifyReceiverAddress(ManagerCallback statusCallBack, ReceiverAddress address) {
		AddressCallback taskCallback = new AddressCallback();
		return connect(new ModifyReceiverAddressTask(taskCallback, address, mContext), taskCallback, statusCallBack);
	}

	@Override
	public boolean removeReceiverAddress(ManagerCallback statusCallBack, String address_id) {
		AddressCallback taskCallback = new AddressCallback();
		return connect(new RemoveReceiverAddressTask(taskCallback, address_id, mContext), taskCallback, statusCallBack);
	}

	@Override
	public boolean setDefaultAddress(ManagerCallback statusCallBack, String address_id) {
		AddressCallback taskCallback = new AddressCallback();
		return connect(new SetDefaultAddressTask(taskCallback, mContext, address_id), taskCallback, statusCallBack);
	}
}
