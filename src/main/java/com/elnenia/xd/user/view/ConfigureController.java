/*
 * Requests the app configuration through ConfigureManager and reads the current one back with
 * getConfigure. Failed requests are retried from a background thread, with one retry count kept
 * for the controller's lifetime.
 */
package com.elnenia.xd.user.view;

import android.content.Context;
import android.os.Handler;

import com.elnenia.xd.user.logic.ConfigureManager;
import com.elnenia.xd.user.logic.ConfigureManagerFactory;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.model.Configure;

public class ConfigureController extends LogicController{

	private ConfigureManager mConfigureManager;
	public ConfigureController(Context context, Handler uiHandler) {
		super(context, uiHandler);
		mCurRetryTimes = 0;
		mConfigureManager = (ConfigureManager)ConfigureManagerFactory.createInterface(context);
	}

	/**
	 * onSucc does nothing, so callers read the configuration through getConfigure.
	 */
	public void init(){
		mConfigureManager.requestConfigure(configureCallback);
	}
	
	public Configure getConfigure(){
		return mConfigureManager.getCurConfigure();
	}
	
	/**
	 * Only set to 0 when the controller is built, so the three retries are shared by all init
	 * calls on one instance.
	 */
	private int mCurRetryTimes = 0;
	private ManagerCallback configureCallback = new ManagerCallback() {
		
		@Override
		public void onSucc(Object result) {
		}
		
		@Override
		public void onFail(Exception e) {
			// A failed request is tried again 5 s later, up to three times.
			if(mCurRetryTimes<3){
				mCurRetryTimes++;
				// The sleep runs on a new thread so the thread that delivered the failure is not
				// blocked for 5 s.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
						mConfigureManager.requestConfigure(configureCallback);
					}
				}).start();
			}
		}
	};
	
}
