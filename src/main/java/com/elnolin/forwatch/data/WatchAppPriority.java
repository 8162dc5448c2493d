/*
 * Response holder listing per-app priority settings, each pairing an app id with a priority
 * string.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

public class WatchAppPriority extends Common {

	private ArrayList<AppPriority> app_priority;

	public ArrayList<AppPriority> getAppPriority() {
		return app_priority;
	}

	public void setApp_priority(ArrayList<AppPriority> app_priority) {
		this.app_priority = app_priority;
	}

	/**
	 * Keeps the priority as raw text. Unlike WatchAppInfo.getPriority, no empty-to-true default is
	 * applied here, so callers see null or empty values unchanged.
	 */
	public static class AppPriority {
		/** 应用Id */
		private String app_id;
		/** 是否设置应用优先级 **/
		private String priority;

		public String getAppId() {
			return app_id;
		}

		public void setApp_id(String app_id) {
			this.app_id = app_id;
		}

		public String getPriority() {
			return priority;
		}

		public void setPriority(String priority) {
			this.priority = priority;
		}
	}
}
