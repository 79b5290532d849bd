/*
 * Searches living areas by a name keyword within a region through a GET. The keyword is trimmed
 * and sent as name only when it is not null, while region_id is always added. parseResponse maps
 * the data array to LiveAreaInfo objects with Gson. Null comes back when preProcess fails or an
 * exception occurs, and an exception is also reported to the callback with code 2.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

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
 * Description : 获取搜索的住宅小区列表
 */
public class GetLiveAreaListByKeywordTask extends ZhiMaTask {
    public GetLiveAreaListByKeywordTask(ITaskCallback callback, Context context, String keyword, String region_id) {
        setCallback(callback);
        params.clear();
        if (keyword != null)
            params.add(new BasicNameValuePair("name", keyword.trim()));
        params.add(new BasicNameValuePair("region_id", region_id));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "suggest/live_area_list?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        ArrayList<LiveAreaInfo> list = null;
        try {
            String responseStr = Utils.getContent(response); // 获取返回的json字符串
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                final Gson gson = new Gson();
                // getString throws when data is missing, so that case reaches the catch; unlike
                // GetLiveAreaListTask, there is no fallback to an empty list here.
                list = gson.fromJson(obj.getString("data"), new TypeToken<ArrayList<LiveAreaInfo>>() {}.getType());
            }
        } catch (Exception e) {
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return list;
    }
}
