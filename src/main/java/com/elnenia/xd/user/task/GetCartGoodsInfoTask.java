/*
 * Asks the server for current details of the goods in the local cart for one store, with a form
 * POST to cart/goods_info, and parses the data field into a list of CartInfo. The constructor
 * builds the whole request; parseResponse runs later with the reply.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.CartInfo;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Description : 购物车商品信息，返回 List<CartInfo>
 */
public class GetCartGoodsInfoTask extends ZhiMaTask {

    /**
     * goods_ids is the JSON list [{goods_id, goods_num, selected}] of the local cart.
     */
    public GetCartGoodsInfoTask(ITaskCallback callBack, Context context, String goods_ids, String store_id) {
        setCallback(callBack);
        params.clear();
        // Unlike the GET tasks, the parameters travel in the body, so a long goods_ids list does
        // not lengthen the URL.
        params.add(new BasicNameValuePair("goods_ids", goods_ids));
        params.add(new BasicNameValuePair("store_id", store_id));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "cart/goods_info";
        HttpPost httpPost = new HttpPost(url);
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mHttpUriRequest = httpPost;
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        ArrayList<CartInfo> list = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                list = new Gson().fromJson(obj.optString(HTTP_RESULT_FIELD_DATA), new TypeToken<ArrayList<CartInfo>>() {
                }.getType());
                // Never null on success, so the cart's progress dialog is always closed.
                if (list == null) {
                    list = new ArrayList<CartInfo>();
                }
            }
        } catch (Exception e) {
            // Any error in reading or parsing is reported as result 2 here, and the method returns
            // null.
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return list;
    }
}
