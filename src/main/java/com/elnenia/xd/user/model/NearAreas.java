package com.elnenia.xd.user.model;

import java.util.ArrayList;
import java.util.List;

public class NearAreas
{
	public List<LiveAreaInfo> list = new ArrayList<LiveAreaInfo>();
	/**
	 * Both fields start non-null, so an empty result needs no null checks.
	 */
	public CityInfo city_info = new CityInfo();
}
