/*
 * Watch app list request holding only the four values passed to WatchBaseParam.
 */
package com.elnolin.forwatch.data.api;

/**
 * 获取手表app列表
 *
 */
public class GetWatchAppListParam extends WatchBaseParam {
    public GetWatchAppListParam(String mobile, String app_Userid, String token, String watch_userid) {
        super(mobile, app_Userid, token, watch_userid);
    }
}
