/*
 * Declares the payment steps: fetching Alipay or WeChat prepay data for an order number, then
 * handing WeChat prepay data to the WeChat app.
 */
package com.elnenia.xd.user.logic;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.model.WeixinPrepayInfo;

public interface PayManager extends ComInterface {
	public boolean prePayByAli(ManagerCallback callback, String orderNo);
	public boolean prePayByWeChat(ManagerCallback callback, String orderNo);
	public boolean payByWeChat(ManagerCallback callback, WeixinPrepayInfo prepayInfo);
}
