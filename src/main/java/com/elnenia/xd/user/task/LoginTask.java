/*
 * Logs in with a mobile number and an auth code by POSTing a form to user/login. The constructor
 * encodes mobile, authcode, cid and the common parameters as a UTF-8 form body. parseResponse
 * reads data.token, data.uid and the optional data.profile and returns them as a two-element
 * array. It returns null when the reply is rejected or cannot be parsed.
 */
package com.elnenia.xd.user.task;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.ProfileInfo;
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
 * 登录请求，返回 Object[]{(token, uid), ProfileInfo 或 null}
 */
public class LoginTask extends ZhiMaTask {

	public LoginTask(ITaskCallback callback, Context context, String mobile, String authcode, String cid) {
		setCallback(callback);
		params.clear();
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("authcode", authcode));
		params.add(new BasicNameValuePair("cid", cid));
		TaskUtil.addCommonParam(context, params, true);

		String url = GlobalConstants.BASE_URL + "user/login";
		HttpPost httpPost = new HttpPost(url);

		try {
			// Every Java platform supports UTF-8, so this catch is not expected to run; if it did,
			// the request would go out with no body.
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
				// getJSONObject throws when data is missing or is not an object, and that ends in
				// the catch. token and uid are read with optString, so a missing one becomes "".
				JSONObject dataObj = obj.getJSONObject(HTTP_RESULT_FIELD_DATA);
				// The pair order is (token, uid), as in RefreshTokenTask.
				Pair<String, String> data = new Pair<String, String>(dataObj.optString("token"), dataObj.optString("uid"));
				JSONObject profileObj = dataObj.optJSONObject("profile");
				// A reply without a profile object still succeeds, with null in the array's second
				// slot.
				ProfileInfo profileInfo = profileObj != null ? new Gson().fromJson(profileObj.toString(), ProfileInfo.class) : null;
				returnObj = new Object[] { data, profileInfo };
			}
		} catch (Exception e) {
			// The null check means a task with no callback fails quietly and just returns null.
			if (getCallBack() != null) {
				getCallBack().onCallBack(this, 2, e);
			}
		}
		Duration.setEnd();
		return returnObj;
	}
}
