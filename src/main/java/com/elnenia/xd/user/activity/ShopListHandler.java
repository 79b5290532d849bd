package com.elnenia.xd.user.activity;

import android.os.Handler;
import android.os.Message;

import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.view.ShopLoader;

import java.util.List;

/**
 * ShopListActivity's handler: the stores ShopLoader brings fill its list, and a failure shows its
 * error page, whose button loads them again.
 */
public class ShopListHandler extends Handler {

	private ShopListActivity activity;

	public ShopListHandler(ShopListActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case ShopLoader.MSG_LOAD_SUCC:
			activity.shopList.clear();
			activity.shopList.addAll((List<ShopInfo>) msg.obj);
			activity.adapter.notifyDataSetChanged();
			activity.showDataLayout();
			break;
		case ShopLoader.MSG_LOAD_FAIL:
			activity.showErrorLayout(msg.obj instanceof ServerException ? BasicActivity.ERROR_TYPE_SERVER : BasicActivity.ERROR_TYPE_WIFI);
			break;
		default:
			break;
		}
	}
}
