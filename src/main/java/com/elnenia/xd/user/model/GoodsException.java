/*
 * Serializable tip text plus an action code telling what to drop, defaulting to 0.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class GoodsException implements Serializable
{
	public String tip = "";
	public int action = 0;// 0 取消该商品 1 取消下单勾选 2 取消所有可参与活动的优惠券
}
