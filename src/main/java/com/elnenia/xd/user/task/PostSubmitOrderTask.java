/*
 * Places an order with a form POST to order/do_order and maps the reply's data to an OrderDetail.
 * The constructor chooses how the delivery address is sent, leaves out payment when it is "0", and
 * appends the common parameters last. parseResponse gates on preProcess and reports a mapping
 * failure as a server error with its own message.
 */
package com.elnenia.xd.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.model.OrderDetail;
import com.elnenia.xd.user.model.ReceiverAddress;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;
import com.zhimadj.utils.Jackson;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PostSubmitOrderTask extends ZhiMaTask {

	// 参数
	// 订单留言 order_message
	// 支付方式 payment
	// 预约送达时间 expect_time
	// 地址信息 address_id
	// 指定卡券 voucher_id
	public PostSubmitOrderTask(ITaskCallback callback, Context context, String shop_id, String expect_time,
			String address_id, String order_message, String goods_list, String voucher_id, ReceiverAddress address, String force_submit, String payment) {

		setCallback(callback);

		params.clear();
		params.add(new BasicNameValuePair("expect_time", expect_time));
		// 没有地址ID时直接提交地址内容
		if (TextUtils.isEmpty(address_id)) {
			if (address != null) {
				params.add(new BasicNameValuePair("true_name", address.true_name));
				params.add(new BasicNameValuePair("mob_phone", address.mob_phone));
				params.add(new BasicNameValuePair("live_area_id", address.live_area_id));
				params.add(new BasicNameValuePair("live_area_name", address.live_area_name));
				params.add(new BasicNameValuePair("address", address.address));
				params.add(new BasicNameValuePair("gender", address.gender));
				params.add(new BasicNameValuePair("address_type", address.address_type));
			}
		} else {
			// With an address_id present, the inline address fields are skipped even if an address
			// object was passed.
			params.add(new BasicNameValuePair("address_id", address_id));
		}
		params.add(new BasicNameValuePair("order_message", order_message));
		params.add(new BasicNameValuePair("goods_list", goods_list));
		params.add(new BasicNameValuePair("store_id", shop_id));
		params.add(new BasicNameValuePair("voucher_id", voucher_id));
		params.add(new BasicNameValuePair("force_submit", force_submit));
		// A payment of "0" leaves the field out entirely. Any other value, including null, adds
		// it; for example "2" goes out as payment=2.
		if (!"0".equals(payment)) {
			params.add(new BasicNameValuePair("payment", payment));
		}
		
		TaskUtil.addCommonParam(context, params, true);

		String url = GlobalConstants.BASE_URL + "order/do_order";
		HttpPost httpPost = new HttpPost(url);

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mHttpUriRequest = httpPost;
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Object returnObj = null;
		Duration.setStart();

		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			
			if (preProcess(obj)) {					
				// This inner catch handles a reply that passed preProcess but whose data cannot be
				// mapped. It turns that failure into ServerException code 1 with the message
				// 下单失败！, so the callback sees that message rather than the parsing error, and the
				// result stays null.
				try {
					returnObj = Jackson.toObject(obj.getString(HTTP_RESULT_FIELD_DATA), OrderDetail.class);
				} catch (Exception e) {
					e.printStackTrace();
					getCallBack().onCallBack(this, 2, new ServerException(1, "下单失败！"));
				}
			}
		} catch (Exception e) {
			// Failures before or inside envelope parsing, such as an unreadable body or invalid
			// JSON, are passed on as the original exception.
			getCallBack().onCallBack(this, 2, e);
		}
		Duration.setEnd();
		return returnObj;
	}

}
