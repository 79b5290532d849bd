/*
 * Fetches one order by its order_sn with a GET to order/detail and maps the reply's data field to
 * an OrderDetail with Jackson.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.OrderDetail;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;
import com.zhimadj.utils.Jackson;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Description : 订单详情
 */
public class GetOrderDetailTask extends ZhiMaTask {

    public GetOrderDetailTask(ITaskCallback callback, Context context, String order_sn) {
        setCallback(callback);
        params.clear();
        params.add(new BasicNameValuePair("order_sn", order_sn));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "order/detail?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        Object returnObj = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            // When preProcess rejects the reply, no detail is parsed and null is returned without
            // a failure call from this method.
            if (preProcess(obj)) {
                // Mapped the same way as the order returned by order/do_order.
                returnObj = Jackson.toObject(obj.getString(HTTP_RESULT_FIELD_DATA), OrderDetail.class);
            }
        } catch (Exception e) {
            // getString throws when data is missing, so such a reply lands here: the callback gets
            // result 2 with the exception and the method returns null.
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return returnObj;
    }
}
