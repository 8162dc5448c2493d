/*
 * Unbind request that needs only the watch identity fields from WatchBaseParam.
 */
package com.elnolin.forwatch.data.api;

public class UnbindWatchParam extends WatchBaseParam {

    public UnbindWatchParam(String mobile, String appUserid, String token,
            String watchUserid) {
        super(mobile, appUserid, token, watchUserid);
    }

}
