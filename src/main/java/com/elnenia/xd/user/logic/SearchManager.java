/*
 * Declares the search operations exposed through the ComInterface factory system: picking and
 * storing a city, hot and past searches, goods search filtered by region, live area and store with
 * a page number, live-area lookup by keyword and city, and a stored list of past locations. Calls
 * that take a ManagerCallback return a boolean status.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.model.CityInfo;
import com.elnenia.xd.user.model.LiveAreaInfo;

import java.util.List;

public interface SearchManager extends ComInterface{
	public boolean getCityList(ManagerCallback statusCallBack);

	public CityInfo getCityInfo(Context context);
	
	public boolean saveCityInfo(Context context, final CityInfo cityInfo);
	
	public boolean getHotSearch(ManagerCallback statusCallBack);
	public boolean getSearchHistory(ManagerCallback statusCallBack);
	public boolean clearSearchHistory(ManagerCallback statusCallBack);
	public boolean addGoodSearchItem(String key);
	public boolean getSearchGoodsList(ManagerCallback statusCallBack,
			String search, String regionId, String liveAreaId, String storeId, int page);
	public boolean getLiveAreaList(ManagerCallback statusCallBack,
			String keyword, String cityId);
	
	public boolean setLocationHistory(Context context, List<LiveAreaInfo> list);
	public List<LiveAreaInfo> getLocationHistory(Context context);
	public void clearLocationHistory(Context context);
}
