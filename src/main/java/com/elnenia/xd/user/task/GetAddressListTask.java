/*
 * Fetches the user's saved delivery addresses with a GET to address/list and turns the reply's
 * data field into a list of ReceiverAddress with Gson.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.ReceiverAddress;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Description : 收货地址列表，返回 List<ReceiverAddress>
 */
public class GetAddressListTask extends ZhiMaTask {

    public GetAddressListTask(ITaskCallback callBack, Context context) {
        setCallback(callBack);
        params.clear();
        TaskUtil.addCommonParam(context, params, true);
        // The parameters go in the query string, URL-encoded by HttpUtils.
        String url = GlobalConstants.BASE_URL + "address/list?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        ArrayList<ReceiverAddress> list = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                // optString gives an empty string when data is missing, and Gson maps that to
                // null, hence the empty-list fallback below.
                list = new Gson().fromJson(obj.optString(HTTP_RESULT_FIELD_DATA), new TypeToken<ArrayList<ReceiverAddress>>() {
                }.getType());
                if (list == null) {
                    list = new ArrayList<ReceiverAddress>();
                }
            }
        } catch (Exception e) {
            // On a read or JSON error the callback gets result 2 with the exception and null is
            // returned; null is also returned when preProcess rejects the reply.
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return list;
    }
}
