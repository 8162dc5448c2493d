package app.analytics;

import android.content.Context;

import java.util.UUID;

/**
 * Holds the session of this process; it starts on the first request.
 */
public class SessionProvider {

    private static SessionProvider instance;

    private SessionInfo sessionInfo;

    private SessionProvider() {
    }

    public static synchronized SessionProvider getInstance(Context context) {
        if (instance == null) {
            instance = new SessionProvider();
        }
        return instance;
    }

    public synchronized SessionInfo getSessionInfo() {
        if (sessionInfo == null) {
            sessionInfo = new SessionInfo(UUID.randomUUID().toString(), System.currentTimeMillis());
        }
        return sessionInfo;
    }
}
