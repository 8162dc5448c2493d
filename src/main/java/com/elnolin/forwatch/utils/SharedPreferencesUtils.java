/*
 * Wraps the app's default preferences file with typed getters and setters, and each setter commits
 * immediately.
 */
package com.elnolin.forwatch.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default preferences file.
 */
public class SharedPreferencesUtils {

    private final SharedPreferences mPrefs;

    private SharedPreferencesUtils(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferencesUtils getInstance(Context context) {
        // A new wrapper per call is cheap because the platform caches the preferences object, so
        // all wrappers share one file's state.
        return new SharedPreferencesUtils(context);
    }

    public int getInt(String key, int defValue) {
        // A key stored under another type makes the getter throw ClassCastException rather than
        // return defValue.
        return mPrefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }
}
