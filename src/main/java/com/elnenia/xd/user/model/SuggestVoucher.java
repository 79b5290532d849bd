/*
 * Serializable holder for a store's suggested voucher price and limit strings.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class SuggestVoucher implements Serializable {

	private static final long serialVersionUID = 3567739515231978551L;
	public String voucher_price;
	public String voucher_limit;
}
