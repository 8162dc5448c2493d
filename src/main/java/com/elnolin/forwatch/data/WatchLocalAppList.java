/*
 * Response holder for WatchAppInfo entries, stored in watch_list but exposed through getApps and
 * setApps; returns null when unset.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

public class WatchLocalAppList extends Common {

	private ArrayList<WatchAppInfo> watch_list;

	public ArrayList<WatchAppInfo> getApps() {
		return watch_list;
	}

	public void setApps(ArrayList<WatchAppInfo> apps) {
		this.watch_list = apps;
	}

}
