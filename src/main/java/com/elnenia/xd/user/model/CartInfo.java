/*
 * Serializable per-store cart holding fees, state, tip text, amount and a list of promotion
 * groups. Equality and hashing rest on store_id alone, so two carts of the same store match in
 * sets and maps whatever their contents.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CartInfo implements Serializable
{
	private static final long serialVersionUID = 159612266477230382L;
	public String store_id = "";
	public String store_name = "";
	public double express_fee = 0;
	public double order_free_freight = 0;
	public String store_state = "";
	public String cart_express_tip = "";
	public String cart_name = "";
	public double amount = 0;
	public List<PromotionGroup> promotion_group = new ArrayList<PromotionGroup>();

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

		CartInfo cartInfo = (CartInfo) o;

		// Equal when both store_id values are null or both are equal strings; every other field is
		// ignored.
		return !(store_id != null ? !store_id.equals(cartInfo.store_id) : cartInfo.store_id != null);

	}

	@Override
	public int hashCode()
	{
		return store_id != null ? store_id.hashCode() : 0;
	}
}
