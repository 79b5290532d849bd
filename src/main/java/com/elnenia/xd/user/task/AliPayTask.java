/*
 * Requests payment parameters for an order and returns them as one string. The constructor puts
 * pay_from "2", the order number and the common parameters in the query string of a GET against
 * the HTTPS base URL. parseResponse reads data.params from the JSON reply. Every failure reports
 * through the callback with code 2 and returns null.
 */
package com.elnenia.xd.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Description : 支付
 */
public class AliPayTask extends ZhiMaTask {
    public AliPayTask(ITaskCallback callback, Context context, String orderNo) {
        setCallback(callback);
        params.clear();
        params.add(new BasicNameValuePair("pay_from", "2"));
        params.add(new BasicNameValuePair("order_sn", orderNo));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL_HTTPS + "payment/pay_req?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }


    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        String returnObj = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                // getJSONObject throws when data is absent, which sends control to the catch
                // rather than to the empty check.
                JSONObject dataObj = obj.getJSONObject("data");
                returnObj = dataObj.optString("params");
            }
            // This check also runs when preProcess fails, so a rejected reply is reported as
            // ServerException 1001 with a network hint.
            if (TextUtils.isEmpty(returnObj)) {//如果一点东西木有解析到，需要告知调用方，这里没有任何有用信息哎
                getCallBack().onCallBack(this, 2, new ServerException(1001, "请检查您的网络~"));
            }
        } catch (Exception e) {
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return returnObj;
    }
}
