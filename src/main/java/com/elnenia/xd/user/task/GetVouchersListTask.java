package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.logic.SearchObjResult;
import com.elnenia.xd.user.model.Voucher;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Description : 代金券列表，返回 SearchObjResult{isEnd, List<Voucher>}
 */
public class GetVouchersListTask extends ZhiMaTask {

    public GetVouchersListTask(Context context, ITaskCallback callBack, int page) {
        setCallback(callBack);
        params.clear();
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "voucher/list?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        SearchObjResult result = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                JSONObject data = obj.getJSONObject(HTTP_RESULT_FIELD_DATA);
                List<Voucher> list = new Gson().fromJson(data.optString("list"), new TypeToken<ArrayList<Voucher>>() {
                }.getType());
                result = new SearchObjResult();
                result.isEnd = data.optInt("is_end", 1) == 1;
                result.object = list != null ? list : new ArrayList<Voucher>();
            }
        } catch (Exception e) {
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return result;
    }
}
