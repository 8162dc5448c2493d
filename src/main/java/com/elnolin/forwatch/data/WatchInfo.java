/*
 * Describes one watch user with an id, a name, a mobile number, a head URL, age, sex and an
 * optional mark name, all stored as text. The no-argument constructor leaves every field null,
 * while the three-argument one sets only the id, name and mobile. getShowName picks the first
 * non-empty of the mark name, name and user id for display.
 */
package com.elnolin.forwatch.data;

import com.elnolin.forwatch.utils.ZmStringUtil;

public class WatchInfo extends Common {

	private String watch_mobile;

	private String watch_userid;

	private String name;

	private String head_url;

	private String age;

	private String sex;
	
	private String markName;

	public WatchInfo() {

	}

	public WatchInfo(String userid, String name, String mobile) {
		this.watch_userid = userid;
		this.name = name;
		this.watch_mobile = mobile;
	}

	public String getUserid() {
		return watch_userid;
	}

	/**
	 * Parses the id as an int and returns -1 for null or empty, so "42" gives 42; non-numeric
	 * text, or a value beyond int range, throws NumberFormatException.
	 */
	public int getUserId() {
		return !ZmStringUtil.isEmpty(watch_userid) ? Integer
				.valueOf(watch_userid) : -1;
	}

	public void setUserid(String userid) {
		this.watch_userid = userid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getHeadUrl() {
		return head_url;
	}

	public void setHeadUrl(String head_url) {
		this.head_url = head_url;
	}

	public String getWatchMobile() {
		return watch_mobile;
	}

	public void setWatchMobile(String mobile) {
		this.watch_mobile = mobile;
	}
	
	public String getMarkName() {
		return markName;
	}
	
	public void setMarkName(String markName) {
		this.markName = markName;
	}
	
	/**
	 * Falls back in order: a mark name of "" with a name of "Tom" gives "Tom"; when both are
	 * empty, the raw user id is returned, and that may itself be null.
	 */
	public String getShowName() {
		String showName = getMarkName();
		if (ZmStringUtil.isEmpty(showName)) {
			showName = getName();
			if(ZmStringUtil.isEmpty(showName)){
				showName = getUserid();
			}
		}
		return showName;
	}

}
