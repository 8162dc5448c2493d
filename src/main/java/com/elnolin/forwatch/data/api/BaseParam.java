/*
 * Holds the shared request fields mobile, app_userid and token as HttpParamModel. With no getters,
 * they are set only through this constructor.
 */
package com.elnolin.forwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

public class BaseParam implements HttpParamModel{
    private String mobile;

    private String app_userid;

    private String token;

    public BaseParam(String mobile,String app_userid,String token){
        this.mobile = mobile;
        this.app_userid = app_userid;
        this.token = token;
    }
}
