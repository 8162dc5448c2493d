package app.analytics;

import android.content.Context;

public class AnalyticsUtils {

    /**
     * The id of the current session, or null while none has started.
     */
    public static String getSessionId(Context context) {
        SessionInfo session = SessionProvider.getInstance(context).getSessionInfo();
        return session == null ? null : session.getId();
    }
}
