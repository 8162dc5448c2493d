package app.analytics;

/**
 * How the device is connected: Wi-Fi, mobile data, or not known.
 */
public enum AccessType {
    ACCESS_TYPE_UNKNOWN, ACCESS_TYPE_2G_3G, ACCESS_TYPE_WIFI
}
