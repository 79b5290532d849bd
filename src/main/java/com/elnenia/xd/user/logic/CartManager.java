package com.elnenia.xd.user.logic;

import com.elnenia.xd.user.com.ComInterface;

/**
 * Asks the server for the priced contents of the local cart. Returns whether the request was
 * started; the List<CartInfo> arrives through the ManagerCallback.
 */
public interface CartManager extends ComInterface {
	public boolean getCartsGoodsInfo(ManagerCallback callBack, String goods_ids, String store_id);
}
