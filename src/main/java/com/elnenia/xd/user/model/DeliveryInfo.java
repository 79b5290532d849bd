/*
 * Serializable contact pair, mobile and realname, both defaulting to empty strings.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class DeliveryInfo implements Serializable
{
	public String mobile = "";
	public String realname = "";
}
