/*
 * Password-change request that implements HttpParamModel directly. It carries only mobile, the new
 * password and a verification code, with no token or user id.
 */
package com.elnolin.forwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

public class ModifyPasswordParam implements HttpParamModel {
    private static final long serialVersionUID = 2451716801614350437L;
    private String mobile;
    private String new_pwd;
    private String verify_code;

    public ModifyPasswordParam(String mobile, String password, String verfiyCode) {
        setMobile(mobile);
        setPassword(password);
        setVerfiyCode(verfiyCode);
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * getPassword and setPassword map to new_pwd, and getVerfiyCode and setVerfiyCode map to
     * verify_code.
     */
    public String getPassword() {
        return new_pwd;
    }

    public void setPassword(String password) {
        new_pwd = password;
    }

    public String getVerfiyCode() {
        return verify_code;
    }

    public void setVerfiyCode(String verfiyCode) {
        verify_code = verfiyCode;
    }
}
