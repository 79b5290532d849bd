/*
 * Groups string constants in nested classes: a bundle key for JSON data, two failure messages
 * whose text matches the toasts Base2View shows, and three keys used for stats; ResultCode,
 * RequestKey and TEXT are empty.
 */
package com.elnenia.xd.user.activity;

public class ConstKey {

    /**
     * 数据
     */
    public class BundleKey {
        public static final String JSON_DATA = "JSON_DATA";
    }

    public class ResultCode {
    }

    public class RequestKey {
    }

    /**
     * 系统消息
     */
    public class MSG {
        public static final String NET_LOADING_FAIL = "加载失败，请检查网络连接";
        public static final String LOADING_FAIL = "数据请求失败";
    }

    /**
     * 相关文字
     */
    public class TEXT {
    }

    /**
     * Stat 使用的 key
     */
    public class STAT {
        public static final String SESSION = "SESSION";
        public static final String FROM_PAGE = "FROM_PAGE";
        public static final String LEAVE_TIME_FROM_PAGE = "LEAVE_TIME_FROM_PAGE";
    }

}
