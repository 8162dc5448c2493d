/*
 * Watch priority request holding only the four values passed to WatchBaseParam.
 */
package com.elnolin.forwatch.data.api;

public class GetWatchPriorityParam extends WatchBaseParam {

    public GetWatchPriorityParam(String mobile, String app_Userid, String token, String watch_userid){
        super(mobile,app_Userid,token,watch_userid);
    }
}
