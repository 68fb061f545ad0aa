/*
 * Holds one mutable static app id that the host app sets.
 */
package com.norlara.paylib;

public class PayModule {
    /**
     * 微信开放平台 AppID，由宿主应用设置
     */
    public static String WX_APPID;
}
