// Stand-in for Umeng analytics' UserIdentityStore: the signed-in user's {provider, id}, kept in preferences.
package com.umeng.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class UserIdentityStore {
    static final String PREFS = "umeng_user_identity";

    /** {provider, id}, or null when no user identity was stored. */
    public static String[] read(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String provider = sp.getString("provider", null);
        String id = sp.getString("id", null);
        if (provider == null && id == null) {
            return null;
        }
        return new String[] { provider, id };
    }
}
