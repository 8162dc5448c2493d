package app.analytics;

/**
 * Where the device last was: latitude, longitude and the time of that fix.
 */
public class LocationInfo {

    private final double latitude;
    private final double longitude;
    private final long time;

    public LocationInfo(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }
}
