/*
 * Lists living areas by an optional name search and city through a GET against the
 * search/live_area_list path. A name is added whenever search is not null and a city_id only when
 * it is non-empty, so a null search with no city sends just the common parameters. parseResponse
 * maps the data array to LiveAreaInfo objects and substitutes an empty list when Gson yields null.
 * It returns null when preProcess fails or an exception occurs.
 */
package com.elnenia.xd.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Description : 获取住宅小区地列表
 */
public class GetLiveAreaListTask extends ZhiMaTask {
    public GetLiveAreaListTask(Context context, ITaskCallback callBack, String search, String city_id) {
        super.setCallback(callBack);
        params.clear();
        if (search != null) {
            // A blank search trims to "", which sends an empty name rather than omitting it.
            params.add(new BasicNameValuePair("name", search.trim()));
        }
        // TextUtils.isEmpty is true for both null and "", so neither sends a city_id.
        if (!TextUtils.isEmpty(city_id)) {
            params.add(new BasicNameValuePair("city_id", city_id));
        }
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "search/live_area_list?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        ArrayList<LiveAreaInfo> liveAreaInfos = null;
        try {
            String responseStr = Utils.getContent(response); // 获取返回的json字符串
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                final Gson gson = new Gson();
                // optString returns "" for missing data, Gson turns that into null, and the check
                // below changes it to an empty list.
                liveAreaInfos = gson.fromJson(obj.optString("data"), new TypeToken<ArrayList<LiveAreaInfo>>() {
                }.getType());//这里需要这么写才能让gson解析集合，不然字段的范型拿不到
                if (liveAreaInfos == null) {
                    liveAreaInfos = new ArrayList<LiveAreaInfo>();
                }
            }
        } catch (Exception e) {
            // Exceptions go to the callback with code 2, and the method then returns null.
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return liveAreaInfos;
    }
}
