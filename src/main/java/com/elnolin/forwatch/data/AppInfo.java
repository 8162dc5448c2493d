/*
 * Describes one store app with fields kept as strings from server data. Getters turn numeric
 * strings into long or float and fall back to 0 or a placeholder when empty. getType classifies
 * the app by which price and download fields are present, and isMiGuApp reads the separate type
 * string. copy overwrites this object's fields from another instance through those same getters
 * and setters, so it picks up their defaults.
 */
package com.elnolin.forwatch.data;

import android.text.TextUtils;

import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;

/**
 * AppInfo
 **/
public class AppInfo extends BaseModel {

    /**
     * These are the values getType returns. It only ever returns UNKOWN, WATCH or ANDROID, never
     * IOS.
     */
    public enum Type {
        UNKOWN, WATCH, ANDROID, IOS,
    }

    public static final int HANDLE_CMD_NONE = 0;
    public static final int HANDLE_CMD_INSTALL = 1;
    public static final int HANDLE_CMD_UPDATE = 2;
    public static final int HANDLE_CMD_UNINSTALL = 4;

    private String app_id;
    private String app_name;
    private String icon_url;
    private String download_count;
    private ArrayList<String> screenshot;
    private String mark;
    private String version;
    private String app_size;
    private String time;
    private String developer;
    private String description;
    private String update_tips;
    private String download_url;
    private String package_name;
    private String charge;
    private String fee;
    private String month_deadline;
    private String button_type;
    private String installed;
    private String type;
    private String near_deadline;

    private int handle;

    public AppInfo(String appId, String appName, String iconUrl) {
        super();
        setAppId(appId);
        setAppName(appName);
        setIconUrl(iconUrl);
    }

    /**
     * 根据后台返回的字段判断应用所属类型
     */
    public Type getType() {

        // Because && binds tighter than ||, this is true when no price field (charge, fee,
        // month_deadline, button_type) is set, or when a download URL or package name is present.
        if (TextUtils.isEmpty(charge) && TextUtils.isEmpty(fee)
                && TextUtils.isEmpty(month_deadline)
                && TextUtils.isEmpty(button_type) || !TextUtils.isEmpty(download_url) || !TextUtils.isEmpty(package_name)) {
            // Having both download_url and package_name set gives ANDROID, otherwise UNKOWN. For
            // example, charge "1" with only download_url set lands here and gives UNKOWN, as does
            // an app with no fields at all.
            return TextUtils.isEmpty(download_url) || TextUtils.isEmpty(package_name) == true ? Type.UNKOWN : Type.ANDROID;
        }

        // This is reached only when some price field is set and both download_url and package_name
        // are empty. For example, fee "5" with no URL gives WATCH.
        return Type.WATCH;
    }


    public String getInstalled() {
        return installed;
    }

    public void setInstalled(String installed) {
        this.installed = installed;
    }

    public String getAppId() {
        return app_id;
    }

    /**
     * Derives an int id from app_id's String.hashCode, or 0 when app_id is empty. Different ids
     * can hash to the same value, and a non-empty id can also hash to 0.
     */
    public int getId() {
        int id = 0;
        if (!TextUtils.isEmpty(app_id)) {
            id = app_id.hashCode();
        }
        return id;
    }

    public void setAppId(String appId) {
        this.app_id = appId;
    }

    public String getAppName() {
        // An empty or null name reads as the placeholder "未知" rather than null.
        return !TextUtils.isEmpty(app_name) ? app_name : "未知";
    }

    public void setAppName(String appName) {
        this.app_name = appName;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public void setIconUrl(String iconUrl) {
        this.icon_url = iconUrl;
    }

    public long getDownloadCount() {
        // Parses the stored count string: empty or null gives 0, while non-numeric text throws
        // NumberFormatException. The long setter stores String.valueOf, so values round-trip.
        return !ZmStringUtil.isEmpty(download_count) ? Long.valueOf(download_count)
                : 0L;
    }

    public void setDownloadCount(long download_count) {
        this.download_count = String.valueOf(download_count);
    }

    public float getMark() {
        // The rating follows the same rule: empty gives 0 and non-numeric text throws
        // NumberFormatException. getAppSize below works the same way for the size.
        return !TextUtils.isEmpty(mark) ? Float.valueOf(mark) : 0;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setMark(float mark) {
        this.mark = String.valueOf(mark);
    }

    public ArrayList<String> getScreenshotUrls() {
        return screenshot;
    }

    public void setScreenshotUrls(ArrayList<String> screenshotUrls) {
        this.screenshot = screenshotUrls;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return 0;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getAppSize() {
        return !TextUtils.isEmpty(app_size) ? Long.valueOf(app_size) : 0;
    }

    public void setAppSize(String appSize) {
        this.app_size = appSize;
    }

    public void setAppSize(long appSize) {
        this.app_size = String.valueOf(appSize);
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUpdateTips() {
        return update_tips;
    }

    public void setUpdateTips(String updateTips) {
        this.update_tips = updateTips;
    }

    public String getDownloadUrl() {
        return download_url;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.download_url = downloadUrl;
    }

    public String getPackageName() {
        return package_name;
    }

    public void setPackageName(String packageName) {
        this.package_name = packageName;
    }

    public String getCharge() {
        return charge;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getMonthDeadline() {
        return month_deadline;
    }

    public void setMonthDeadline(String monthDeadline) {
        this.month_deadline = monthDeadline;
    }

    public void setButtonType(String buttonType) {
        this.button_type = buttonType;
    }

    public String getButtonType() {
        return button_type;
    }

    /**
     * True only when near_deadline is exactly "1"; null, empty or "0" give false.
     */
    public boolean isNearDeadline() {
        return !ZmStringUtil.isEmpty(near_deadline) ? "1".equals(near_deadline) : false;
    }

    public void setNearDeadline(boolean nearDeadline) {
        this.near_deadline = nearDeadline ? "1" : "0";
    }

    /**
     * Overwrites each listed field from data through its getter, so defaults apply: an empty
     * source name is copied as "未知", empty numbers become "0" (mark "0.0"), and near_deadline
     * becomes "1" or "0". The screenshot list is shared, not duplicated. type and handle keep
     * their old values, and a null data does nothing.
     */
    public void copy(AppInfo data) {
        if (data != null) {
            setInstalled(data.getInstalled());
            setAppId(data.getAppId());
            setAppName(data.getAppName());
            setIconUrl(data.getIconUrl());
            setDownloadCount(data.getDownloadCount());
            setMark(data.getMark());
            setScreenshotUrls(data.getScreenshotUrls());
            setVersion(data.getVersion());
            setAppSize(data.getAppSize());
            setTime(data.getTime());
            setDeveloper(data.getDeveloper());
            setDescription(data.getDescription());
            setUpdateTips(data.getUpdateTips());
            setCharge(data.getCharge());
            setDownloadUrl(data.getDownloadUrl());
            setPackageName(data.getPackageName());
            setFee(data.getFee());
            setMonthDeadline(data.getMonthDeadline());
            setButtonType(data.getButtonType());
            setNearDeadline(data.isNearDeadline());
        }
    }


    /**
     * This raw string is read only by isMiGuApp; getType ignores it and classifies from the other
     * fields.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * True for any non-empty type other than exactly "common" (case-sensitive). A null or empty
     * type gives false.
     */
    public boolean isMiGuApp() {
        return ZmStringUtil.isEmpty(type) || type.equals("common") ? false : true;
    }

}
