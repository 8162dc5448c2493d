/*
 * Shows short or timed toasts; Toast.makeText needs a thread with a Looper, normally the main
 * thread.
 */
package com.elnolin.forwatch.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showMessage(Context context, String msg) {
        showMessage(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }
}
