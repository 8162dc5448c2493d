/*
 * Lazily created singleton on the application context. getLocationInfo asks every enabled provider
 * for its last fix, keeps the one with the newest time, and copies it into a LocationInfo; it
 * requests no new fix.
 */
package app.analytics;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The newest last-known position of the enabled location providers.
 */
public class LocationProvider {

    private static LocationProvider instance;

    private final Context context;

    private LocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider(context);
        }
        return instance;
    }

    /**
     * Null when there is no fix or the app may not read the location.
     */
    public LocationInfo getLocationInfo() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        try {
            // Only enabled providers are asked. With a GPS fix at time 1000 and a network fix at
            // 2000, the network fix wins; on equal times the first one found stays.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            // A SecurityException from any provider discards even a fix already found, so the
            // result is null.
            return null;
        }
        return best == null ? null : new LocationInfo(best.getLatitude(), best.getLongitude(), best.getTime());
    }
}
