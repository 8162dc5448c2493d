/*
 * Top-level list of AppClassification columns, set through the constructor or setColumns and
 * returned as stored, possibly null.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

/**
 * AppList
 **/
public class AppList extends BaseModel {

	private ArrayList<AppClassification> columns;

	public AppList(ArrayList<AppClassification> appList) {
		super();
		this.columns = appList;
	}

	public ArrayList<AppClassification> getColumns() {
		return columns;
	}

	public void setColumns(ArrayList<AppClassification> columns) {
		this.columns = columns;
	}

}
