/*
 * Posts only the common parameters to user/refresh_token, then reads token and uid from the
 * reply's data object once preProcess accepts the envelope. Any failure reaches the callback, if
 * one is set, and leaves the result null.
 */
package com.elnenia.xd.user.task;

import android.content.Context;
import android.util.Pair;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * 刷新token请求，返回(token, uid)
 * 
 */
public class RefreshTokenTask extends ZhiMaTask {

	public RefreshTokenTask(ITaskCallback callback, Context context, String token) {
		setCallback(callback);
		params.clear();
		// The body holds only the common parameters; nothing else is added to params.
		TaskUtil.addCommonParam(context, params, true);
		
		String url = GlobalConstants.BASE_URL + "user/refresh_token";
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
				
				// getJSONObject throws if data is absent or is not an object, and that exception
				// goes to the callback.
				JSONObject dataObj = obj.getJSONObject(HTTP_RESULT_FIELD_DATA);
				// optString gives an empty string for a missing token or uid, so a success reply
				// always yields a Pair, possibly with empty members.
				String token = dataObj.optString("token");

				String uid = dataObj.optString("uid");
				Pair<String, String> data = new Pair<String, String>(token, uid);
				returnObj =  data;
			}
		} catch (Exception e) {
			if (getCallBack() != null) {
				getCallBack().onCallBack(this, 2, e);
			}
		}
		
		return returnObj;
	}
}
