/*
 * Operating system of the measured app; ANDROID is the only value.
 */
package app.analytics;

public enum Platform {
    ANDROID
}
