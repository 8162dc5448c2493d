/*
 * Holds the server's reply to sign-in, registration and password change: the app user id,
 * nickname, head image URL and token, read-only, on top of what Common carries.
 */
package com.elnolin.forwatch.data;

/**
 * Login（登录/注册/修改密码的应答）
 **/
public class Login extends Common {

    private static final long serialVersionUID = 1L;

    private String app_userid;

    private String nickname;

    private String head_url;

    private String token;

    public String getAppUserid() {
        return app_userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadUrl() {
        return head_url;
    }

    public String getToken() {
        return token;
    }
}
