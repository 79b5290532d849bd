/*
 * Pairs a goods id with a quantity, zero by default.
 */
package com.elnenia.xd.user.activity.cart;

public class SubmitGoodsInfo
{
	public String goods_id = "";
	public int num = 0;
}
