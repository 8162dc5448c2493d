/*
 * Location request: the common watch values plus the query password.
 */
package com.elnolin.forwatch.data.api;

/**
 * 获取位置参数基类
 *
 */
public class GetLocParam extends WatchBaseParam {
    /**
     * 查询密码
     */
    private String app_password;

    /**
     * The password comes second, ahead of app_userid, and all arguments are String, so a swap
     * compiles unnoticed.
     */
    public GetLocParam(String mobile, String app_password, String app_userid, String token, String watch_userid) {
        super(mobile, app_userid, token, watch_userid);
        this.app_password = app_password;
    }
}
