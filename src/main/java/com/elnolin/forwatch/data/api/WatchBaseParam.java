/*
 * Adds the target watch_userid to BaseParam's mobile, app user id and token for watch-specific
 * requests.
 */
package com.elnolin.forwatch.data.api;

public class WatchBaseParam extends BaseParam {

    private String watch_userid;

    public WatchBaseParam(String mobile, String appUserid, String token, String watchUserid) {
        super(mobile, appUserid, token);
        this.watch_userid = watchUserid;
    }

}
