/*
 * Holds the four values listed in its comment. It extends neither base class and does not
 * implement HttpParamModel, so it cannot go to AESJsonRequest's param constructor.
 */
package com.elnolin.forwatch.data.api;

public class GetLBSRefreshTimeParam {
	/*
	 * "app_userid":<手机NB用户ID> "mobile":<手机号> "app_password":<查询密码>
	 * "token":<请求令牌>
	 */
	private String app_userid;
	private String mobile;
	private String app_password;
	private String token;

	/**
	 * Order here is app_userid before mobile, the reverse of the BaseParam classes. Both are
	 * String, so a swap still compiles.
	 */
	public GetLBSRefreshTimeParam(String app_userid, String mobile,
			String app_password, String token) {
		setApp_userid(app_userid);
		setMobile(mobile);
		setApp_password(app_password);
		setToken(token);
	}

	public String getApp_userid() {
		return app_userid;
	}

	public void setApp_userid(String app_userid) {
		this.app_userid = app_userid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getApp_password() {
		return app_password;
	}

	public void setApp_password(String app_password) {
		this.app_password = app_password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
