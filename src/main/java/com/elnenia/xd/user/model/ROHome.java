/*
 * Home screen payload of banners, goods categories, the store, navigation entries, topics and a
 * second category list, each non-null by default.
 */
package com.elnenia.xd.user.model;

import java.util.ArrayList;
import java.util.List;

public class ROHome
{
    public List<BannerInfo> banner_list = new ArrayList<BannerInfo>();
    public List<GoodClass> goods_list = new ArrayList<GoodClass>();
    public ShopInfo store = new ShopInfo();
    public List<HomeClass> nav_list = new ArrayList<HomeClass>();
    public List<Topic> topic_list = new ArrayList<Topic>();
    
    public List<GoodClass> cate_list = new ArrayList<GoodClass>();
}
