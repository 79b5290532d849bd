/*
 * Sends a logout POST to user/logout with the given token and the common parameters as a UTF-8
 * form. parseResponse returns an empty string when preProcess accepts the reply and null
 * otherwise, so callers tell success from failure by null, not by content.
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

/**
 * 退出登录请求
 */
public class LogoutTask extends ZhiMaTask {

	/**
	 * The stored token is already cleared when this runs, so the token argument is sent and
	 * addCommonParam gets false.
	 */
	public LogoutTask(ITaskCallback callback, Context context, String token) {
		setCallback(callback);
		params.clear();
		params.add(new BasicNameValuePair("token", token));
		TaskUtil.addCommonParam(context, params, false);

		String url = GlobalConstants.BASE_URL + "user/logout";
		HttpPost httpPost = new HttpPost(url);

		try {
			// UTF-8 is always available, so this catch is not expected to run.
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
				// "" only marks success; nothing in the reply's data is read.
				returnObj = "";
			}
		} catch (Exception e) {
			// A parse failure reaches the callback as result 2 only when a callback was set.
			if (getCallBack() != null) {
				getCallBack().onCallBack(this, 2, e);
			}
		}
		Duration.setEnd();
		return returnObj;
	}
}
