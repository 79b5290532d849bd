/*
 * Serializable order summary for lists, matched by order_sn alone in equals and hashCode. The
 * STATE_ constants are the order_state codes, running from STATE_CANCEL at 0 to STATE_SENDED at
 * 40, so order_state is compared against them.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Order implements Serializable
{
	public static final int STATE_CANCEL = 0;
	public static final int STATE_PAY = 10;
	public static final int STATE_UNCONFIRMED = 20;
	public static final int STATE_CONFIRMED = 25;
	public static final int STATE_SENDING = 30;
	public static final int STATE_SENDED = 40;

	private static final long serialVersionUID = 6444147469392602511L;
	public String order_sn = "";
	public String add_time = "";
	/**
	 * Defaults to 0, the same value as STATE_CANCEL.
	 */
	public int order_state = 0;
	public String order_amount = "";
	public String state_desc = "";

	public String evaluation_state = "";// 0未评价，　默认为０

	public List<OrderGoods> goods_list = new ArrayList<OrderGoods>();
	public String pay_state = "";
	public String user_payable = "";
	public EvaluateTip evaluate_tip = new EvaluateTip();
	public String pay_limit_tip = "";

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

		Order order = (Order) o;

		return !(order_sn != null ? !order_sn.equals(order.order_sn) : order.order_sn != null);

	}

	@Override
	public int hashCode()
	{
		return order_sn != null ? order_sn.hashCode() : 0;
	}
}
