/*
 * Looks up live areas near a location. The constructor sends the coordinates, a point-of-interest
 * text and the accuracy as a GET query. parseResponse turns data into a list of LiveAreaInfo with
 * Jackson.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;
import com.zhimadj.utils.Jackson;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GetNearLiveAreasTask extends ZhiMaTask {


	public GetNearLiveAreasTask(ITaskCallback callback, Context context, double longitude, double latitude,
	                            String poi, float accuracy) {
		setCallback(callback);
		params.clear();
		// Numbers become text by string concatenation, so 31.5 is sent as "31.5". A null poi is
		// sent as the text "null".
		params.add(new BasicNameValuePair("longitude", longitude + ""));
		params.add(new BasicNameValuePair("latitude", latitude + ""));
		params.add(new BasicNameValuePair("poi", poi + ""));
		params.add(new BasicNameValuePair("accuracy", accuracy + ""));
		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "location/near_live_area?"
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
				// A reply with no data field yields an empty list instead of null.
				String dataStr = "[]";
				if (obj.has("data")) {
					dataStr = obj.getString("data");
				}
				returnObj = Jackson.toList(dataStr, LiveAreaInfo.class);
			}

		} catch (Exception e) {
			// Parse errors go to the callback with code 2, and the method returns null.
			getCallBack().onCallBack(this, 2, e);
		}
		return returnObj;
	}

}
