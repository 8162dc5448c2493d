/*
 * Mutable holder for the facts about the measured app that a Reporter receives. There are no
 * constructors with arguments and no checks, so each field keeps its default (null, or 0 for the
 * ints) until its setter is called.
 */
package app.analytics;

/**
 * The app being measured: analytics key and channel, versions, package and signature.
 */
public class AppInfo2 {

    private String appkey;
    private String channel;
    private String wrapperType;
    private String wrapperVersion;
    private String appVersion;
    /**
     * Platform has ANDROID as its only value.
     */
    private Platform platform;
    private String sdkVersion;
    private String appPackage;
    /**
     * An int, while DeviceUtils.getVersionCode returns the same number as a String, so that string
     * must be parsed before it is stored here.
     */
    private int versionCode;
    /**
     * DeviceUtils.getAppSign returns its value in this form: 32 upper-case hex characters, or null
     * when the signature cannot be read.
     */
    private String appSign;
    private int verticalType;

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getWrapperType() {
        return wrapperType;
    }

    public void setWrapperType(String wrapperType) {
        this.wrapperType = wrapperType;
    }

    public String getWrapperVersion() {
        return wrapperVersion;
    }

    public void setWrapperVersion(String wrapperVersion) {
        this.wrapperVersion = wrapperVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getAppSign() {
        return appSign;
    }

    public void setAppSign(String appSign) {
        this.appSign = appSign;
    }

    public int getVerticalType() {
        return verticalType;
    }

    public void setVerticalType(int verticalType) {
        this.verticalType = verticalType;
    }
}
