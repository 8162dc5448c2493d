/*
 * Bind request: the common values go to WatchBaseParam, and watch_mobile, verify_code and nickpy
 * are kept as fields with no accessors.
 */
package com.elnolin.forwatch.data.api;

public class BindParam extends WatchBaseParam {

    private String watch_mobile;

    private String verify_code;

    private String nickpy;

    public BindParam(String mobile, String app_userid, String token, String watch_userid,String watch_mobile,String verify_code,String nickpy){
        super(mobile,app_userid,token,watch_userid);
        this.watch_mobile = watch_mobile;
        this.verify_code = verify_code;
        this.nickpy = nickpy;
    }
}
