package app.analytics;

import android.content.Context;

public class AnalyticsUtils {

    /**
     * The id of the current session.
     */
    public static String getSessionId(Context context) {
        return SessionProvider.getInstance(context).getSessionInfo().getId();
    }
}
