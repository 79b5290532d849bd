package com.elnenia.xd.user.net;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.util.List;

public class HttpUtils {
    /**
     * The parameters as a URL query, k1=v1&k2=v2, each name and value URL-encoded in UTF-8.
     */
    public static String buildParamListInHttpRequest(List<NameValuePair> params) {
        return URLEncodedUtils.format(params, "UTF-8");
    }
}
