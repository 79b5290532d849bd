/*
 * Fetches a category's goods for a region and regroups them for display. The constructor builds
 * the query, taking the live area from key-value storage rather than from the caller, and prepares
 * a GET request. parseResponse reads the goods, the current store with its class tree, and the
 * store list. It then flattens the goods into one list in which each child class of the first
 * top-level class is followed by its goods. The result is a five-slot array, or null when the
 * reply is rejected, has no classes or fails to parse; the last two cases are reported through the
 * callback.
 */
package com.elnenia.xd.user.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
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

public class GetGoodListByRegionAndClassTask extends ZhiMaTask {


	public GetGoodListByRegionAndClassTask(ITaskCallback callback, Context context, String regionId, String classId,
	                                       String shop_id, String goods_ids) {
		setCallback(callback);
		params.clear();
		// The class id goes out under the parameter name "name".
		params.add(new BasicNameValuePair("name", classId));
		params.add(new BasicNameValuePair("region_id", regionId));
		params.add(new BasicNameValuePair("need_store", "1"));
		if (!TextUtils.isEmpty(shop_id)) {
			params.add(new BasicNameValuePair("store_id", shop_id));
		}

		IKvStorage kvStorage = (IKvStorage) KvFactory.createInterface(context);
		// The empty default means no live area is stored, and then the parameter is left out.
		String live_area_id = kvStorage.getString("live_area_id_key", "");

		if (!TextUtils.isEmpty(live_area_id)) {
			params.add(new BasicNameValuePair("live_area_id", live_area_id));
		}


		if (!TextUtils.isEmpty(goods_ids)) {
			params.add(new BasicNameValuePair("goods_ids", goods_ids));
		}

		TaskUtil.addCommonParam(context, params, true);
		String url = GlobalConstants.BASE_URL + "goods/category_goods_list?"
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
				ShopInfo curShopInfo = gson.fromJson(dataObj.optString("cur_store"), ShopInfo.class);
				// cur_store must be a JSON object; if it is absent, getJSONObject throws and the
				// catch below reports it.
				List<GoodClass> goodClasses = gson.fromJson(dataObj.getJSONObject("cur_store").optString
						("class_list"), new TypeToken<ArrayList<GoodClass>>(){}.getType());
				List<ShopInfo> shopInfos = gson.fromJson(dataObj.optString("store_list"), new TypeToken<ArrayList<ShopInfo>>(){}.getType());
				SuggestVoucher suggestVoucher = curShopInfo.suggest_voucher;
				if (goodClasses != null && goodClasses.size() > 0) {
					GoodClass firstGc = goodClasses.get(0);
					List<Object> goodInfoWithClassList = new ArrayList<Object>();
					if (firstGc.children != null && firstGc.children.size() > 0) {
						// Example: children [A, B] and goods g1(A), g2(B), g3(A), g4(C) give [A,
						// g1, g3, B, g2]. g4 matches no child and is left out, and a child with no
						// goods adds nothing.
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
									// Removing the matched goods shortens later scans and lets the
									// loop stop once every good is placed.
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

					// Slot 4 holds the current store's suggested voucher. GetGoodListByShopTask
					// puts the voucher in slot 3 and cart goods in slot 4, so the two arrays are
					// read differently.
					Object[] os = new Object[5];
					os[0] = goodClasses;//所有分类
					os[1] = goodInfoWithClassList;//该店所有商品
					os[2] = curShopInfo;//当前店铺
					os[3] = shopInfos;//所有店铺
					os[4] = suggestVoucher;
					returnObj = os;
				} else {
					getCallBack().onCallBack(this, 2,
							new ServerException(1001, "未获取到数据~"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			getCallBack().onCallBack(this, 2, e);
		}
		Duration.setEnd();
		return returnObj;
	}

}
