// Stand-in for Umeng analytics' MobclickAgent: nothing is sent to a cloud; sessions and pages are only logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static boolean activityDurationTrack = true;

    /** false: pages are marked by onPageStart/onPageEnd instead of by each activity's resume/pause. */
    public static void openActivityDurationTrack(boolean open) {
        activityDurationTrack = open;
    }

    public static void onResume(Context context) {
        Log.d(TAG, activityDurationTrack ? "resume " + context.getClass().getSimpleName() : "session resume");
    }

    public static void onPause(Context context) {
        Log.d(TAG, activityDurationTrack ? "pause " + context.getClass().getSimpleName() : "session pause");
    }

    public static void onPageStart(String pageName) {
        Log.d(TAG, "page start " + pageName);
    }

    public static void onPageEnd(String pageName) {
        Log.d(TAG, "page end " + pageName);
    }
}
