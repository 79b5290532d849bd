/*
 * Fetches the app configuration over HTTP and caches the latest success in a static field, so
 * every instance reads the same value. The first instance constructed is the one getInstance
 * returns until release clears it. Each request files the caller's callback under a fresh task
 * callback in a map; the reply removes that entry, updates the cache on success, then notifies the
 * caller.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.model.Configure;
import com.elnenia.xd.user.net.HttpDecor;
import com.elnenia.xd.user.net.HttpScheduler;
import com.elnenia.xd.user.task.GetConfigureListTask;
import com.elnenia.xd.user.task.ITask;
import com.elnenia.xd.user.task.ITaskCallback;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests the app configuration and keeps the last one received. It is held statically, so a
 * controller created later reads the configuration fetched at start.
 */
public class ConfigureManagerImp implements ConfigureManager {
	private static ConfigureManagerImp mInstance = null;
	private static volatile int mRef = 0;
	private static volatile Configure mCurConfigure = null;
	private Context mContext = null;

	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mConfigureCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();

	ConfigureManagerImp(Context con) {
		mContext = con;
		synchronized (this) {
			// Later constructions leave the first instance in place, so the fresh object the
			// factory builds is dropped in favour of it.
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

	private class ConfigureCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			// The entry is removed whatever the result, so a code other than 1 or 2 drops the
			// caller's callback without calling it.
			ManagerCallback statusCallBack = mConfigureCallbackMap.remove(this);
			switch (kResult) {
				case 1:
					// Stored before onSucc, so a caller reading getCurConfigure inside onSucc sees
					// the new value.
					mCurConfigure = (Configure) object;
					if(statusCallBack != null) statusCallBack.onSucc(object);
					break;
				case 2:
					if(statusCallBack != null) statusCallBack.onFail((Exception)object);
					break;
			}
		}
	}

	@Override
	public boolean requestConfigure(ManagerCallback statusCallBack) {
		ConfigureCallback taskCallback = new ConfigureCallback();
		GetConfigureListTask task = new GetConfigureListTask(mContext, taskCallback);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mConfigureCallbackMap.put(taskCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		if(!isSucc){
			mConfigureCallbackMap.remove(taskCallback);
		}
		return isSucc;
	}

	@Override
	public Configure getCurConfigure() {
		return mCurConfigure;
	}
}
