/*
 * Nearby live areas list with their city, both non-null by default.
 */
package com.elnenia.xd.user.model;

import java.util.ArrayList;
import java.util.List;

public class NearAreas
{
	public List<LiveAreaInfo> list = new ArrayList<LiveAreaInfo>();
	public CityInfo city_info = new CityInfo();
}
