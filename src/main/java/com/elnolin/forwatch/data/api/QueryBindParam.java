/*
 * Bind-status query holding only the four values passed to WatchBaseParam.
 */
package com.elnolin.forwatch.data.api;

public class QueryBindParam extends WatchBaseParam {
    public QueryBindParam(String mobile, String app_userid, String token, String watch_userid) {
        super(mobile, app_userid, token, watch_userid);
    }
}
