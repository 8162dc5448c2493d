/*
 * Carries one MiGu app's detail with every field kept as the string the server sent. Numeric
 * getters parse these strings on demand. The near-deadline flag maps between "1"/"0" and a
 * boolean, and getAppIdInt turns the id into an int key. Only the month deadline, near deadline
 * and button type have setters.
 */
package com.elnolin.forwatch.data;

import android.text.TextUtils;

import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * MiGuAppDetail（咪咕应用详情）: the migu_detail of MiGuAppDetailResult. The fields of MiGuAppInfo
 * plus what the detail screen shows and changes (button type, installed, texts, screenshots).
 **/
public class MiGuAppDetail extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String app_id;

    private String app_name;

    private String icon_url;

    private String version;

    private String download_count;

    private String app_size;

    private String charge;

    private String fee;

    private String month_deadline;

    private String near_deadline;

    private String button_type;

    private String installed;

    private String description;

    private String developer;

    private String update_tips;

    private ArrayList<String> screenshot;

    private String pkg_url;

    private String respath;

    private ArrayList<MiGuResInfo> miguurl;

    public String getApp_id() {
        return app_id;
    }

    /**
     * Hash of app_id (0 when empty), the same number as MiGuAppInfo.getId() and AppInfo.getId().
     */
    public int getAppIdInt() {
        // Equal ids always give the same int, but different ids can collide; a null or empty id
        // gives 0.
        return !TextUtils.isEmpty(app_id) ? app_id.hashCode() : 0;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public String getVersion() {
        return version;
    }

    public long getDownload_count() {
        // Counts that ZmStringUtil.isEmpty accepts read as 0; anything else must be a whole
        // decimal number, since Long.valueOf throws NumberFormatException otherwise, e.g. on
        // "1.2".
        return ZmStringUtil.isEmpty(download_count) ? 0L : Long.valueOf(download_count);
    }

    public long getApp_size() {
        // A null or empty size gives 0; "2048" gives 2048, while a value such as "2 MB" throws
        // NumberFormatException.
        return !TextUtils.isEmpty(app_size) ? Long.valueOf(app_size) : 0;
    }

    public String getCharge() {
        return charge;
    }

    public String getFee() {
        return fee;
    }

    public String getMonth_deadline() {
        return month_deadline;
    }

    public void setMonth_deadline(String month_deadline) {
        this.month_deadline = month_deadline;
    }

    /**
     * True only when near_deadline is "1".
     */
    public boolean isNear_deadline() {
        return "1".equals(near_deadline);
    }

    public void setNear_deadline(boolean near_deadline) {
        // Stores "1" or "0", so isNear_deadline reads back exactly the boolean set here.
        this.near_deadline = near_deadline ? "1" : "0";
    }

    public String getButton_type() {
        return button_type;
    }

    public void setButton_type(String button_type) {
        this.button_type = button_type;
    }

    public String getInstalled() {
        return installed;
    }

    public String getDescription() {
        return description;
    }

    public String getDeveloper() {
        return developer;
    }

    public String getUpdate_tips() {
        return update_tips;
    }

    public List<String> getScreenshot() {
        // Returns the stored list itself, so changes made through it change this object.
        return screenshot;
    }

    public String getPkg_url() {
        return pkg_url;
    }

    public String getRespath() {
        return respath;
    }

    public ArrayList<MiGuResInfo> getMiguurl() {
        return miguurl;
    }
}
