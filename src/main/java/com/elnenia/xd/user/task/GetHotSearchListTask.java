/*
 * Fetches the list of hot search terms with a GET that carries only the common parameters.
 * parseResponse returns an empty list when the reply passes preProcess but has no data, and the
 * parsed hot strings when data exists. It returns null otherwise.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class GetHotSearchListTask extends ZhiMaTask {
    public GetHotSearchListTask(ITaskCallback callback, Context context) {
        setCallback(callback);
        params.clear();
        TaskUtil.addCommonParam(context, params, false);
        String url = GlobalConstants.BASE_URL  + "search/hot_list?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }



    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        List<String> result = null;
        try {
            String responseStr = Utils.getContent(response); // 获取返回的json字符串
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                // This empty list is the result when data is absent, and it is overwritten only
                // when data exists.
                result = new ArrayList<String>();
                if(obj.has("data")) {
                    JSONObject data = obj.getJSONObject("data");
                    final Gson gson = new Gson();
                    // A data object without a hot key throws here, so the catch reports it and
                    // null is returned instead of the empty list.
                    result = gson.fromJson(data.getString("hot"), new TypeToken<ArrayList<String>>() {}.getType());
                }
                Duration.setEnd();
                return result;
            }
        } catch (Exception e) {
            // A null callback is skipped, so the exception is then dropped without notice.
            if (getCallBack() != null)
                getCallBack().onCallBack(this, 2, e);
        }
        return null;
    }
}
