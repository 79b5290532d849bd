/*
 * Fetches one page of the user's orders with a GET to order/list and returns the parsed OrderList
 * together with whether another page follows. data must be a JSON object; Gson maps it whole to
 * OrderList, and its has_more field decides the Boolean.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.OrderList;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Description : 订单列表，返回 Object[]{OrderList, Boolean 是否有下一页}
 */
public class GetOrderListTask extends ZhiMaTask {

    /**
     * A GET to order/list for one page (1-based), with the token and the common parameters.
     */
    public GetOrderListTask(ITaskCallback callback, Context context, int page) {
        setCallback(callback);
        params.clear();
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "order/list?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        Object[] returnObj = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                // getJSONObject throws when data is missing or not an object, which sends the
                // reply to the failure path below.
                JSONObject data = obj.getJSONObject(HTTP_RESULT_FIELD_DATA);
                // The same data object feeds both the OrderList and the has_more check; only
                // has_more 1 yields true, so 0 or 2 yields false.
                OrderList orderList = new Gson().fromJson(data.toString(), OrderList.class);
                // has_more defaults to 0, so a reply without it ends paging.
                returnObj = new Object[] { orderList, data.optInt("has_more", 0) == 1 };
            }
        } catch (Exception e) {
            // Failures reach the callback as result 2, and null is returned.
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return returnObj;
    }
}
