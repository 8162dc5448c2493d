/*
 * Holds the list of Forbidden entries, returned as stored and possibly null.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

/**
 * ForbiddenList（手表禁区列表）
 **/
public class ForbiddenList extends BaseModel {

	private ArrayList<Forbidden> forbidden;

	public ArrayList<Forbidden> getForbidden() {
		return forbidden;
	}

	public void setForbidden(ArrayList<Forbidden> forbidden) {
		this.forbidden = forbidden;
	}

}
