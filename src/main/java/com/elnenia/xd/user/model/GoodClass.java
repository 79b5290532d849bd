/*
 * Serializable goods category that can nest, holding its own goods and child categories; ROHome
 * and RecommendInfo keep lists of it.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoodClass implements Serializable
{
	/**
	 * Starts at -1, outside any valid list index, until a position is assigned.
	 */
	public int goodsGroupIndex = -1;
	public String stc_id = "";
	public String stc_name = "";
	public String stc_parent_id = "";
	public String level = "";
	public String stc_state = "";// 0 代表关闭 1 代表开启
	public int order_goods_limit = 0;// 0 代表不限购

	public List<GoodInfo> goods_list = new ArrayList<GoodInfo>();
	public List<GoodClass> children = new ArrayList<GoodClass>();
}
