/*
 * Deletes a saved receiver address by id with a form POST to address/del and reports success with
 * a plain marker string.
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

public class RemoveReceiverAddressTask extends ZhiMaTask {

	public RemoveReceiverAddressTask(ITaskCallback callBack, String address_id, Context context) {
		super.setCallback(callBack);
		params.clear();
		params.add(new BasicNameValuePair("address_id", address_id));
		
		TaskUtil.addCommonParam(context, params, true);
		
		String url = GlobalConstants.BASE_URL + "address/del";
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
		String returnObj = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			if (preProcess(obj)) {
				// The reply body itself is discarded. The string success is the only sign the
				// delete went through, and null means the failure was already reported.
				returnObj =  "success";
			}
		} catch (Exception e) {
			// Reading and JSON errors are reported here; envelope errors were already reported
			// inside preProcess.
			getCallBack().onCallBack(this, 2, e);
		}

		Duration.setEnd();
		return returnObj;
	}

}
