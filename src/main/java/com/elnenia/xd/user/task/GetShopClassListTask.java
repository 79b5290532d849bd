/*
 * Fetches the store categories for a region and live area and returns them as a list of ShopClass.
 * The constructor builds the GET query from the token, region and live area plus the common
 * parameters. parseResponse returns null when preProcess rejects the reply or parsing fails; a
 * parse failure is reported through the callback.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.ShopClass;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GetShopClassListTask extends ZhiMaTask {


	public GetShopClassListTask(ITaskCallback callback, Context context, String region_id,String live_area_id, String token) {
		setCallback(callback);
		params.clear();
		params.add(new BasicNameValuePair("token", token));

		params.add(new BasicNameValuePair("region_id", region_id));

		params.add(new BasicNameValuePair("live_area_id", live_area_id));

		TaskUtil.addCommonParam(context, params, false);
		String url = GlobalConstants.BASE_URL + "recommend/store_class_list?"
				+ HttpUtils.buildParamListInHttpRequest(params);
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
				// Starts empty so that a reply without a data field gives an empty list rather
				// than null.
				List<ShopClass> shopClassess = new ArrayList<ShopClass>();
				if (obj.has("data")) {
					Gson gson = new Gson();
					// Unlike the banner task, the list is the data value itself, not a field
					// inside it.
					shopClassess = gson.fromJson(obj.optString("data"), new TypeToken<ArrayList<ShopClass>>(){}.getType());
				}
				Duration.setEnd();
				returnObj = shopClassess;
			}
		} catch (Exception e) {
			if (getCallBack() != null)
				getCallBack().onCallBack(this, 2,
						e);
		}
		return returnObj;
	}

}
