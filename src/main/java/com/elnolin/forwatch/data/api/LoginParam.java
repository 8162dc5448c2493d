package com.elnolin.forwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * Sign-in with the mobile number and the MD5 of the password, the same keys RegisterParam sends.
 */
public class LoginParam implements HttpParamModel {

    private String mobile;

    private String password;

    public LoginParam(String mobile, String password) {
        this.mobile = mobile;
        this.password = password;
    }
}
