/*
 * Keeps a process-wide stack of activities so code without an Activity reference can reach the top
 * one or close some or all of them. The single instance is created lazily under a lock;
 * addActivity pushes entries and the finish methods remove them.
 */
package com.elnolin.forwatch.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Stack of the live activities: each registers in onCreate and leaves in onDestroy.
 */
public class AppManager {

    private static AppManager instance;
    private final Stack<Activity> mActivityStack = new Stack<Activity>();

    private AppManager() {
    }

    public static synchronized AppManager instance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        mActivityStack.add(activity);
    }

    // the most recently started activity still alive, or null
    public Activity currentActivity() {
        synchronized (mActivityStack) {
            return mActivityStack.isEmpty() ? null : mActivityStack.lastElement();
        }
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            mActivityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public void finishActivity(Class<?> cls) {
        // Iterates a copy because finishActivity(Activity) removes from the stack; matching is by
        // exact class, so subclasses are left open.
        for (Activity activity : new ArrayList<Activity>(mActivityStack)) {
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    public void finishAllActivity() {
        List<Activity> all = new ArrayList<Activity>(mActivityStack);
        // Cleared first so the stack is already empty before any activity finishes.
        mActivityStack.clear();
        for (Activity activity : all) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
