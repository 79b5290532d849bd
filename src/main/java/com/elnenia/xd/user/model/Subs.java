/*
 * Serializable name and money string pair, kept in lists by OrderDetail and PreSubmitOrder.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class Subs implements Serializable
{
	public String name = "";
	public String money = "";
}
