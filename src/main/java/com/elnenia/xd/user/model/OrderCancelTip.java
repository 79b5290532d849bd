package com.elnenia.xd.user.model;

import java.io.Serializable;

public class OrderCancelTip implements Serializable
{
	/**
	 * Both fields default to empty strings rather than null.
	 */
	public String tel = "";
	public String tip = "";
}
