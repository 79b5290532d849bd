/*
 * Builds a form POST to the server's address/modify endpoint carrying every field of a
 * ReceiverAddress, and turns the JSON reply into a result. The constructor fills the inherited
 * params list and stores the finished request in the inherited mHttpUriRequest. parseResponse then
 * checks the reply envelope through preProcess and hands back the reply only when it passes.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.ReceiverAddress;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ModifyReceiverAddressTask extends ZhiMaTask {

	public ModifyReceiverAddressTask(ITaskCallback callBack, ReceiverAddress address, Context context) {
		super.setCallback(callBack);
		// params is inherited and may still hold values from earlier use, so it is emptied before
		// the address fields go in.
		params.clear();
		params.add(new BasicNameValuePair("address_id", address.address_id));
		params.add(new BasicNameValuePair("true_name", address.true_name));
		params.add(new BasicNameValuePair("mob_phone", address.mob_phone));
		params.add(new BasicNameValuePair("live_area_name", address.live_area_name));
		params.add(new BasicNameValuePair("live_area_id", address.live_area_id));
		params.add(new BasicNameValuePair("address", address.address));
		params.add(new BasicNameValuePair("gender", address.gender));
		params.add(new BasicNameValuePair("address_type", address.address_type));
		
		// Common parameters are appended after the address fields, so they come last in the
		// encoded body.
		TaskUtil.addCommonParam(context, params, true);
		
		String url = GlobalConstants.BASE_URL + "address/modify";
		HttpPost httpPost = new HttpPost(url);

		try {
			// If the charset were unsupported, the exception is only printed and the POST goes out
			// with no body.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mHttpUriRequest = httpPost;
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		Object returnObj = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			// On success the whole reply object is returned. On an error code, preProcess has
			// already told the callback and null is returned.
			if (preProcess(obj)) {					
				returnObj =  obj;
			}
		} catch (Exception e) {
			// An unreadable body or JSON that fails to parse ends up here and is passed to the
			// callback, leaving the result null.
			getCallBack().onCallBack(this, 2, e);
		}

		Duration.setEnd();
		return returnObj;
	}
}
