/*
 * Serializable delivery address matched by address_id only in equals and hashCode, so changes to
 * the name, phone or address text keep it equal to an older copy with the same id.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class ReceiverAddress implements Serializable
{
	private static final long serialVersionUID = 1788542309363866344L;
	public String address_id = "";
	public String true_name = "";
	public String mob_phone = "";
	public String live_area_id = "";
	public String live_area_name = "";

	public String address = "";

	/**
	 * Both gender and address_type default to "0", a value outside the codes listed beside them.
	 */
	public String gender = "0";// 1先生／2女士
	public String address_type ="0";//1公司／2社区大门／3单元楼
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

		ReceiverAddress that = (ReceiverAddress) o;

		return !(address_id != null ? !address_id.equals(that.address_id) : that.address_id != null);

	}

	@Override
	public int hashCode()
	{
		return address_id != null ? address_id.hashCode() : 0;
	}
}
