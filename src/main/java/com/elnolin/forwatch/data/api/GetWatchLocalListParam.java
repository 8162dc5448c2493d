/*
 * Request that passes its four values to WatchBaseParam and adds no fields.
 */
package com.elnolin.forwatch.data.api;

/**
 * 获取绑定手表列表接口
 *
 */
public class GetWatchLocalListParam extends WatchBaseParam {
    public GetWatchLocalListParam(String mobile, String app_Userid, String token, String watch_userid) {
        super(mobile, app_Userid, token, watch_userid);
    }
}
