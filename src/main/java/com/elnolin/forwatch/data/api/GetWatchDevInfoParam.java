/*
 * Device-info request for a watch, carrying only the four values given to WatchBaseParam.
 */
package com.elnolin.forwatch.data.api;

/*查询机器设备信息*/
public class GetWatchDevInfoParam extends WatchBaseParam{
    public GetWatchDevInfoParam(String mobile, String app_userid,
                                String token, String watch_userid) {
        super(mobile, app_userid, token, watch_userid);
    }
}
