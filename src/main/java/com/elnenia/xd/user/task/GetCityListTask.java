/*
 * Fetches the list of cities for a token with a GET whose parameters sit in the query string.
 * parseResponse checks the reply with preProcess and lets Gson turn the data array into CityInfo
 * objects. It returns null when preProcess fails or an exception occurs, and an exception is also
 * reported to the callback with code 2. When the data yields nothing, it returns an empty list
 * rather than null.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.CityInfo;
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
 * Description : 获取城市列表
 */
public class GetCityListTask extends ZhiMaTask {
    public GetCityListTask(Context context, ITaskCallback callBack, String token) {
        super.setCallback(callBack);
        params.clear();
        params.add(new BasicNameValuePair("token", token));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "district/city_list?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        ArrayList<CityInfo> cityInfos = null;
        try {
            String responseStr = Utils.getContent(response); // 获取返回的json字符串
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                final Gson gson = new Gson();
                // optString gives "" when data is missing, and Gson returns null for empty input,
                // which the check below replaces with an empty list.
                cityInfos = gson.fromJson(obj.optString("data"), new TypeToken<ArrayList<CityInfo>>() {
                }.getType());//这里需要这么写才能让gson解析集合，不然字段的范型拿不到
                if (cityInfos == null) {
                    cityInfos = new ArrayList<CityInfo>();
                }
            }
        } catch (Exception e) {
            getCallBack().onCallBack(this, 2, e);
        }
        return cityInfos;
    }
}
