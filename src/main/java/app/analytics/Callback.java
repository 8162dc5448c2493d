package app.analytics;

/**
 * A message waiting to go back to the analytics server (AnalyticsDataCollector.setCallback).
 */
public class Callback {

    private final String content;

    public Callback(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
