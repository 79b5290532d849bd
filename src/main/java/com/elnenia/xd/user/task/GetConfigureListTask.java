/*
 * Loads a Configure object with a GET that carries only the common parameters. parseResponse lets
 * Gson map the data field straight onto Configure. A missing data field becomes "", which Gson
 * maps to null, so callers receive null in that case and also when preProcess fails. Parse
 * exceptions are also sent to the callback with code 2.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.Configure;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class GetConfigureListTask extends ZhiMaTask {

    public GetConfigureListTask(Context context, ITaskCallback callBack) {
        setCallback(callBack);
        params.clear();
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "configure/list" + "?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        Configure configure = null;
        try {
            String responseStr = Utils.getContent(response); // 获取返回的json字符串
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                String dataStr = obj.optString("data");
                Gson gson = new Gson();
                // Configure.class suffices because the target is a plain class; no TypeToken is
                // needed as with the list tasks.
                configure = gson.fromJson(dataStr, Configure.class);
            }
        } catch (Exception e) {
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return configure;
    }
}
