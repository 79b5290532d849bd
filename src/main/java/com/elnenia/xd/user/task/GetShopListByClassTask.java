/*
 * Builds a GET request for the stores of one class and turns the reply into an ArrayList of
 * ShopInfo. The constructor sets the callback, fills params with class_name and the common
 * parameters, and stores the finished request in mHttpUriRequest. parseResponse later reads the
 * reply to that request.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Requests store/store_list: the stores of one store class (ShopClass.name). parseResponse returns
 * the List of ShopInfo in data.store_list, or null on failure.
 */
public class GetShopListByClassTask extends ZhiMaTask {


	public GetShopListByClassTask(ITaskCallback callback, Context context, String class_name) {
		setCallback(callback);
		params.clear();
		params.add(new BasicNameValuePair("class_name", class_name));
		// The common parameters go in after class_name, and the whole list is encoded into the
		// query string at once, so a later change to params does not reach the URL.
		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "store/store_list?"
		             + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		Object returnObj = null;
		try {
			JSONObject obj = new JSONObject(Utils.getContent(response));
			// store_list is parsed only when preProcess accepts the reply; otherwise this method
			// returns null without calling the callback itself.
			if (preProcess(obj)) {
				// store_list is read as a string and then parsed again by Gson. A missing data or
				// store_list key throws a JSONException, which reaches the catch below.
				returnObj = new Gson().fromJson(obj.getJSONObject("data").getString("store_list"),
						new TypeToken<ArrayList<ShopInfo>>(){}.getType());
			}
		} catch (Exception e) {
			// Any failure, from reading the body to Gson mapping, is reported as result 2 with the
			// exception, and the method then returns null.
			getCallBack().onCallBack(this, 2, e);
		}
		Duration.setEnd();
		return returnObj;
	}

}
