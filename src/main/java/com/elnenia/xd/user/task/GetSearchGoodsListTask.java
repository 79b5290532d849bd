/*
 * Searches the goods of a store for a keyword, one page at a time, with a GET to
 * search/goods_list. The constructor fills in the area from local storage when the caller leaves
 * it empty; parsing goes to the inherited parsePage with the element type ArrayList<GoodInfo>.
 */
package com.elnenia.xd.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.net.HttpUtils;
import com.elnenia.xd.user.util.TaskUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

/**
 * Description : 搜索商品，返回 SearchObjResult{isEnd, List<GoodInfo>}
 */
public class GetSearchGoodsListTask extends ZhiMaTask {

    /**
     * An empty live_area_id or region_id is read from local key-value storage, as
     * GetGoodListByRegionAndClassTask does.
     */
    public GetSearchGoodsListTask(Context context, ITaskCallback callBack, String search, String live_area_id,
            String store_id, String region_id, int page) {
        // The argument order differs from the other tasks: context comes first here, before the
        // callback.
        setCallback(callBack);
        params.clear();
        IKvStorage kvStorage = (IKvStorage) KvFactory.createInterface(context);
        if (TextUtils.isEmpty(live_area_id)) {
            // If storage has no value either, the default empty string is sent as the parameter.
            live_area_id = kvStorage.getString("live_area_id_key", "");
        }
        if (TextUtils.isEmpty(region_id)) {
            region_id = kvStorage.getString("region_id_key", "");
        }
        params.add(new BasicNameValuePair("search", search));
        params.add(new BasicNameValuePair("live_area_id", live_area_id));
        params.add(new BasicNameValuePair("store_id", store_id));
        params.add(new BasicNameValuePair("region_id", region_id));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        TaskUtil.addCommonParam(context, params, true);
        String url = GlobalConstants.BASE_URL + "search/goods_list?" + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        // The anonymous TypeToken subclass keeps the generic list type at run time, which erasure
        // would otherwise lose.
        return parsePage(response, new TypeToken<ArrayList<GoodInfo>>() {
        }.getType());
    }
}
