/*
 * Serializable store profile with state, fees, rating, activities, a category list, a delivery
 * flag and a suggested voucher, read from and written to JSON with Gson. store_state is a string
 * that is compared with the STATE_ string constants.
 */
package com.elnenia.xd.user.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.List;

public class ShopInfo implements Serializable
{
	public static final String STATE_CLOSE = "0";
	public static final String STATE_RESTING = "3";

	private static final long serialVersionUID = -5229622013324538861L;
	public String store_id = "";
	public String store_name = "";
	public String store_label = "";
	public String store_notice = "";
	public String store_state = "";
	public String store_grade = "";
	/**
	 * An int here, while CartInfo keeps express_fee as a double.
	 */
	public int express_fee = 0;
	public float order_min_price = 0;

	public int store_sales = 0;
	public float praise_rate = 0;

	public static class DiscountInfo implements Serializable
	{
		private static final long serialVersionUID = -1312997032783612873L;
		public String image;
		public String show;
		public String type;
	}

	public List<DiscountInfo> activities;

	public String state_desc = "";
	public String start_working = "";
	/**
	 * Unlike the snake_case fields, default Gson maps this field by its own name, mGoodClassList,
	 * so JSON must use that key.
	 */
	public List<GoodClass> mGoodClassList;
	public int delivery = 1;
	public SuggestVoucher suggest_voucher;

	public static ShopInfo fromJson(String response)
	{
		Gson gson = new Gson();
		return gson.fromJson(response, ShopInfo.class);
	}

	public static ShopInfo fromJson(JsonObject jsonObject)
	{
		Gson gson = new Gson();
		return gson.fromJson(jsonObject, ShopInfo.class);
	}

	public String toJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
