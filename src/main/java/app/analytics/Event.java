/*
 * Records an event name, stamped with the wall-clock time in milliseconds when the object is
 * built. reportTo hands the event and a session id to Reporter.report(Event, String).
 */
package app.analytics;

/**
 * Something that happened in the app, queued by AnalyticsDataCollector.addEvent.
 */
public class Event {

    private final String name;
    private final long time;

    public Event(String name) {
        this.name = name;
        this.time = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public void reportTo(Reporter reporter, String sessionId) {
        reporter.report(this, sessionId);
    }
}
