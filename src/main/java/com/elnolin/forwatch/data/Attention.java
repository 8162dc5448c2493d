/*
 * Records one watch alert with its watch and app user ids, type, time range and rail name. When
 * built, it fills in the watch's display name and the creation time. The key joins the time range
 * and rail name into one string.
 */
package com.elnolin.forwatch.data;

import com.elnolin.forwatch.utils.TimeUtil;
import com.elnolin.forwatch.watch.WatchManager;

/**
 * Attention
 **/
public class Attention {

    private String watchUserid;

    private String appUserid;

    private String type;

    private String startTime;

    private String endTime;

    private String railName;

    private String watchName;
    private String insertTime;

    /**
     * The constructor sets this from startTime, endTime and railName. The setters for those fields
     * do not rebuild it, so after changing them setKey must be called to keep it consistent.
     */
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Attention(String watchUserid, String appUserid, String type, String startTime, String endTime, String railName) {
        this.watchUserid = watchUserid;
        this.appUserid = appUserid;
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.railName = railName;

        // Looks the name up once through the WatchManager singleton, so a later rename is not
        // reflected unless setWatchName is called.
        this.watchName = WatchManager.instance().getNameByWatchUserid(watchUserid);
        this.insertTime = TimeUtil.getCurrentTime();

        // For example, "08:00", "09:00" and "School" give "08:00-09:00-School". A null part is
        // joined as the text "null".
        key = startTime + "-" + endTime + "-" + railName;
    }

    public String getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(String insertTime) {
        this.insertTime = insertTime;
    }

    public String getWatchUserid() {
        return watchUserid;
    }

    public void setWatchUserid(String watchUserid) {
        this.watchUserid = watchUserid;
    }

    public String getAppUserid() {
        return appUserid;
    }

    public void setAppUserid(String appUserid) {
        this.appUserid = appUserid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getRailName() {
        return railName;
    }

    public void setRailName(String railName) {
        this.railName = railName;
    }

    public String getWatchName() {
        return watchName;
    }

    public void setWatchName(String watchName) {
        this.watchName = watchName;
    }

}
