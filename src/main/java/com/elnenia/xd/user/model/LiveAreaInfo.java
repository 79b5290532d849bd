/*
 * Serializable residential area record, with city, region, accuracy and distance all kept as
 * strings.
 */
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
	public String distance = "";

	/**
	 * Parses through the Jackson helper, whereas CityInfo, ProfileInfo and ShopInfo parse with
	 * Gson.
	 */
	public static LiveAreaInfo fromJson(String response)
	{
		return Jackson.toObject(response, LiveAreaInfo.class);
	}
}
