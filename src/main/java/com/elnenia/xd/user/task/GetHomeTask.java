/*
 * Fetches home-page data for a region and living area and maps it to an ROHome. The constructor
 * builds a GET with the token, region, area, need_store flag and common parameters in the query
 * string. parseResponse checks the reply with preProcess and lets Gson map the data field. The
 * result is null when preProcess fails or parsing throws.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.ROHome;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Description : 首页数据
 */
public class GetHomeTask extends ZhiMaTask {

    /**
     * need_store is fixed at "1". addCommonParam gets false here, unlike the address and city
     * tasks.
     */
    public GetHomeTask(ITaskCallback callback, Context context, String region_id, String live_area_id, String token) {
        setCallback(callback);
        params.clear();
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("region_id", region_id));
        params.add(new BasicNameValuePair("live_area_id", live_area_id));
        params.add(new BasicNameValuePair("need_store", "1"));
        TaskUtil.addCommonParam(context, params, false);
        String url = GlobalConstants.BASE_URL + "home" + "?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        ROHome roHome = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                String dataStr = obj.optString("data");
                Gson gson = new Gson();
                // The TypeToken names a plain class, so it resolves to the same type as
                // ROHome.class.
                roHome = gson.fromJson(dataStr, new TypeToken<ROHome>() {
                }.getType());
                // Duration.setEnd runs only on this success path.
                Duration.setEnd();
            }
        } catch (Exception e) {
            // A null callback is tolerated here, so an exception is swallowed rather than raising
            // a NullPointerException inside the catch.
            if (getCallBack() != null) {
                getCallBack().onCallBack(this, 2, e);
            }
        }
        return roHome;
    }
}
