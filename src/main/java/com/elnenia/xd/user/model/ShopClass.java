/*
 * Serializable shop category entry with display name, image, jump target and extra data, converted
 * to and from JSON with Gson. Both fromJson overloads log the parsed jump value before returning
 * the result.
 */
package com.elnenia.xd.user.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zhimadj.utils.LogUtils;

import java.io.Serializable;
import java.util.HashMap;

public class ShopClass implements Serializable
{

	private static final long serialVersionUID = -6862710524519046714L;
	public String name;
	public String show_name;
	public String image;
	public String jump;
	public HashMap<String, String> extra_data;

	public static ShopClass fromJson(String response)
	{
		Gson gson = new Gson();
		ShopClass result = gson.fromJson(response, ShopClass.class);
		LogUtils.d("???????????????????????????2" + result.jump);
		return result;
	}

	public static ShopClass fromJson(JsonObject jsonObject)
	{
		Gson gson = new Gson();
		ShopClass result = gson.fromJson(jsonObject, ShopClass.class);
		LogUtils.d("???????????????????????????" + result.jump);
		return result;
	}

	/**
	 * Produces JSON that either fromJson overload can read back.
	 */
	public String toJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}

}
