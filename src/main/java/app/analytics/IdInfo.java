package app.analytics;

/**
 * Ids of the device: the Android id and the IMEI (either may be null).
 */
public class IdInfo {

    private String androidId;
    private String imei;

    public IdInfo() {
    }

    public IdInfo(String androidId, String imei) {
        this.androidId = androidId;
        this.imei = imei;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getImei() {
        return imei;
    }
}
