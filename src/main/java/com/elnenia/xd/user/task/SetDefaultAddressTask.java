/*
 * Marks one saved address as the default with a form POST to address/set_default, carrying its id
 * plus the common parameters. The raw JSON reply is returned when the server accepts it.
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

public class SetDefaultAddressTask extends ZhiMaTask {

	public SetDefaultAddressTask(ITaskCallback callBack, Context context, String address_id) {
		super.setCallback(callBack);
		params.clear();
		params.add(new BasicNameValuePair("address_id", address_id));
		
		TaskUtil.addCommonParam(context, params, true);
		
		String url = GlobalConstants.BASE_URL + "address/set_default";
		HttpPost httpPost = new HttpPost(url);

		try {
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
			
			if (preProcess(obj)) {					
				// Returns the whole reply object, and callers that need fields read them from it.
				returnObj =  obj;
			}
		} catch (Exception e) {
			// Null is returned after the exception has been handed to the callback.
			getCallBack().onCallBack(this, 2, e);
		}
		Duration.setEnd();

		return returnObj;
	}

}
