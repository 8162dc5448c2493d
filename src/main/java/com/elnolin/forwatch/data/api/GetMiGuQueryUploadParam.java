/*
 * Upload-query request: the common watch values plus appid, respath and pkgurl, each with an
 * accessor pair.
 */
package com.elnolin.forwatch.data.api;

public class GetMiGuQueryUploadParam extends WatchBaseParam {
	/*
	 * "app_userid":<手机NB用户ID>
	 * "mobile":<手机号>
	 * "appid":<游戏apk id>
	 * "respath":<游戏资源包的md5值>即：touch package 信息接口中tp中应用对 用的respath资源的md5值
	 * "pkgurl":<游戏apk包的存放地址>
	 * "watch_userid":<手表号码>
	 * "token":<请求令牌>
	 */
	private String appid;
	private String respath;
	private String pkgurl;
	
	/**
	 * The last three arguments are appid, respath and pkgurl, in that order, all String.
	 */
	public GetMiGuQueryUploadParam(String mobile, String app_userid, String token,
			String watch_userid,String appid,String respath,String pkgurl) {
		super(mobile, app_userid, token, watch_userid);
		this.appid = appid;
		this.respath = respath;
		this.pkgurl = pkgurl;
	}
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
	public String getRespath() {
		return respath;
	}
	public void setRespath(String respath) {
		this.respath = respath;
	}
	/**
	 * getPkgrul and setPkgrul read and write the field pkgurl.
	 */
	public String getPkgrul() {
		return pkgurl;
	}
	public void setPkgrul(String pkgrul) {
		this.pkgurl = pkgrul;
	}

}
