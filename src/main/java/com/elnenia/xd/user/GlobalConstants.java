package com.elnenia.xd.user;

public class GlobalConstants {
    /** Server hosts; the settings screen switches them between production and test. */
    public static String BASE_URL = "http://xd.shop.example/";
    public static String BASE_URL_HTTPS = "https://pay.shop.example/";

    /** 优惠券使用说明 */
    public static String VOUCHER_HELP_URL = "http://help.example/wap/xd/voucher.html";
}
