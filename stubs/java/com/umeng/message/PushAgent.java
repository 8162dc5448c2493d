// Stand-in for Umeng push's PushAgent: no push channel here; enable() makes this device's token once and keeps it.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushAgent {
    static final String PREFS = "umeng_push";
    static final String KEY_TOKEN = "device_token";

    private final Context context;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The state is kept in preferences, so every instance for the app sees the same token. */
    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void onAppStart() {
        Log.d("PushAgent", "app start, token " + UmengRegistrar.getRegistrationId(context));
    }

    public void enable() {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp.getString(KEY_TOKEN, null) == null) {
            sp.edit().putString(KEY_TOKEN, UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }
}
