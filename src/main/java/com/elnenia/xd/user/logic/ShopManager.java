/*
 * Declares recommendation-info and home-data requests, each answering asynchronously through a
 * ManagerCallback.
 */
package com.elnenia.xd.user.logic;

import com.elnenia.xd.user.com.ComInterface;

public interface ShopManager extends ComInterface {

	boolean getRecomendInfo(ManagerCallback inCallBack, String inRegionId,
			String inLiveAreaId, String inToken);

	boolean getHome(ManagerCallback inCallBack, String inRegionId,String inLiveAreaId,String inToken);
}
