/*
 * Serializable tel and tip strings, held by OrderDetail as cancel_tip.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class OrderCancelTip implements Serializable
{
	public String tel = "";
	public String tip = "";
}
