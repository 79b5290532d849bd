/*
 * Fetches a store's goods through one GET request and turns the JSON reply into objects for the
 * callback. The constructor builds the query and stores needClass. parseResponse reads that same
 * flag to pick the result shape. With classes, it also returns the class tree and store details,
 * and each good is placed after its class in one flat list.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.model.GoodClass;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.model.SuggestVoucher;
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

public class GetGoodListTask extends ZhiMaTask {
    /**
     * Set once in the constructor; it decides both the extra query flags and which result shape
     * parseResponse builds.
     */
    private boolean needClass;

    public GetGoodListTask(ITaskCallback callBack, Context context,
            String shopId, String classId, boolean needClass) {
        setCallback(callBack);
        // params is inherited, so it is emptied first to keep earlier entries out of this query.
        params.clear();
        params.add(new BasicNameValuePair("store_id", shopId));
        params.add(new BasicNameValuePair("stc_id", classId));

        if (needClass) {
            params.add(new BasicNameValuePair("need_class", "1"));
            params.add(new BasicNameValuePair("need_store", "1"));
        }

        // Common parameters go in after the request-specific ones but before the URL is built, so
        // they land in the query string.
        TaskUtil.addCommonParam(context, params, true);
        this.needClass = needClass;

        String url = GlobalConstants.BASE_URL
                + "goods/class_goods_list?"
                + HttpUtils.buildParamListInHttpRequest(params);
        mHttpUriRequest = new HttpGet(url);
    }

    @Override
    public Object parseResponse(HttpResponse httpRespose) {
        Object o = null;
        Duration.setStart();
        try {
            String responseStr = Utils.getContent(httpRespose);
            JSONObject obj = new JSONObject(responseStr);
            // If preProcess rejects the reply, o stays null and null is returned.
            if (preProcess(obj)) {
                Gson gson = new Gson();
                JSONObject objData = obj.getJSONObject("data");
                if (needClass) {
                    List<GoodClass> goodClasses = gson.fromJson(
                            objData.optString("store_goods_class_list"),
                            new TypeToken<ArrayList<GoodClass>>() {
                            }.getType());
                    List<GoodInfo> goodinfos = gson.fromJson(
                            objData.optString("goods_list"),
                            new TypeToken<ArrayList<GoodInfo>>() {
                            }.getType());
                    // A store with nothing on offer may send no goods list.
                    if (goodinfos == null) {
                        goodinfos = new ArrayList<GoodInfo>();
                    }
                    ShopInfo shopInfo = gson.fromJson(objData.optString("store"), ShopInfo.class);
                    SuggestVoucher suggestVoucher = shopInfo.suggest_voucher;
                    // Example: classes A (child A1) and B, and goods g1 in A, g2 in A1, g3 in B
                    // and g4 in Z, give A, g1, A1, g2, B, g3. g4 matches no class and is left out,
                    // as is any class without goods.
                    List<Object> goodInfoWithClassList = new ArrayList<Object>();
                    for (GoodClass gc : goodClasses) {
                        // Once every good is placed, later classes could add nothing.
                        if (goodinfos.size() <= 0) {
                            break;
                        }
                        List<GoodInfo> tmpList = new ArrayList<GoodInfo>();
                        for (GoodInfo gi : goodinfos) {
                            if (gc.stc_id.equals(gi.stc_id)) {
                                tmpList.add(gi);
                            }
                        }
                        if (tmpList.size() > 0) {
                            goodInfoWithClassList.add(gc);
                            goodInfoWithClassList.addAll(tmpList);
                            // Placed goods leave the pool, so each good appears once and later
                            // scans get shorter.
                            goodinfos.removeAll(tmpList);
                        }

                        if (gc.children != null && gc.children.size() > 0) {
                            if (goodinfos.size() <= 0) {
                                // Nothing is left for the children, and the next outer iteration
                                // then stops at the break.
                                continue;
                            }
                            // Only one level of children is walked; deeper nesting is not visited.
                            for (GoodClass c : gc.children) {
                                tmpList = new ArrayList<GoodInfo>();
                                for (GoodInfo i : goodinfos) {
                                    if (c.stc_id.equals(i.stc_id)) {
                                        tmpList.add(i);
                                    }
                                }
                                if (tmpList.size() > 0) {
                                    goodInfoWithClassList.add(c);
                                    goodInfoWithClassList.addAll(tmpList);
                                    goodinfos.removeAll(tmpList);
                                }
                            }
                        }

                    }
                    // Callers unpack by position: class tree, flat class-and-goods list, store,
                    // then its voucher.
                    o = new Object[] { goodClasses, goodInfoWithClassList, shopInfo, suggestVoucher};
                } else {
                    // Without classes the result is the goods list alone, so callers must match
                    // the shape to the needClass they passed.
                    o = gson.fromJson(
                            objData.optString("goods_list"),
                            new TypeToken<ArrayList<GoodInfo>>() {
                            }.getType());
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed reply, goes to the callback with code 2, and null
            // is returned.
            getCallBack().onCallBack(this, 2, e);
        }
        Duration.setEnd();
        return o;
    }
}
