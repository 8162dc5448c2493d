/*
 * Same shape as the mobile list holder: the categories are wrapped in an AppList.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

public class WatchAppList extends Common {
	private AppList watch_list;

	/**
	 * Returns null when nothing was set; otherwise returns the AppList's columns.
	 */
	public ArrayList<AppClassification> getWatchList() {
		return watch_list != null ? watch_list.getColumns() : null;
	}

	public void setWatchList(ArrayList<AppClassification> appList) {
		this.watch_list = new AppList(appList);
	}
}
