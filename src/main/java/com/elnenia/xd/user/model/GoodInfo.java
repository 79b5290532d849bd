/*
 * Serializable goods item with prices, promotion labels, order limits, stock and sale state.
 * Equality and hashCode both use goods_id alone, so the same goods taken from different lists
 * match in collections. Prices and sale counts are kept as strings, while the box count and box
 * price are floats.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoodInfo implements Serializable
{
	public String goods_id = "";
	public String goods_name = "";
	public String goods_image = "";
	public String goods_marketprice = "";
	public int is_free=0;

	/**
	 * Never null by default: a fresh PromotionProfit carries the default colors and empty texts.
	 */
	public PromotionProfit act_flag = new PromotionProfit();
	public List<PromotionProfit> profit_list = new ArrayList<PromotionProfit>();

	public String goods_salenum = "";
	public String month_salenum = "";
	public String goods_price = "";// 现价

	public float box_num = 0;
	public float box_price = 0;
	public int goods_min_ordernum = 0;//起卖数
	public int goods_max_ordernum = 0;//限购数
	public String stc_id = "";
	public String store_id = "";
	public String store_name = "";
	public int goods_storage = 0;
	public String goods_unit = "";
	
	public String goods_desc="";
	public int goods_num=0;
	
	public String goods_image_big = "";

	public int goods_state = 0;
	public String sell_time = "";

	public int selected = 1;

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		GoodInfo goodInfo = (GoodInfo) o;

		// Null-safe id comparison: two null ids count as equal, and a null id never equals a
		// non-null one.
		return !(goods_id != null ? !goods_id.equals(goodInfo.goods_id) : goodInfo.goods_id != null);

	}

	/**
	 * Kept on goods_id to match equals. A null id hashes to 0.
	 */
	@Override
	public int hashCode()
	{
		return goods_id != null ? goods_id.hashCode() : 0;
	}
}
