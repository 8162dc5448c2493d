/*
 * Response holder with a list of AppUserid entries, each a set of public text fields for a mobile
 * number, beizhu, user id, nickname and head URL.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

public class WatchBindAppList extends Common {
	private ArrayList<AppUserid> bind_list;

	public ArrayList<AppUserid> getBindList() {
		return bind_list;
	}

	public void setBindList(ArrayList<AppUserid> bind_list) {
		this.bind_list = bind_list;
	}

	/**
	 * Has no accessors: fields are read and written directly and may be null.
	 */
	public static class AppUserid extends BaseModel {
		public String app_mobile;
		public String beizhu;
		public String app_userid;
		public String nickname;
		public String head_url;
	}
}
