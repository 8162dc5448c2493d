/*
 * Trail request: the common watch values plus a time range, query password, date and precision,
 * each with a getter and setter.
 */
package com.elnolin.forwatch.data.api;

public class GetTrailParam extends WatchBaseParam {

	private String start_time;
	private String end_time;
	private String app_password;
	private String date;
	private String precision;

	/**
	 * The password sits second, ahead of app_userid, and date and precision follow the time range.
	 * All arguments are String, so a swap compiles unnoticed, and the setters store values
	 * unchecked.
	 */
	public GetTrailParam(String mobile, String app_password, String app_userid, String token, String watch_userid,
                         String start_time, String end_time, String date, String precision) {
		super(mobile, app_userid, token, watch_userid);
		this.setStartTime(start_time);
		this.setEndTime(end_time);
		this.setAppPassword(app_password);
		this.setDate(date);
		this.setPrecision(precision);
	}

	/**
	 * Accessor names are camel case while fields keep underscores, so getStartTime reads
	 * start_time.
	 */
	public String getStartTime() {
		return start_time;
	}

	public void setStartTime(String start_time) {
		this.start_time = start_time;
	}

	public String getEndTime() {
		return end_time;
	}

	public void setEndTime(String end_time) {
		this.end_time = end_time;
	}

	public String getAppPassword() {
		return app_password;
	}

	public void setAppPassword(String app_password) {
		this.app_password = app_password;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPrecision() {
		return precision;
	}

	public void setPrecision(String precision) {
		this.precision = precision;
	}

}
