package com.elnolin.forwatch.utils;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs an uncaught exception (to the log file too when Global.isDebug()), then hands it on to
 * the handler that was installed before.
 */
public class ZmCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ZmCrashHandler";
    private static ZmCrashHandler instance;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private ZmCrashHandler() {
    }

    public static synchronized ZmCrashHandler getInstance() {
        if (instance == null) {
            instance = new ZmCrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        Log.e(TAG, "uncaught in thread " + thread.getName() + ": " + trace, ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
