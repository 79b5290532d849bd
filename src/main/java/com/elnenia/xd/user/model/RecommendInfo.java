/*
 * Recommendation payload of banners, goods categories, a flat SimpleGoodClass list and the store,
 * none null by default.
 */
package com.elnenia.xd.user.model;

import java.util.ArrayList;
import java.util.List;

public class RecommendInfo
{
	public List<BannerInfo> banner_list = new ArrayList<BannerInfo>();
	public List<GoodClass> goods_list = new ArrayList<GoodClass>();
	public List<SimpleGoodClass> all_goods_list = new ArrayList<SimpleGoodClass>();
	public ShopInfo store = new ShopInfo();
}
