/*
 * Quick-bind request: the common watch values plus bind_mobile, bind_userid and bind_namepy.
 */
package com.elnolin.forwatch.data.api;

public class QuickBindParam extends WatchBaseParam {

    /**
     * 手机号
     */
    private String bind_mobile;

    /**
     * 手机userid
     */
    private String bind_userid;

    /**
     * bind_namepy has no accessor, so only the constructor sets it.
     */
    private String bind_namepy;

    public QuickBindParam(String mobile, String app_userid, String token, String watch_userid,String bind_mobile,String bind_userid,String bind_namepy){
        super(mobile,app_userid,token,watch_userid);
        this.bind_mobile = bind_mobile;
        this.bind_userid = bind_userid;
        this.bind_namepy = bind_namepy;
    }

    /**
     * Accessors use camel case over the underscored fields, so getBindMobile reads bind_mobile.
     */
    public String getBindMobile() {
        return bind_mobile;
    }


    public void setBindMobile(String bind_mobile) {
        this.bind_mobile = bind_mobile;
    }


    public String getBindUserid() {
        return bind_userid;
    }

    public void setBindUserid(String bind_userid) {
        this.bind_userid = bind_userid;
    }


}
