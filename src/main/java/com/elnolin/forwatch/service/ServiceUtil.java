/*
 * Arms and cancels a one-shot alarm that starts SptalkService, building the same PendingIntent for
 * both so the cancel reaches the alarm that was set.
 */
package com.elnolin.forwatch.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules the offline-message poll (SptalkService) with the AlarmManager.
 */
public class ServiceUtil {

    /**
     * Starts SptalkService once, delayMs from now; a new call replaces the pending one.
     */
    public static void invokeTimerSptalkService(Context context, long delayMs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The elapsed-realtime base keeps counting during sleep and the WAKEUP type wakes the
        // device, e.g. delayMs 60000 fires a minute later even with the screen off.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs,
                getSptalkPendingIntent(context));
    }

    public static void cancleAlarmManager(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getSptalkPendingIntent(context));
    }

    private static PendingIntent getSptalkPendingIntent(Context context) {
        Intent intent = new Intent(context, SptalkService.class);
        // Request code 0 and an equal Intent give the same PendingIntent on each call, which lets
        // set replace and cancel find an earlier alarm.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
