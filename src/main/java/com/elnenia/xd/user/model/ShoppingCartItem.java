/*
 * Pairs a goods object with its cart quantity and a checked flag; equality and hash depend on the
 * goods alone.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class ShoppingCartItem implements Serializable {

	private static final long serialVersionUID = -1884508491129694994L;

	public GoodInfo goodInfo;
	public int num;
	public boolean isChecked = true;
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ShoppingCartItem that = (ShoppingCartItem) o;

		// Quantity and the checked flag are ignored, so list lookups match any entry holding equal
		// goods.
		if (goodInfo != null ? !goodInfo.equals(that.goodInfo) : that.goodInfo != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return goodInfo != null ? goodInfo.hashCode() : 0;
	}

}
