/*
 * Wraps one private preferences file chosen by name, with typed getters and setters whose writes
 * commit immediately.
 */
package com.elnolin.forwatch.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named preferences file, e.g. "u" + mobile per account or "u" + watch id per watch.
 */
public class DataKeeper {

    private final SharedPreferences mPrefs;

    private DataKeeper(Context context, String name) {
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static DataKeeper getInstance(Context context, String name) {
        // Each call builds a new wrapper, but the platform returns the same preferences object for
        // a name, so wrappers over one file see each other's writes.
        return new DataKeeper(context, name);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // commit writes synchronously and returns only after the file is updated.
        mPrefs.edit().putString(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }
}
