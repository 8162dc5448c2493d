/*
 * Gathers app-wide helpers: the installed version code and name from the package manager, view
 * inflation through the application context, and a check of whether the app's process is in the
 * foreground. Lookups of the app's own package fall back to 0 or an empty name.
 */
package com.elnolin.forwatch.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;

import com.elnolin.forwatch.FWApplication;

import java.util.List;

public class EvleTixUtil {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    // inflates with the application context, without a parent
    public static View inflate(int layoutRes) {
        // With no parent, layout parameters on the root of the layout are ignored and the view is
        // not attached.
        return LayoutInflater.from(FWApplication.getContext()).inflate(layoutRes, null);
    }

    // true unless the app's process is the foreground one (the inverse of AppBaseActivity.isAppOnForeground)
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A missing process list is read as background.
        if (appProcesses == null) {
            return true;
        }
        for (RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process named exactly like the package counts, so a process with a suffix
            // such as :remote never matches.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return false;
            }
        }
        return true;
    }
}
