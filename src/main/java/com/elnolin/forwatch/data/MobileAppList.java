/*
 * Response holder that keeps its app categories inside an AppList.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

public class MobileAppList extends Common {
	private AppList mobile_list;

	/**
	 * Returns null, not an empty list, when nothing was set; otherwise returns the AppList's
	 * columns.
	 */
	public ArrayList<AppClassification> getMobileList() {
		return mobile_list != null ? mobile_list.getColumns() : null;
	}

	/**
	 * Wraps the given list in a new AppList rather than storing the list directly.
	 */
	public void setMobileList(ArrayList<AppClassification> appList) {
		this.mobile_list = new AppList(appList);
	}
}
