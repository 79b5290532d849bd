/*
 * Cart entry for one good: its quantity, category id and checked flag.
 */
package com.elnenia.xd.user.activity.cart;

public class LocalGoods
{
	public int count = 0;
	public String stcId = "";
	public boolean checked = true;
}
