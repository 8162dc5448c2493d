/*
 * AppInfo variant reported as Type.WATCH that also carries a priority flag stored as text.
 */
package com.elnolin.forwatch.data;

import android.text.TextUtils;

public class WatchAppInfo extends AppInfo {

	private String priority;

	public WatchAppInfo(String appId, String appName, String iconUrl) {
		super(appId, appName, iconUrl);
	}

	@Override
	public Type getType() {
		return Type.WATCH;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	/**
	 * Reads true when the flag is null or empty, and also when it equals "1"; any other text gives
	 * false.
	 */
	public boolean getPriority() {
		return !TextUtils.isEmpty(priority) ? priority.equals("1") : true;
	}
}
