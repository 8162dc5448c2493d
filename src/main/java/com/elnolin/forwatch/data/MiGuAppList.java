/*
 * Wraps a list response holding a total count, kept as text, and the app entries.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

public class MiGuAppList extends Common {
	private String total_count;

	private ArrayList<MiGuAppInfo> watch_apps;

	public String getTotal_count() {
		return total_count;
	}

	public void setTotal_count(String total_count) {
		this.total_count = total_count;
	}

	/**
	 * Never returns null: a missing list yields a fresh empty list, and items added to that list
	 * are not stored back into this object.
	 */
	public ArrayList<MiGuAppInfo> getWatch_apps() {
		return watch_apps == null ? new ArrayList<MiGuAppInfo>() : watch_apps;
	}

	public void setWatch_apps(ArrayList<MiGuAppInfo> watch_apps) {
		this.watch_apps = watch_apps;
	}
}
