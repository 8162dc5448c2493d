/*
 * Wraps a result message whose app detail arrives in one of two fields, and getAppInfo picks
 * between them by the app_plat string.
 */
package com.elnolin.forwatch.data;

import android.text.TextUtils;

/**
 * AppDetail（应用详情-消息构造实体类）
 **/
public class AppDetail extends Common {

    private String app_plat;

    private WatchAppInfo watch_detail;

    private MobileAppInfo android_detail;

    /**
     * Compares app_plat ignoring case: "watch" gives watch_detail and "android" gives
     * android_detail. An empty, null or any other value gives null.
     */
    public AppInfo getAppInfo() {
        if (!TextUtils.isEmpty(app_plat)) {
            if ("watch".equalsIgnoreCase(app_plat)) {
                return watch_detail;
            } else if ("android".equalsIgnoreCase(app_plat)) {
                return android_detail;
            }
        }

        return null;
    }
}
