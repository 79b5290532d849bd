/*
 * Page of Order entries plus one order_tip string.
 */
package com.elnenia.xd.user.model;

import java.util.ArrayList;
import java.util.List;

public class OrderList
{
	public List<Order> list = new ArrayList<Order>();
	public String order_tip = "";
}
