/*
 * Serializable city id and name, parsed from a JSON string by a fresh Gson instance in fromJson.
 */
package com.elnenia.xd.user.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class CityInfo implements Serializable
{
	private static final long serialVersionUID = 3325450523836593895L;
	public String city_id = "";
	public String city_name = "";

	public static CityInfo fromJson(String response)
	{
		Gson gson = new Gson();
		return gson.fromJson(response, CityInfo.class);
	}
}
