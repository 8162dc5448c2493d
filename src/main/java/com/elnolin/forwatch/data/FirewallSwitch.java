/*
 * Result message whose firewall_switch string reads as true only when it equals "1"; empty, null
 * or other values read false.
 */
package com.elnolin.forwatch.data;

import android.text.TextUtils;

/**
 * FirewallSwitch（开关）
 **/
public class FirewallSwitch extends Common {

	private String firewall_switch;

	public boolean getFirewallSwitch() {
		return !TextUtils.isEmpty(firewall_switch) ? "1".equals(firewall_switch) ? true : false : false;
	}
}
