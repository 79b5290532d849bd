/*
 * Loads the categories tab with a GET to recommend/info: the store, the class tree and the goods
 * grouped by class. After Gson maps the data field to a RecommendInfo, setIndexes cross-links the
 * goods groups and the class list so each side can find the other's position.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.GoodClass;
import com.elnenia.xd.user.model.RecommendInfo;
import com.elnenia.xd.user.model.SimpleGoodClass;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Description : 分类页数据（门店、分类树、按分类分组的商品）
 */
public class GetRecommendInfoTask extends ZhiMaTask {

    /**
     * Same parameters as GetHomeTask: need_store is fixed at "1".
     */
    public GetRecommendInfoTask(ITaskCallback callback, Context context, String region_id, String live_area_id, String token) {
        setCallback(callback);
        params.clear();
        // The token comes from the caller and addCommonParam is called with false, unlike the
        // tasks that pass true.
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("region_id", region_id));
        params.add(new BasicNameValuePair("live_area_id", live_area_id));
        params.add(new BasicNameValuePair("need_store", "1"));
        TaskUtil.addCommonParam(context, params, false);
        String url = GlobalConstants.BASE_URL + "recommend/info?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        Duration.setStart();
        RecommendInfo recommendInfo = null;
        try {
            String responseStr = Utils.getContent(response);
            JSONObject obj = new JSONObject(responseStr);
            if (preProcess(obj)) {
                // optString yields an empty string for a missing data field, which Gson maps to
                // null; the fallback below hands setIndexes an object rather than null.
                recommendInfo = new Gson().fromJson(obj.optString(HTTP_RESULT_FIELD_DATA), RecommendInfo.class);
                if (recommendInfo == null) {
                    recommendInfo = new RecommendInfo();
                }
                setIndexes(recommendInfo);
            }
        } catch (Exception e) {
            // This task checks for a missing callback before reporting result 2, so it can run
            // without one.
            if (getCallBack() != null) {
                getCallBack().onCallBack(this, 2, e);
            }
        }
        Duration.setEnd();
        return recommendInfo;
    }

    /**
     * Links the two lists of the categories tab. Each goods group (all_goods_list) gets the
     * position of its class in the class list: group and child index (-1 for a top-level class)
     * and the flat row with only that group expanded. Each class gets the index of its goods
     * group (goodsGroupIndex).
     */
    private void setIndexes(RecommendInfo info) {
        for (int k = 0; k < info.all_goods_list.size(); k++) {
            SimpleGoodClass simpleGoodClass = info.all_goods_list.get(k);
            for (int i = 0; i < info.goods_list.size(); i++) {
                GoodClass goodClass = info.goods_list.get(i);
                // Each group is compared with every top-level class and every child, so the last
                // match wins if an stc_id appears twice; a null stc_id on a group throws, which
                // parseResponse reports as a failure.
                if (simpleGoodClass.stc_id.equals(goodClass.stc_id)) {
                    goodClass.goodsGroupIndex = k;
                    simpleGoodClass.listview_group_index = i;
                    simpleGoodClass.listview_child_index = -1;
                    simpleGoodClass.indexClassListView = i;
                }
                for (int j = 0; goodClass.children != null && j < goodClass.children.size(); j++) {
                    GoodClass child = goodClass.children.get(j);
                    if (simpleGoodClass.stc_id.equals(child.stc_id)) {
                        child.goodsGroupIndex = k;
                        simpleGoodClass.listview_group_index = i;
                        simpleGoodClass.listview_child_index = j;
                        // Row of a child with only its group expanded: the classes before it, the
                        // group's own row, then j children. With goods_list [A with children a0,
                        // a1; B], a group matching a1 gets group 0, child 1 and row 0 + 1 + 1 = 2,
                        // and one matching B gets row 1.
                        simpleGoodClass.indexClassListView = i + 1 + j;
                    }
                }
            }
        }
    }
}
