package com.elnenia.xd.user.model;

import com.zhimadj.utils.Jackson;

import java.io.Serializable;

public class LiveAreaInfo implements Serializable
{
	private static final long serialVersionUID = -756830737947066891L;
	public String live_area_id = "";
	public String live_area_name = "";
	public String city_name = "";
	public String region_id = "";
	public String region_name = "";
	public String accurate = "";
	/**
	 * distance and accurate are kept as strings, not numbers.
	 */
	public String distance = "";

	/**
	 * Parsing goes through the Jackson helper, unlike the Gson-based fromJson methods in sibling
	 * models.
	 */
	public static LiveAreaInfo fromJson(String response)
	{
		return Jackson.toObject(response, LiveAreaInfo.class);
	}
}
