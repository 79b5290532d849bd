package com.elnenia.xd.user.model;

import java.io.Serializable;

/**
 * Both fields start as empty strings, never null.
 */
public class DeliveryInfo implements Serializable
{
	public String mobile = "";
	public String realname = "";
}
