/*
 * Serializable order preview before submit, covering the address, fee strings, goods, subtotal
 * lines, delivery time choices, vouchers and a goods exception. The payment and reserve constants
 * are string codes matched against string fields such as need_reserve.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PreSubmitOrder implements Serializable
{
	public static final String PAYMENT_DEFAULT = "0";
	public static final String PAYMENT_ONLINE = "1";
	public static final String NEED_RESERVE = "1";
	private static final long serialVersionUID = 5044902378172320511L;
	public ReceiverAddress address = new ReceiverAddress();
	public float box_fee = 0;
	public String shipping_fee = "";
	public String order_fee = "";
	public String order_amount = "";
	public String sub_amount = "";

	public String voucher_id = "";
	/**
	 * The only list here without a default, so it is null until set.
	 */
	public ArrayList<GoodInfo> goods_list;
	public ArrayList<Subs> subs = new ArrayList<Subs>();
	public ArrayList<ExpressTime> express_times = new ArrayList<ExpressTime>();
	public List<Voucher> voucher_list = new ArrayList<Voucher>();
	public String can_use_voucher = "";// 0 不可以使用优惠券1
	public String voucher_tips = "";
	public String voucher_use_tips = "";
	public GoodsException exception = new GoodsException();
	public String need_reserve = "0";
	public String act_tip = "";
}
