package com.elnolin.forwatch.data.api;

/**
 * version is the locally cached course-list version ("0" for none).
 */
public class GetCourseListParam extends WatchBaseParam {

    private String version;

    public GetCourseListParam(String mobile, String appUserid, String token, String watchUserid, String version) {
        super(mobile, appUserid, token, watchUserid);
        this.version = version;
    }
}
