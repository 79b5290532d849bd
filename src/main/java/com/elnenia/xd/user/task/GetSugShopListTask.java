/*
 * Fetches the recommended store list in the same way. The constructor builds a GET request on
 * recommend/store_list from the token, the region id, the living-area id and the common
 * parameters, and parseResponse turns the reply into a list of ShopInfo. Unlike the goods list,
 * the stores sit under data.store_list, so data must be a JSON object that holds that key.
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
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 获取推荐店铺列表异步任务
 */
public class GetSugShopListTask extends ZhiMaTask {

    public GetSugShopListTask(ITaskCallback callback, Context context, String region_id,
                              String live_area_id, String token) {
        setCallback(callback);
        // Cleared so that only the pairs added below and the common ones reach the query string.
        params.clear();
        BasicNameValuePair pair = new BasicNameValuePair("token", token);
        params.add(pair);
        pair = new BasicNameValuePair("region_id", region_id);
        params.add(pair);
        pair = new BasicNameValuePair("live_area_id", live_area_id);
        params.add(pair);
        TaskUtil.addCommonParam(context, params, false);
        String url = GlobalConstants.BASE_URL + "recommend/store_list?"
                + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Object returnObj = null;
        Duration.setStart();
        try {
            String str = Utils.getContent(response);
            JSONObject json = new JSONObject(str);
            boolean result = preProcess(json);
            if (result) {
                List<ShopInfo> shopInfos = new ArrayList<ShopInfo>();

                if (json.has("data")) {
                    // getJSONObject and getString throw when data is not an object or store_list
                    // is missing; the catch then sends code 2 to the callback and null is
                    // returned.
                    JSONObject data = json.getJSONObject("data");
                    Gson gson = new Gson();
                    shopInfos = gson.fromJson(data.getString("store_list"),
                            new TypeToken<ArrayList<ShopInfo>>() {
                            }.getType());
                }
                Duration.setEnd();
                // Without a data field this stays an empty list instead of null.
                returnObj = shopInfos;
            }
        } catch (Exception e) {
            if (getCallBack() != null) {
                getCallBack().onCallBack(this, 2, e);
            }
        }
        return returnObj;
    }
}
