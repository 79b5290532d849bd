package com.elnenia.xd.user.view;

import android.content.Context;
import android.os.Handler;

import com.elnenia.xd.user.net.HttpDecor;
import com.elnenia.xd.user.task.GetShopListByClassTask;
import com.elnenia.xd.user.task.ITask;
import com.elnenia.xd.user.task.ITaskCallback;

/**
 * Loads the stores of one store class for ShopListActivity. The handler gets MSG_LOAD_SUCC with
 * the List of ShopInfo, or MSG_LOAD_FAIL with the Exception.
 */
public class ShopLoader extends LogicController {

	public static final int MSG_LOAD_SUCC = 1;
	public static final int MSG_LOAD_FAIL = 2;

	public ShopLoader(Context context, Handler uiHandler) {
		super(context, uiHandler);
	}

	public void load(String className) {
		ITask task = new GetShopListByClassTask(new ITaskCallback() {
			@Override
			public void onCallBack(ITask task, int result, Object data) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(result == 1 ? MSG_LOAD_SUCC : MSG_LOAD_FAIL, data));
			}
		}, mContext, className);
		HttpDecor.getHttpScheduler(mContext).asyncConnect(task);
	}
}
