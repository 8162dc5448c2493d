/*
 * App-detail request: the four common values go to WatchBaseParam, and app_id is kept here with a
 * getter and setter.
 */
package com.elnolin.forwatch.data.api;

public class GetMiGuAppDetailParam extends WatchBaseParam {
	/*
	 * "app_userid":<手机NB用户ID>
	 * "mobile":<手机号>
	 * "watch_userid":<手表号码>
	 * "app_id":<应用ID>
	 * "token":<请求令牌>
	 */
	private String app_id;
	
	public GetMiGuAppDetailParam(String mobile,String app_userid,String token,String watch_userid,String app_id){
		super(mobile, app_userid, token, watch_userid);
		this.app_id = app_id;
	}

	public String getApp_id() {
		return app_id;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

}
