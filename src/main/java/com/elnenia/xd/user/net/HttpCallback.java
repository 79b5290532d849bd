package com.elnenia.xd.user.net;

public interface HttpCallback {
    public static final int SUCCESS = 1;//响应正常

    public static final int EXCEPTION = 2;//响应异常

    /**
     * @param event  响应事件
     * @param object SUCCESS  响应正常
     *               EXCEPTION 响应异常
     */
    public void onHttpCallBack(HttpTask httptask,int event, Object object);

}
