/*
 * Lazily created singleton over the preferences file named by PREFS. getCounts copies only the
 * entries whose value is an Integer into a new HashMap, so values of any other type in the file
 * are skipped.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Named counts kept in the preferences file "analytics_counters".
 */
public class Counters {

    private static final String PREFS = "analytics_counters";

    private static Counters instance;

    private final SharedPreferences prefs;

    private Counters(Context context) {
        // Uses the application context so the long-lived singleton holds no Activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads cannot each build an instance; the context matters only on the
     * first call.
     */
    public static synchronized Counters getInstance(Context context) {
        if (instance == null) {
            instance = new Counters(context);
        }
        return instance;
    }

    public Map<String, Integer> getCounts() {
        // The map is a fresh copy, so callers may change it; an empty file gives an empty map.
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getValue() instanceof Integer) {
                counts.put(e.getKey(), (Integer) e.getValue());
            }
        }
        return counts;
    }
}
