/*
 * Serializable full order view with goods, fees, addresses, state texts, payment flags, cancel
 * reasons and red packet data, matched by order_sn alone in equals and hashCode.
 * parseOrderEvaluation is a standalone static helper that turns a numeric score into a Chinese
 * rating label.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderDetail implements Serializable
{
	private static final long serialVersionUID = 499796932751638812L;

	/**
	 * Values for the string field pay_state; because they are strings, compare them with equals
	 * rather than ==.
	 */
	public static final String PAY_STATE_NOT = "0";
	public static final String PAY_STATE_YES = "1";
	public static final String PAY_STATE_HAS = "2";

	public List<GoodInfo> goods_list = new ArrayList<GoodInfo>();
	public String store_id = "";
	public String store_name = "";
	public String order_sn = "";
	public String order_amount = "";
	public String order_fee = "";

	public String order_message = "";
	/**
	 * A float, while the other money fields here are strings.
	 */
	public float box_fee = 0;
	public String shipping_fee = "";
	public String add_time = "";
	public String expect_time = "";
	public int order_state = 0;
	public String state_desc = "";
	public String state_remark = "";
	public ReceiverAddress receiver_address = new ReceiverAddress();
	public OrderAddress location = new OrderAddress();
	public List<Subs> subs = new ArrayList<Subs>();
	public String service_phone = "";
	public DeliveryInfo delivery_info = new DeliveryInfo();
	public EvaluationInfo evaluation_info = new EvaluationInfo();

	public String evaluation_state = "";// 0未评价

	public String pay_state = "";
	public String can_online_pay = "";// 0订单可以在线支付1
	public String user_payable = "";// 0用户实际支付使用现金0
	public String can_cancel = "";// 0不可以取消订单1
	public OrderCancelTip cancel_tip = new OrderCancelTip();
	public EvaluateTip evaluate_tip = new EvaluateTip();
	public String pay_limit_tip = "";
	/**
	 * Starts null, unlike the other nested fields, which get default instances.
	 */
	public String[][] cancel_reasons;
	public int has_redpack = 0;// 0 不成功 1成功
	public RedPack redpack_info = new RedPack();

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

		OrderDetail that = (OrderDetail) o;

		return !(order_sn != null ? !order_sn.equals(that.order_sn) : that.order_sn != null);

	}

	@Override
	public int hashCode()
	{
		return order_sn != null ? order_sn.hashCode() : 0;
	}

	/**
	 * Thresholds fall through from 5 downward: 4 gives the second label, 7 still gives the top
	 * label, and 0 or any negative value gives the unrated label.
	 */
	public static String parseOrderEvaluation(int num)
	{
		String ret;

		if (num >= 5)
		{
			ret = "非常好";
		}
		else if (num >= 4)
		{
			ret = "好";
		}
		else if (num >= 3)
		{
			ret = "一般";
		}
		else if (num >= 2)
		{
			ret = "差";
		}
		else if (num >= 1)
		{
			ret = "非常差";
		}
		else
		{
			ret = "未评分";
		}

		return ret;
	}
}
