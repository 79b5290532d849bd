/*
 * Requests payment parameters for an order with a GET to payment/pay_req on the HTTPS base URL,
 * with all parameters in the query string. It maps data.params into a WeixinPrepayInfo with Gson.
 * A success envelope without usable params is still treated as a failure.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.WeixinPrepayInfo;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PrePayTask extends ZhiMaTask {

	// 参数
	// 订单编号 order_sn
	// 支付类型 pay_from

	public PrePayTask(ITaskCallback callback, Context context, String orderNo, int payFrom) {
		setCallback(callback);
		
		params.clear();
		params.add(new BasicNameValuePair("pay_from", "" + payFrom));
		params.add(new BasicNameValuePair("order_sn", orderNo));
		
		TaskUtil.addCommonParam(context, params, true);
		// Unlike the POST tasks, this one encodes the common parameters into the URL, so they
		// appear in the request line.
		String url = GlobalConstants.BASE_URL_HTTPS + "payment/pay_req?" +
				HttpUtils.buildParamListInHttpRequest(params);
		
		mHttpUriRequest = new HttpGet(url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Object returnObj = null;
		Duration.setStart();

		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			
			if (preProcess(obj)) {
				Gson gson = new Gson();				

				JSONObject data = obj.optJSONObject("data");
				WeixinPrepayInfo wxPrepayInfo = null;
				if(data != null)
				    wxPrepayInfo = gson.fromJson(data.optString("params"), WeixinPrepayInfo.class);
				Duration.setEnd();
				if (wxPrepayInfo != null){
					returnObj = wxPrepayInfo;
				}
				else {
					// If the envelope succeeded but there are no usable params, the callback gets
					// a bare Exception with no message and null is returned.
					getCallBack().onCallBack(this, 2, new Exception());
				}
				// Returns early because Duration.setEnd has already run on this path.
				return returnObj;
			}
			else {
				returnObj = null;
			}
		} catch (Exception e) {
			getCallBack().onCallBack(this, 2, e);
		}
		Duration.setEnd();

		return returnObj;
	}

}
