// Stand-in for Umeng analytics' MobclickAgent: nothing is sent to a cloud; pages are only logged. It
// keeps the app's session as the SDK does: one starts when the app comes to the front for the first
// time, or again after it was away longer than SESSION_CONTINUE_MS; its id and start time are kept in
// the preferences SESSION_PREFS ("session_id", "start"), where the analytics collector reads them.
package com.umeng.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    static final String SESSION_PREFS = "umeng_session";
    static final long SESSION_CONTINUE_MS = 30000;
    private static boolean activityDurationTrack = true;

    /** false: pages are marked by onPageStart/onPageEnd instead of by each activity's resume/pause. */
    public static void openActivityDurationTrack(boolean open) {
        activityDurationTrack = open;
    }

    public static void onResume(Context context) {
        Log.d(TAG, activityDurationTrack ? "resume " + context.getClass().getSimpleName() : "session resume");
        SharedPreferences sp = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long pausedAt = sp.getLong("paused_at", 0);
        SharedPreferences.Editor edit = sp.edit().remove("paused_at");
        if (sp.getString("session_id", null) == null || (pausedAt > 0 && now - pausedAt > SESSION_CONTINUE_MS)) {
            edit.putString("session_id", UUID.randomUUID().toString()).putLong("start", now);
        }
        edit.commit();
    }

    public static void onPause(Context context) {
        Log.d(TAG, activityDurationTrack ? "pause " + context.getClass().getSimpleName() : "session pause");
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit()
                .putLong("paused_at", System.currentTimeMillis()).commit();
    }

    public static void onPageStart(String pageName) {
        Log.d(TAG, "page start " + pageName);
    }

    public static void onPageEnd(String pageName) {
        Log.d(TAG, "page end " + pageName);
    }
}
