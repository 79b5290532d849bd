/*
 * Asks CartManager for cart goods info and relays the answer to the UI handler as a message:
 * MSG_GET_CART_GOODSINFO_SUCC with the result, or MSG_GET_CART_GOODSINFO_FAIL with the exception.
 */
package com.elnenia.xd.user.view;

import android.content.Context;
import android.os.Handler;

import com.elnenia.xd.user.logic.CartManager;
import com.elnenia.xd.user.logic.CartManagerFactory;
import com.elnenia.xd.user.logic.ManagerCallback;

public class CartController extends LogicController {

	public static final int MSG_GET_CART_GOODSINFO_SUCC = 10;
	public static final int MSG_GET_CART_GOODSINFO_FAIL = 11;

	private CartManager mManager;
	
	/**
	 * One shared callback serves every getCartGoodsInfos call; with no UI handler the outcome is
	 * dropped.
	 */
	private ManagerCallback mGetCartGoodsInfoListCallback = new ManagerCallback() {

		@Override
		public void onSucc(Object result) {
			if(mUiHandler!=null)
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_CART_GOODSINFO_SUCC, result));
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null)
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_GET_CART_GOODSINFO_FAIL, e));
		}
		
	};
	
	public CartController(Context context, Handler uiHandler) {
		super(context, uiHandler);
		mManager = (CartManager) CartManagerFactory.createInterface(mContext);
	}

	/**
	 * goods_ids and store_id are passed through unchanged; the result reaches the UI only as a
	 * message.
	 */
	public void getCartGoodsInfos(String goods_ids,String store_id) {
		mManager.getCartsGoodsInfo(mGetCartGoodsInfoListCallback,goods_ids,store_id);
	}	
}
