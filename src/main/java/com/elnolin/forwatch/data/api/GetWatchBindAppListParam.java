/*
 * Request for a watch's bound apps, carrying only the four common values given to WatchBaseParam.
 */
package com.elnolin.forwatch.data.api;

/**
 * 获取手表绑定应用列表实体类
 *
 */
public class GetWatchBindAppListParam extends WatchBaseParam {

    public GetWatchBindAppListParam(String mobile, String app_Userid, String token, String watch_userid) {
        super(mobile, app_Userid, token, watch_userid);
    }
}
