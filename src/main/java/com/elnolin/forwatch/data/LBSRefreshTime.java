/*
 * Result message carrying the location refresh interval as an unparsed string, returned exactly as
 * stored.
 */
package com.elnolin.forwatch.data;

/**
 * LBSRefreshTime（定位刷新时间间隔）
 **/
public class LBSRefreshTime extends Common {

	private String refresh_time;

	public String getRefresh_time() {
		return refresh_time;
	}

	public void setRefresh_time(String refresh_time) {
		this.refresh_time = refresh_time;
	}
}
