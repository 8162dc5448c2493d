package com.elnolin.forwatch.data.api;

/**
 * version is the locally cached forbidden-time version ("0" for none).
 */
public class GetForbiddenParam extends WatchBaseParam {

    private String version;

    public GetForbiddenParam(String mobile, String appUserid, String token, String watchUserid, String version) {
        super(mobile, appUserid, token, watchUserid);
        this.version = version;
    }
}
