/*
 * Builds a GET request for the banner list of a region and live area, then turns the reply into a
 * list of BannerInfo. The constructor only prepares mHttpUriRequest. parseResponse returns null
 * when preProcess rejects the reply or parsing fails.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.BannerInfo;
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

public class GetBannerListTask extends ZhiMaTask {


	/**
	 * Common params are added with false, unlike the goods tasks.
	 */
	public GetBannerListTask(ITaskCallback callback, Context context, String regionId,String live_area_id, String token) {
		setCallback(callback);
		// Cleared first so that the query holds only these three values plus the common ones added
		// below.
		params.clear();
		params.add(new BasicNameValuePair("token", token));

		params.add(new BasicNameValuePair("region_id", regionId));

		params.add(new BasicNameValuePair("live_area_id", live_area_id));

		TaskUtil.addCommonParam(context, params, false);
		String url = GlobalConstants.BASE_URL + "recommend/banner_list?"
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
				List<BannerInfo> datas = new ArrayList<BannerInfo>();
				JSONObject dataObj = obj.getJSONObject("data");
				Gson gson = new Gson();
				// The list sits under data.banner_list. A missing key, or data that is not an
				// object, throws; the exception goes to the callback with code 2 and the result
				// stays null.
				datas = gson.fromJson(dataObj.getString("banner_list"), new TypeToken<ArrayList<BannerInfo>>(){}.getType());
				Duration.setEnd();
				returnObj = datas;
			}

		} catch (Exception e) {
			if (getCallBack() != null)
				getCallBack().onCallBack(this, 2,
						e);
		}
		return returnObj;
	}

}
