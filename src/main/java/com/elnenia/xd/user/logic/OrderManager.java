/*
 * Declares the order operations: a page of the list, one order by order_sn, its comments, a
 * pre-submission and a submission of goods from a shop, and a cancel. As a ComInterface it also
 * carries release and getInstance.
 */
package com.elnenia.xd.user.logic;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.model.ReceiverAddress;

/**
 * Order list, detail, comment, submission and cancel. Each method returns whether the request was
 * started; results arrive through the ManagerCallback.
 */
public interface OrderManager extends ComInterface {
	public boolean getOrderList(ManagerCallback callBack, int page);

	public boolean getOrderDetail(ManagerCallback callback, String order_sn);

	public boolean postOrderComments(ManagerCallback callback, String order_sn,
			String service_score, String delivery_score, String goods_score,
			String content, String delivery_detail, String goods_detail);

	public boolean postPreSubmitOrder(ManagerCallback callback, String shop_id,
			String goods_list, String voucher_id);

	/**
	 * The delivery address is passed both as address_id and as a ReceiverAddress object.
	 */
	public boolean postSubmitOrder(ManagerCallback callback, String shop_id,
			String expect_time, String address_id, String order_message,
			String goods_list, String voucher_id, ReceiverAddress address,
			String force_submit, String payment);

	public boolean cancelOrder(ManagerCallback callback, String order_sn, String flag);
}
