/*
 * Fetches the current user's profile with a GET to user/me, with the token and the common
 * parameters encoded into the query string. The reply's data is mapped to a ProfileInfo with Gson.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.ProfileInfo;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 刷新用户资料，返回{@link ProfileInfo}对象；
 * 
 */
public class RefreshProfileInfoTask extends ZhiMaTask {

	public RefreshProfileInfoTask(ITaskCallback callBack, Context context, String token) {
		setCallback(callBack);
		params.clear();
		params.add(new BasicNameValuePair("token", token));
		
		// Called with false, whereas the POST tasks here pass true.
		TaskUtil.addCommonParam(context, params, false);
		
		String url = GlobalConstants.BASE_URL + "user/me?" + HttpUtils.buildParamListInHttpRequest(params);
		
		mHttpUriRequest = new HttpGet(url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		Object returnObj = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			if (preProcess(obj)) {
				Gson gson = new Gson();
				// getString throws when data is missing, and that is reported like any other parse
				// failure.
				ProfileInfo profileInfo = gson.fromJson(obj.getString(HTTP_RESULT_FIELD_DATA), ProfileInfo.class);					
				returnObj =  profileInfo;
			}
		} catch (Exception e) {
			// The null check lets a task built without a callback drop the error and just return
			// null.
			if (getCallBack() != null) {
				getCallBack().onCallBack(this, 2, e);
			}
		}
		
		return returnObj;
	}

}
