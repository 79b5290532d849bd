/*
 * Serializable voucher matched by voucher_id in equals and hashCode, with every field null or zero
 * until parsed.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class Voucher implements Serializable
{
	private static final long serialVersionUID = -5305796970982221308L;
	public String voucher_id;
	public String voucher_code;
	public String voucher_title;
	public String voucher_desc;
	public float voucher_price;
	public String voucher_limit;
	public String voucher_store_property;
	public String voucher_start_date;
	public String voucher_end_date;
	public String pay_form;
	public int voucher_state;
	public String state_desc;
	public String can_use;
	public String create_at;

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

		Voucher voucher = (Voucher) o;

		return !(voucher_id != null ? !voucher_id.equals(voucher.voucher_id) : voucher.voucher_id != null);

	}

	@Override
	public int hashCode()
	{
		return voucher_id != null ? voucher_id.hashCode() : 0;
	}

	/**
	 * Makes one of two tests: with showSelect true it needs can_use to equal "1", and a null
	 * can_use fails; otherwise it needs voucher_state to be 1 and ignores can_use.
	 */
	public boolean canUse(boolean showSelect)
	{
		if (showSelect)
		{
			return "1".equals(can_use);
		}
		return voucher_state == 1;
	}
}
