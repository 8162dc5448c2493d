/*
 * Builds the request for saving a watch's details. The watch user id goes with the account fields
 * to WatchBaseParam, and the mobile, name, age, sex and mark name are copied from the WatchInfo
 * when the object is built, so later edits to that WatchInfo do not reach this request.
 */
package com.elnolin.forwatch.data.api;

import com.elnolin.forwatch.data.WatchInfo;

/**
 * Sends a watch's editable details under the keys WatchInfo is read with (get_watch_dev_info).
 */
public class SetWatchDevInfoParam extends WatchBaseParam {

    private String watch_mobile;

    private String name;

    private String age;

    private String sex;

    private String markName;

    public SetWatchDevInfoParam(String mobile, String appUserid, String token, WatchInfo watchInfo) {
        super(mobile, appUserid, token, watchInfo.getUserid());
        this.watch_mobile = watchInfo.getWatchMobile();
        this.name = watchInfo.getName();
        this.age = watchInfo.getAge();
        this.sex = watchInfo.getSex();
        this.markName = watchInfo.getMarkName();
    }
}
