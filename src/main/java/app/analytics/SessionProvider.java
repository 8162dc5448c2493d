package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's current analytics session, as the analytics SDK (MobclickAgent) keeps it in the
 * preferences "umeng_session": none until the app has first come to the front.
 */
public class SessionProvider {

    private static final String PREFS = "umeng_session";

    private static SessionProvider instance;

    private final SharedPreferences prefs;

    private SessionProvider(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized SessionProvider getInstance(Context context) {
        if (instance == null) {
            instance = new SessionProvider(context);
        }
        return instance;
    }

    /** Null while no session has started. */
    public SessionInfo getSessionInfo() {
        String id = prefs.getString("session_id", null);
        return id == null ? null : new SessionInfo(id, prefs.getLong("start", 0));
    }
}
