/*
 * Mutable holder for the phone's identity, hardware and OS facts that a Reporter receives. Every
 * field stays null or 0 until its setter runs, and nothing is checked.
 */
package app.analytics;

/**
 * The phone: ids, carrier, model and OS, screen size and build details.
 */
public class DeviceInfo {

    /**
     * DeviceUtils.getDeviceId returns Build.SERIAL, the hardware serial, so a value from there is
     * not the Android id held in IdInfo.
     */
    private String deviceId;
    /**
     * DeviceUtils.getImei returns null when it cannot read this, so null is a normal value here.
     */
    private String imei;
    /**
     * DeviceUtils.getMacAddress also returns null when the Wi-Fi service or its connection info is
     * missing.
     */
    private String macAddress;
    private String carrier;
    private String deviceModel;
    private String os;
    private String osVersion;
    /**
     * Resolution takes width first, while DeviceUtils.getResolutionArray returns {height, width}.
     * For a 1080 by 1920 screen that array is {1920, 1080}, so building this field means calling
     * new Resolution(array[1], array[0]).
     */
    private Resolution resolution;
    private String board;
    private String brand;
    /**
     * A long, unlike the String build fields around it.
     */
    private long buildTime;
    private String manufacturer;
    private String buildId;
    private String device;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public long getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(long buildTime) {
        this.buildTime = buildTime;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getBuildId() {
        return buildId;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }
}
