/*
 * Serializable prepay parameter set parsed with Gson; each field fills only from a JSON key of the
 * exact same name, such as packageValue, and stays null otherwise.
 */
package com.elnenia.xd.user.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class WeixinPrepayInfo implements Serializable
{

	private static final long serialVersionUID = -5204936513320733970L;

	public String appid;
	public String partnerid;
	public String prepayid;
	public String packageValue;
	public String noncestr;
	public String timestamp;
	public String sign;

	public static WeixinPrepayInfo fromJson(String response)
	{
		Gson gson = new Gson();
		return gson.fromJson(response, WeixinPrepayInfo.class);
	}
}
