/*
 * Response holder carrying a list of Charge records; the getter returns the stored list or null,
 * with no empty-list fallback.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

public class Recharge extends Common {

	private ArrayList<Charge> recharges;

	public ArrayList<Charge> getReCharges() {
		return recharges;
	}

	public void setReCharges(ArrayList<Charge> recharges) {
		this.recharges = recharges;
	}

}
