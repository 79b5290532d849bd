/*
 * Asks the server for a verification code for a phone number with a form POST to user/captcha,
 * passing an is_voice flag along with the common parameters. Any data in the reply is mapped to an
 * AuthCode with Gson.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.AuthCode;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RequestAuthcodeTask extends ZhiMaTask {

	public RequestAuthcodeTask(ITaskCallback callback, Context context, String phoneNum, int isVoice) {
		setCallback(callback);
		params.clear();
		BasicNameValuePair pair = new BasicNameValuePair("mobile", phoneNum);
		params.add(pair);
		
		// isVoice is sent as its decimal text; for example, 1 becomes "1".
		BasicNameValuePair isVoicePair = new BasicNameValuePair("is_voice", ""+isVoice);
		params.add(isVoicePair);
		
		TaskUtil.addCommonParam(context, params, true);
		
		
		String url = GlobalConstants.BASE_URL + "user/captcha";		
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
		Object returnObj = null;
		Duration.setStart();
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			if (preProcess(obj)) {
				AuthCode authcode = null; 
				// A success reply without data returns null, the same value a failure returns, so
				// null alone does not mean failure.
				if(obj.has("data")){
					Gson gson = new Gson();
					authcode = gson.fromJson(obj.optString(HTTP_RESULT_FIELD_DATA), AuthCode.class);
				}
				returnObj = authcode;			
			}
		} catch (Exception e) {
			// Guarded so that a missing callback does not throw from inside the catch.
			if (getCallBack() != null) {
				getCallBack().onCallBack(this, 2, e);
			}
		}
		
		return returnObj;
	}
}
