/*
 * Asks the server to price an order before it is placed. The goods list, store and chosen voucher
 * go as a form POST to order/prepare_order, and the reply's data field is mapped to a
 * PreSubmitOrder with Jackson. Errors from the envelope, from reading or from mapping all reach
 * the callback, and parseResponse then returns null.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.PreSubmitOrder;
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

public class PostPreSubmitOrderTask extends ZhiMaTask {

	// 参数
	// 商品列表 goods_list
	// 店铺ID store_id
	// 指定卡券 voucher_id
	public PostPreSubmitOrderTask(ITaskCallback callback, Context context, String shop_id, String goods_list,
			String voucher_id) {
		
		setCallback(callback);
		
		params.clear();
		params.add(new BasicNameValuePair("goods_list", goods_list));
		// The shop_id argument is sent under the name store_id.
		params.add(new BasicNameValuePair("store_id", shop_id));
		params.add(new BasicNameValuePair("voucher_id", voucher_id));
		
		TaskUtil.addCommonParam(context, params, true);
		
		String url = GlobalConstants.BASE_URL + "order/prepare_order";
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
				// data is read as a string and handed to Jackson. A missing data field throws here
				// and is reported like any other failure.
				returnObj =  Jackson.toObject(obj.getString(HTTP_RESULT_FIELD_DATA), PreSubmitOrder.class);
			}
		} catch (Exception e) {
			getCallBack().onCallBack(this, 2, e);
		}
		Duration.setEnd();
		return returnObj;
	}
}
