/*
 * Serializable location tag of an order, matched by live_area_id only, so live_area_name and
 * region_id never affect equality or hashing. Fields start null, and a null id equals only another
 * null id.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class OrderAddress implements Serializable
{

	private static final long serialVersionUID = 2119135626700727259L;
	public String live_area_id;
	public String live_area_name;
	public String region_id;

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

		OrderAddress that = (OrderAddress) o;

		return !(live_area_id != null ? !live_area_id.equals(that.live_area_id) : that.live_area_id != null);

	}

	@Override
	public int hashCode()
	{
		return live_area_id != null ? live_area_id.hashCode() : 0;
	}

}
