/*
 * Fills request parameter lists with the values common to this app's requests: fixed source and
 * app name, device and version details, screen density, a fresh request_id and the channel read
 * from manifest meta-data. The public overload can also append the stored login token, read from
 * key-value storage. Parameters are appended, so calling it twice on one list repeats every name.
 */
package com.elnenia.xd.user.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.elnenia.xd.user.JiajiaApplication;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.zhimadj.utils.StrUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TaskUtil {
    /**
     * −1 marks the density as not yet read, so the first call reads it from resources and later
     * calls reuse the cached value.
     */
    private static float density = -1;

    private static void addCommonParam(Context context, List<NameValuePair> pairs) {
        pairs.add(new BasicNameValuePair("from", "2"));
        pairs.add(new BasicNameValuePair("ppi", JiajiaApplication.MOBILE_PPI));
        pairs.add(new BasicNameValuePair("device_id", Utils.getUniqueCode(context)));
        pairs.add(new BasicNameValuePair("os_vercode", "" + Utils.getSystemVersion(context)));
        pairs.add(new BasicNameValuePair("app_vercode", String.valueOf(Utils.getVersionCode(context))));
        pairs.add(new BasicNameValuePair("model", Utils.getModel(context)));

        if (density < 0.0f) {
            density = context.getResources().getDisplayMetrics().density;
        }
        pairs.add(new BasicNameValuePair("density", String.valueOf(density)));
        pairs.add(new BasicNameValuePair("app_name", "zhimaxd"));
        // A new guid on each call, so two lists built in a row still differ in request_id.
        pairs.add(new BasicNameValuePair("request_id", StrUtils.guid()));
        pairs.add(new BasicNameValuePair("channel", Integer.toString(getChannel(context))));
    }

    public static void addCommonParam(Context context, List<NameValuePair> pairs, boolean withToken) {
        addCommonParam(context, pairs);
        if (withToken) {
            IKvStorage storage = (IKvStorage) KvFactory.createInterface(context);
            // A missing token is sent as an empty string rather than left out.
            String token = storage.getString("token", "");
            pairs.add(new BasicNameValuePair("token", token));
        }
    }

    /**
     * 获得渠道号
     */
    public static int getChannel(Context context) {
        int channel = 0;

        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // Reads the UMENG_CHANNEL integer from the application's meta-data; if the package
            // lookup fails, the exception is printed and 0 is returned.
            channel = appinfo.metaData.getInt("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return channel;
    }
}
