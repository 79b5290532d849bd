package com.elnenia.xd.user.model;

import java.util.ArrayList;
import java.util.List;

public class OrderList
{
	/**
	 * list starts empty, not null.
	 */
	public List<Order> list = new ArrayList<Order>();
	public String order_tip = "";
}
