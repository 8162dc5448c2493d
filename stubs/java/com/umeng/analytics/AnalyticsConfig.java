// Stand-in for Umeng analytics' AnalyticsConfig: the settings the SDK reads, from the manifest's meta-data.
package com.umeng.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AnalyticsConfig {
    private static final String SDK_VERSION = "5.6.3";

    /** Set by a wrapper (for example a game engine) around the SDK; none here. */
    public static String mWrapperType = null;
    public static String mWrapperVersion = null;
    public static int mVerticalType = 0;
    /** Filled only by an app that reads its GL renderer; none here. */
    public static String GPU_RENDERER = null;
    public static String GPU_VENDER = null;

    public static String getAppkey(Context context) {
        return metaData(context, "UMENG_APPKEY");
    }

    public static String getChannel(Context context) {
        return metaData(context, "UMENG_CHANNEL");
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    private static String metaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null && ai.metaData.get(key) != null) {
                return String.valueOf(ai.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data
        }
        return null;
    }
}
