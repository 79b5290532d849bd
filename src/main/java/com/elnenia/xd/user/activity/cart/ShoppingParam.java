/*
 * Holds a goods id, quantity and selected state, defaulting to 1.
 */
package com.elnenia.xd.user.activity.cart;

public class ShoppingParam
{
	public String goods_id = "";// 商品id
	public int goods_num = 0;// 数量
	public int selected = 1;//选中状态
}
