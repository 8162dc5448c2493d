// Stand-in for Umeng push's UmengRegistrar: hands out the device token that PushAgent.enable() made.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

    /** The device token, or "" before push was enabled. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PushAgent.PREFS, Context.MODE_PRIVATE).getString(PushAgent.KEY_TOKEN, "");
    }
}
