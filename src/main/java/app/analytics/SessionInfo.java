package app.analytics;

/**
 * One use of the app: its id and when it started.
 */
public class SessionInfo {

    private final String id;
    private final long startTime;

    public SessionInfo(String id, long startTime) {
        this.id = id;
        this.startTime = startTime;
    }

    public String getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }
}
