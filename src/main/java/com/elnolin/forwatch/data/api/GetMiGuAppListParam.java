package com.elnolin.forwatch.data.api;

/**
 * One page of a watch's MiGu apps: offset and count as decimal strings.
 */
public class GetMiGuAppListParam extends WatchBaseParam {

    private String offset;

    private String count;

    public GetMiGuAppListParam(String mobile, String appUserid, String token, String watchUserid, String offset, String count) {
        super(mobile, appUserid, token, watchUserid);
        this.offset = offset;
        this.count = count;
    }
}
