/*
 * Fetches all goods of one store with its class tree and regroups them for display. The
 * constructor prepares a GET request. parseResponse reads the goods, the classes, the store and an
 * optional list of goods already in the cart. It then flattens the goods so that each child class
 * of the first top-level class is followed by its goods. It returns a five-slot array, or null
 * when the reply is rejected, lacks classes or fails to parse; the last two cases are sent to the
 * callback.
 */
package com.elnenia.xd.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.exception.ServerException;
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

/**
 * 获得所有商品（含有分类）
 */
public class GetGoodListByShopTask extends ZhiMaTask {


	public GetGoodListByShopTask(ITaskCallback callback, Context context, String shopId, String goods_ids) {
		setCallback(callback);
		params.clear();
		params.add(new BasicNameValuePair("store_id", shopId));
		params.add(new BasicNameValuePair("need_store", "1"));

		if (!TextUtils.isEmpty(goods_ids)) {
			params.add(new BasicNameValuePair("goods_ids", goods_ids));
		}
		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "goods/store_goods_list?"
		             + HttpUtils.buildParamListInHttpRequest(params);
		mHttpUriRequest = new HttpGet(url);
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		Object returnObj = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);
			if (preProcess(obj)) {
				Gson gson = new Gson();
				JSONObject dataObj = obj.getJSONObject("data");
				List<GoodInfo> goodInfos = gson.fromJson(dataObj.optString("goods_list"), new TypeToken<ArrayList<GoodInfo>>(){}.getType());
				// A store with nothing on offer may send no goods list.
				if (goodInfos == null) {
					goodInfos = new ArrayList<GoodInfo>();
				}
				// Unlike the region task, the class tree comes from data.store_goods_class_list
				// rather than from inside the store object.
				List<GoodClass> goodClasses = gson.fromJson(dataObj.optString("store_goods_class_list"), new TypeToken<ArrayList<GoodClass>>(){}.getType());
				List<GoodInfo> cartGoodInfos = null;
				// Cart goods are optional: a missing key or a parse failure leaves cartGoodInfos
				// null without failing the request.
				try {
					if (dataObj.has("cart_goods_list"))
						cartGoodInfos = gson.fromJson(dataObj.optString("cart_goods_list"), new TypeToken<ArrayList<GoodInfo>>(){}.getType());
				} catch (Exception e) {
				}
				// If store is missing, optString gives an empty string and Gson returns null, so
				// reading suggest_voucher throws into the outer catch.
				ShopInfo shopInfo = gson.fromJson(dataObj.optString("store"), ShopInfo.class);
				SuggestVoucher suggestVoucher = shopInfo.suggest_voucher;
				if (goodClasses != null && goodClasses.size() > 0) {
					GoodClass firstGc = goodClasses.get(0);
					List<Object> goodInfoWithClassList = new ArrayList<Object>();
					if (firstGc.children != null && firstGc.children.size() > 0) {
						// Same grouping as in GetGoodListByRegionAndClassTask. Each child class
						// with matches is followed by its goods, goods whose class matches no
						// child are dropped, and the loop stops when none remain.
						for (GoodClass gc : firstGc.children) {
							if (goodInfos.size() > 0) {
								List<GoodInfo> tmpList = new ArrayList<GoodInfo>();
								for (GoodInfo gi : goodInfos) {
									if (gc.stc_id.equals(gi.stc_id)) {
										tmpList.add(gi);
									}
								}
								if (tmpList.size() > 0) {
									goodInfoWithClassList.add(gc);
									goodInfoWithClassList.addAll(tmpList);
									goodInfos.removeAll(tmpList);
								}
							} else {
								break;
							}

						}
					} else {
						goodInfoWithClassList.add(firstGc);
						goodInfoWithClassList.addAll(goodInfos);
					}

					Object[] os = new Object[5];
					os[0] = goodClasses;//所有分类
					os[1] = goodInfoWithClassList;//该店所有商品
					os[2] = shopInfo;//当前店铺
					// Here slot 3 is the voucher and slot 4 holds the cart goods, which may be
					// null.
					os[3] = suggestVoucher;
					os[4] = cartGoodInfos;
					returnObj = os;
				} else {
					if (getCallBack() != null)
						getCallBack().onCallBack(this, 2,
								new ServerException(1001, "没有获取到数据"));
				}
			}

		} catch (Exception e) {
			getCallBack().onCallBack(this, 2, e);
		}
		Duration.setEnd();
		return returnObj;
	}

}
