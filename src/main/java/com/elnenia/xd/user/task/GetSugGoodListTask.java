/*
 * Fetches the recommended goods list. The constructor turns a token, a region id, a living-area id
 * and the common parameters from TaskUtil into a GET request on recommend/goods_list.
 * parseResponse later turns the reply into a list of SugGoodInfo. It returns null both when
 * preProcess rejects the JSON and when reading or parsing throws; only the second case reports to
 * the callback, with code 2 and the exception.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.SugGoodInfo;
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
 * 获取店铺推荐商品列表task
 */
public class GetSugGoodListTask extends ZhiMaTask {

    public GetSugGoodListTask(ITaskCallback callback, Context context, String region_id,
                              String live_area_id, String token) {
        setCallback(callback);
        // params is inherited, so it is cleared first; the query string then holds only these
        // three pairs and the common ones added below.
        params.clear();
        BasicNameValuePair pair = new BasicNameValuePair("token", token);
        params.add(pair);
        pair = new BasicNameValuePair("region_id", region_id);
        params.add(pair);
        pair = new BasicNameValuePair("live_area_id", live_area_id);
        params.add(pair);
        TaskUtil.addCommonParam(context, params, false);
        String url = GlobalConstants.BASE_URL + "recommend/goods_list?"
                + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();

        Object returnObj = null;
        try {
            String str = Utils.getContent(response);
            JSONObject json = new JSONObject(str);
            // When preProcess returns false the method returns null without calling the callback
            // here.
            boolean result = preProcess(json);
            if (result) {
                List<SugGoodInfo> sugGoodInfos = new ArrayList<SugGoodInfo>();

                // A reply without a data field still yields an empty list rather than null, so
                // callers can tell it apart from a failure.
                if (json.has("data")) {
                    Gson gson = new Gson();
                    sugGoodInfos = gson.fromJson(json.optString("data"),
                            new TypeToken<ArrayList<SugGoodInfo>>() {
                            }.getType());
                }
                Duration.setEnd();
                returnObj = sugGoodInfos;
            }
        } catch (Exception e) {
            if (getCallBack() != null) {
                getCallBack().onCallBack(this, 2, e);
            }
        }
        return returnObj;
    }

}
