/*
 * Asks the server for nearby service cities from a device location through a GET. The constructor
 * sends the longitude, latitude, a poi text and the accuracy as strings along with the common
 * parameters. parseResponse converts the data field into a NearAreas object with Jackson.toObject.
 * Null is returned when preProcess fails or an exception occurs, and an exception is also reported
 * to the callback with code 2.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.NearAreas;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;
import com.zhimadj.utils.Jackson;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Description : 获取附近的服务城市
 */
public class GetNearLiveAreaCityTask extends ZhiMaTask {
    public GetNearLiveAreaCityTask(ITaskCallback callback, Context context, double longitude, double latitude, String poi, float accuracy) {
        setCallback(callback);
        params.clear();
        // Concatenating with "" turns the numbers into their Java text form, so 116.4 becomes
        // "116.4".
        params.add(new BasicNameValuePair("longitude", longitude + ""));
        params.add(new BasicNameValuePair("latitude", latitude + ""));
        // A null poi becomes the text "null" through the concatenation rather than being left out.
        params.add(new BasicNameValuePair("poi", poi + ""));
        params.add(new BasicNameValuePair("accuracy", accuracy + ""));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "location/near_live_area_city?" + HttpUtils.buildParamListInHttpRequest(params);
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
                String data = obj.optString("data");
                returnObj = Jackson.toObject(data, NearAreas.class);
            }
        } catch (Exception e) {
            getCallBack().onCallBack(this, 2, e);
        }
        return returnObj;
    }
}
