/*
 * Resolves a store's id from its region and name. The constructor builds the GET query, and
 * parseResponse returns data.store_id as a string.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GetStoreIdTask extends ZhiMaTask {


	public GetStoreIdTask(ITaskCallback callback, Context context, String region_id, String name) {
		setCallback(callback);
		params.clear();
		params.add(new BasicNameValuePair("region_id", region_id));
		params.add(new BasicNameValuePair("store_name", name));
		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "store/store_info?"
		             + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		String returnObj = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			if (preProcess(obj)) {
				// Without data the result stays null. With data but no store_id, optString yields
				// an empty string, so null and an empty string mean different things.
				if (obj.has("data")) {
					JSONObject dataObj = obj.getJSONObject("data");
					if (dataObj != null)
						returnObj = dataObj.optString("store_id");
				}
				Duration.setEnd();
				return returnObj;
			}
		} catch (Exception e) {
			// If data is not an object or the body cannot be read, control ends up here and the
			// method returns null.
			getCallBack().onCallBack(this, 2, e);
		}
		Duration.setEnd();
		return returnObj;
	}

}
