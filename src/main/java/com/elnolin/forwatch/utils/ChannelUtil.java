/*
 * Reads the distribution channel string from the application's manifest meta-data.
 */
package com.elnolin.forwatch.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtil {

    // the manifest's UMENG_CHANNEL meta-data, "" when it is missing
    public static String getUmengChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // toString covers meta-data that the platform stores as a number, e.g. an
                // all-digit value arrives as an Integer rather than a String.
                Object channel = info.metaData.get("UMENG_CHANNEL");
                if (channel != null) {
                    return channel.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package falls through to the empty result.
            e.printStackTrace();
        }
        return "";
    }
}
