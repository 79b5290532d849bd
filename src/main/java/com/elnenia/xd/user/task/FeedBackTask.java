/*
 * Submits user feedback together with a description of the device and app in a form-encoded POST.
 * Before the common parameters, the constructor gathers the text, a fixed source "2", the OS and
 * app version codes and names, the model, the screen size and the app name. parseResponse only
 * checks that the server accepted the submission. The result is the literal "success" when
 * preProcess passes and null otherwise, and exceptions are also sent to the callback as code 2.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.elnenia.xd.user.GlobalConstants;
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
 * Description : 意见反馈
 */
public class FeedBackTask extends ZhiMaTask {

    public FeedBackTask(ITaskCallback callBack, Context context, String content) {
        super.setCallback(callBack);
        params.clear();
        params.add(new BasicNameValuePair("content", content));
        params.add(new BasicNameValuePair("from", "2"));
        // Integer version codes are turned into strings by concatenating them with "".
        params.add(new BasicNameValuePair("os_vercode", Utils.getSystemVersion(context) + ""));//系统号
        params.add(new BasicNameValuePair("os_vername", Utils.getSystemVersionName(context)));//系统名称
        params.add(new BasicNameValuePair("model", Utils.getModel(context)));//手机型号
        params.add(new BasicNameValuePair("app_vercode", Utils.getVersionCode(context) + ""));//应用版本号
        params.add(new BasicNameValuePair("app_vername", Utils.getVersionName(context)));//应用版本名称
        // The value is height first, then width, so a screen 1920 high and 1080 wide gives
        // "1920*1080".
        params.add(new BasicNameValuePair("ppi", Utils.getScreenHeight(context) + "*" + Utils.getScreenWidth(context)));//分辨率，高*宽
        params.add(new BasicNameValuePair("app_name", "zhimaxd"));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "feedback/submit";
        HttpPost postData = new HttpPost(url);
        try {
            postData.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mHttpUriRequest = postData;
    }


    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        String successNum = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                // The data part of the reply is never read, so a passing preProcess alone counts
                // as success.
                successNum = "success";
            }
        } catch (Exception e) {
            getCallBack().onCallBack(this, 2, e);
        }
        return successNum;
    }
}
