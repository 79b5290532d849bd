/*
 * Cancels an order by posting its order number and cancel flag, then turns the reply into a
 * message string. parseResponse handles reply code 10 apart from the preProcess path, handing the
 * whole response body to the callback inside a ServerException. On success it returns the server's
 * msg or a default cancel-success text, and every other path returns null.
 */
package com.elnenia.xd.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CancelOrderTask extends ZhiMaTask {
    public CancelOrderTask(ITaskCallback callback, Context context, String order_sn, String cancel_flag) {

        setCallback(callback);
        params.clear();
        params.add(new BasicNameValuePair("order_sn", order_sn));
        params.add(new BasicNameValuePair("cancel_flag", cancel_flag));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "order/cancel";
        HttpPost postData = new HttpPost(url);
        try {
            postData.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mHttpUriRequest = postData;
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        Object returnObj = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            String message = null;
            // getInt throws if code is missing or not a number, so such replies go to the catch
            // instead of either branch.
            final int code = obj.getInt("code");
            if (code == 10) { //这里特殊处理下
                // Code 10 skips preProcess and passes the raw JSON text as the exception message,
                // so the callback sees the full body while the method returns null.
                getCallBack().onCallBack(this, 2, new ServerException(code, responseStr));
            } else if (preProcess(obj)) {
                message = obj.optString("msg");
                // A success reply with an empty or absent msg yields the default message, so a
                // caller never gets an empty string on success.
                if (TextUtils.isEmpty(message)) {
                        message = "订单取消成功";
                }
                return message;
            }
        } catch (Exception e) {
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return returnObj;
    }
}
