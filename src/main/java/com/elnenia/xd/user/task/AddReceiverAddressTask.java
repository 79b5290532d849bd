/*
 * Builds a form-encoded POST that adds a receiver address and reads back the new address id. The
 * constructor copies the ReceiverAddress fields into the inherited params list, appends the common
 * parameters and stores the request in mHttpUriRequest. parseResponse later turns the server's
 * JSON reply into the id string. A non-empty id is the only success result and every other outcome
 * returns null; parse errors and a missing id also notify the callback with code 2.
 */
package com.elnenia.xd.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.model.ReceiverAddress;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Description : 添加收货地址
 */
public class AddReceiverAddressTask extends ZhiMaTask {
    public AddReceiverAddressTask(ITaskCallback callBack, ReceiverAddress ra, Context context) {
        super.setCallback(callBack);
        // params is inherited, so it is cleared first to hold only this request's fields before
        // the common ones are appended.
        params.clear();
        params.add(new BasicNameValuePair("true_name", ra.true_name));
        params.add(new BasicNameValuePair("mob_phone", ra.mob_phone));
        params.add(new BasicNameValuePair("live_area_name", ra.live_area_name));
        params.add(new BasicNameValuePair("live_area_id", ra.live_area_id));
        params.add(new BasicNameValuePair("address", ra.address));
        params.add(new BasicNameValuePair("gender", ra.gender));
        params.add(new BasicNameValuePair("address_type", ra.address_type));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "address/add";
        HttpPost postData = new HttpPost(url);
        try {
            // UTF-8 is a charset every Java platform must support, so this catch only satisfies
            // the checked exception.
            postData.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mHttpUriRequest = postData;
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        String addressId = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                JSONObject dataObj = obj.optJSONObject("data");
                // optJSONObject and optString return null or "" instead of throwing, so a missing
                // data object or id falls through to the empty check below rather than to the
                // catch.
                if (dataObj != null)
                    addressId = dataObj.optString("address_id");
                if (!TextUtils.isEmpty(addressId)) {
                    return addressId;
                } else {
                    // An empty id after a passing preProcess is reported as a ServerException with
                    // code 10 and a retry message, and null is returned so the caller gets no id.
                    getCallBack().onCallBack(this, 2, new ServerException(10, "保存失败，请重试~"));
                    addressId = null;
                }
            }
        } catch (Exception e) {
            // Unreadable bodies or malformed JSON land here and are forwarded unchanged with code
            // 2.
            getCallBack().onCallBack(this, 2, e);
        }
        return addressId;
    }
}
