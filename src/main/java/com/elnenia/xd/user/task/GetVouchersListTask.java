/*
 * Requests one page of the voucher list with a GET request whose query holds the page number and
 * the common parameters. parseResponse passes the reply to parsePage with the element type
 * ArrayList of Voucher.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.Voucher;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.TaskUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

/**
 * Description : 代金券列表，返回 SearchObjResult{isEnd, List<Voucher>}
 */
public class GetVouchersListTask extends ZhiMaTask {

    public GetVouchersListTask(Context context, ITaskCallback callBack, int page) {
        setCallback(callBack);
        params.clear();
        // The page number is sent as its decimal text, for example 2 becomes "2"; its range is not
        // checked here.
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "voucher/list?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        // The anonymous TypeToken subclass keeps the generic element type at run time, which
        // ArrayList.class alone could not carry.
        return parsePage(response, new TypeToken<ArrayList<Voucher>>() {
        }.getType());
    }
}
