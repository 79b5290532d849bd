/*
 * Serializable goods line of an Order entry; even goods_num is a string.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class OrderGoods implements Serializable
{
	public String order_id = "";
	public String goods_id = "";
	public String goods_name = "";
	public String goods_image = "";
	public String goods_num = "";
}
