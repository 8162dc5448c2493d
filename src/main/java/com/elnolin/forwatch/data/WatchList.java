/*
 * Response holder carrying a list of WatchInfo entries; the getter returns null when none was set.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

public class WatchList extends Common {
	private ArrayList<WatchInfo> bind_list;

	public ArrayList<WatchInfo> getBindList() {
		return bind_list;
	}

	public void setBindList(ArrayList<WatchInfo> bind_list) {
		this.bind_list = bind_list;
	}
}
