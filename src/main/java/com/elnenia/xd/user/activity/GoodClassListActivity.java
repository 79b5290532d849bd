/*
 * Nests a serializable holder for a voucher's limit and price, both kept as strings.
 */
package com.elnenia.xd.user.activity;

import java.io.Serializable;

public class GoodClassListActivity extends GoodClassListBaseActivity
{
	public class SuggestVoucher implements Serializable
	{
		private static final long serialVersionUID = 3567739515231978551L;
		public String voucher_limit;
		public String voucher_price;
	}
}
