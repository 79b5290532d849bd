package com.elnenia.xd.user.model;

import java.io.Serializable;

public class Subs implements Serializable
{
	/**
	 * money is kept as a String, not a number.
	 */
	public String name = "";
	public String money = "";
}
