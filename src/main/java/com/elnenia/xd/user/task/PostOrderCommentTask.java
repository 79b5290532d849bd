/*
 * Sends an order evaluation as a form POST to order/evaluate: the order number, three scores,
 * delivery and goods feedback, and the free-text comment. The constructor builds the whole request
 * up front. parseResponse reads the JSON reply and returns it only when preProcess accepts the
 * envelope; otherwise it returns null, and the error has already gone to the callback.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PostOrderCommentTask extends ZhiMaTask {

	// 参数
	// 订单编号 order_sn
	// 服务评价等级 service_score
	// 配送评价等级 delivery_score
	// 商品评价等级 goods_score
	// 配送反馈 delivery_detail
	// 商品反馈 goods_detail
	// 评价内容 comment
	public PostOrderCommentTask(ITaskCallback callback, Context context, String order_sn, String service_score, String delivery_score,
			String goods_score, String content, String delivery_detail, String goods_detail) {
		
		setCallback(callback);
		
		// Cleared first so the body carries only this order's fields plus the common ones.
		params.clear();
		params.add(new BasicNameValuePair("order_sn", order_sn));
		params.add(new BasicNameValuePair("service_score", service_score));
		params.add(new BasicNameValuePair("delivery_score", delivery_score));
		params.add(new BasicNameValuePair("goods_score", goods_score));
		params.add(new BasicNameValuePair("delivery_detail", delivery_detail));
		params.add(new BasicNameValuePair("goods_detail", goods_detail));
		// The content argument goes out under the name comment, not content.
		params.add(new BasicNameValuePair("comment", content));

		TaskUtil.addCommonParam(context, params, true);

		String url = GlobalConstants.BASE_URL + "order/evaluate";
		HttpPost httpPost = new HttpPost(url);

		try {
			// An unsupported charset is only logged, leaving the POST without a body.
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
			
			// The reply is returned unchanged as a JSONObject, and callers read any fields from it
			// themselves.
			if (preProcess(obj)) {					
				returnObj =  obj;
			}
		} catch (Exception e) {
			getCallBack().onCallBack(this, 2, e);
		}
		Duration.setEnd();
		return returnObj;
	}

}
