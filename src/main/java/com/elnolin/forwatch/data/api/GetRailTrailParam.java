/*
 * Trail request that adds a query password and a backdate, both stored through the setters.
 */
package com.elnolin.forwatch.data.api;

public class GetRailTrailParam extends WatchBaseParam {
	/*
	 * "app_userid":<手机NB用户ID> "mobile":<手机号> "app_password":<查询密码>
	 * "watch_userid":<手表号码> "backdate":<回溯时间 1为一天 3为3天 7为7天>,只传数字 "token":<请求令牌>
	 */
	private String app_password;
	private String backdate;

	/**
	 * The password comes second and backdate last. backdate is stored as given, with no check that
	 * it is one of the day counts in the comment.
	 */
	public GetRailTrailParam(String mobile, String app_password,
			String app_userid, String token, String watch_userid, String backdate) {
		super(mobile, app_userid, token, watch_userid);
		setBackdate(backdate);
		setApp_password(app_password);
	}

	public String getApp_password() {
		return app_password;
	}

	public void setApp_password(String app_password) {
		this.app_password = app_password;
	}

	public String getBackdate() {
		return backdate;
	}

	public void setBackdate(String backdate) {
		this.backdate = backdate;
	}

}
