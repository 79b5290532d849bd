/*
 * Registers this device's client id with a form POST to user/device, reading the id from the app's
 * key-value storage. A success reply yields an empty-string marker, and any failure reaches the
 * callback when one is set.
 */
package com.elnenia.xd.user.task;

import android.content.Context;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.util.Duration;
import com.elnenia.xd.user.util.TaskUtil;
import com.elnenia.xd.user.util.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UploadDeviceInfoTask extends ZhiMaTask {

	// 参数
	// 设备client_id client_id
	public UploadDeviceInfoTask(ITaskCallback callback, Context context) {
		
		setCallback(callback);
		
		// The storage is obtained from the context each time the task is built.
		IKvStorage kvStorage = (IKvStorage) KvFactory.createInterface(context);
		
		params.clear();
		TaskUtil.addCommonParam(context, params, true);
		// The id is read under the key clientid and added after the common parameters. If nothing
		// is stored, an empty client_id is sent.
		params.add(new BasicNameValuePair("client_id", kvStorage.getString("clientid", "")));

		String url = GlobalConstants.BASE_URL + "user/device";
		HttpPost httpPost = new HttpPost(url);
		
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mHttpUriRequest = httpPost;
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		Duration.setStart();
		Object returnObj = null;
		try {
			String responseStr = Utils.getContent(response);
			JSONObject obj = new JSONObject(responseStr);

			if (preProcess(obj)) {					
				// The empty string is a success marker: any non-null result means the server
				// accepted the id.
				returnObj =  "";
			}
		} catch (Exception e) {
			if (getCallBack() != null) {
				getCallBack().onCallBack(this, 2, e);
			}
		}
		
		return returnObj;
	}
}
