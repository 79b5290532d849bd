package com.elnenia.xd.user.api;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.api.bean.ROAreaChange;
import com.elnenia.xd.user.util.TaskUtil;
import com.google.gson.Gson;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * User and location requests over Volley. Answers are parsed on Volley's worker thread and
 * delivered on the main thread; a code other than 0 goes to the error listener.
 */
public class UserImpl {

	private RequestQueue mQueue;
	private Gson mGson = new Gson();

	public UserImpl(RequestQueue queue) {
		mQueue = queue;
	}

	/**
	 * GET location/area_change: whether the located position still belongs to live_area_id.
	 */
	public void getAreaChange(Context context, double longitude, double latitude,
			String live_area_id, final Response.Listener<ROAreaChange> listener,
			Response.ErrorListener errorListener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
		params.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
		params.add(new BasicNameValuePair("live_area_id", live_area_id));
		TaskUtil.addCommonParam(context, params, false);
		String url = GlobalConstants.BASE_URL + "location/area_change?"
				+ URLEncodedUtils.format(params, "UTF-8");

		Request<ROAreaChange> request = new Request<ROAreaChange>(Request.Method.GET, url,
				errorListener) {
			@Override
			protected Response<ROAreaChange> parseNetworkResponse(NetworkResponse response) {
				try {
					String json = new String(response.data,
							HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
					ROAreaChange result = mGson.fromJson(json, ROAreaChange.class);
					if (result == null || result.code != 0) {
						return Response.error(new VolleyError(result == null ? "empty response" : result.msg));
					}
					return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception e) {
					return Response.error(new ParseError(e));
				}
			}

			@Override
			protected void deliverResponse(ROAreaChange response) {
				listener.onResponse(response);
			}
		};
		request.setShouldCache(false);
		request.setTag(context);
		mQueue.add(request);
	}
}
