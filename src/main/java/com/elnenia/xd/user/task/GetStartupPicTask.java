/*
 * Fetches the startup picture list with a GET request that carries only the common parameters, and
 * parses the reply's data field into an ArrayList of PicInfo. The constructor prepares the
 * request. parseResponse returns the list, an empty list when data is missing or empty, or null
 * when preProcess rejects the reply or parsing fails.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.PicInfo;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Description : 启动图列表，返回 ArrayList<PicInfo>
 */
public class GetStartupPicTask extends ZhiMaTask {

    public GetStartupPicTask(Context context, ITaskCallback callBack) {
        setCallback(callBack);
        params.clear();
        // Unlike the store, voucher and login tasks, this request passes false to addCommonParam.
        TaskUtil.addCommonParam(context, params, false);
        String url = GlobalConstants.BASE_URL + "startup/pic_list?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        ArrayList<PicInfo> picInfos = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                // optString gives "" when data is absent, and Gson returns null for empty input;
                // the check below turns that null into an empty list, so an accepted reply never
                // yields null.
                picInfos = new Gson().fromJson(obj.optString(HTTP_RESULT_FIELD_DATA), new TypeToken<ArrayList<PicInfo>>() {
                }.getType());
                if (picInfos == null) {
                    picInfos = new ArrayList<PicInfo>();
                }
            }
        } catch (Exception e) {
            // On any exception the callback gets result 2 with that exception, and picInfos stays
            // null for the return.
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return picInfos;
    }
}
