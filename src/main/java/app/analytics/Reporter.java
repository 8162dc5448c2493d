package app.analytics;

import java.util.Map;

/**
 * Where AnalyticsDataCollector.reportTo sends what it collected; the caller supplies it. Some
 * values may be null.
 */
public interface Reporter {
    void report(Event event, String sessionId);

    void report(Callback callback);

    void report(AppInfo2 appInfo);

    void report(DeviceInfo deviceInfo);

    void report(NetworkInfo2 networkInfo);

    void report(IdInfo idInfo);

    void report(SessionInfo sessionInfo);

    void report(LocationInfo locationInfo);

    void report(UserIdentity userIdentity);

    void report(Map<String, Integer> counts);
}
