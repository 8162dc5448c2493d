/*
 * Persists six boolean flags for three watch commands (contact firewall, app switch, course
 * forbidden), each with a setting and a "next tip" flag, through DataKeeper. Every call names its
 * store as NAME plus UserManager's current mobile, so flags are kept per mobile and a get sees
 * only what was put under the same mobile. When nothing has been stored, next-tip getters return
 * true and setting getters return false.
 */
package com.elnolin.forwatch.keeper;

import android.content.Context;

import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.DataKeeper;

public class WatchCmdKeeper {

	/**
	 * Prefix of the DataKeeper store name; with mobile "123" the store is "u123".
	 */
	private final static String NAME = "u";

	/**
	 * Keys inside the per-mobile store; each put/get pair below uses one of them.
	 */
	public static final String WATCH_CMD_CONTACT_FIREWALL_NEXT_TIP = "watch_cmd_contact_firewall_next_tip";
	public static final String WATCH_CMD_CONTACT_FIREWALL = "watch_cmd_contact_firewall";
	public static final String WATCH_CMD_APP_SWITCH_NEXT_TIP = "watch_cmd_app_switch_next_tip";
	public static final String WATCH_CMD_APP_SWITCH = "watch_cmd_app_switch";
	public static final String WATCH_CMD_COURSE_FORBIDDEN_NEXT_TIP = "watch_cmd_course_forbidden_next_tip";
	public static final String WATCH_CMD_COURSE_FORBIDDEN = "watch_cmd_course_forbidden";

	// WATCH_CMD_CONTACT_FIREWALL_NEXT_TIP
	public static void putContactFirewallNextTip(Context context, boolean isContactFirewallNextTip) {
		// The mobile is read on every call, so after the user changes, the same key points at a
		// different store.
		String prefix = UserManager.instance().getMobile();
		DataKeeper.getInstance(context, NAME + prefix).putBoolean(WATCH_CMD_CONTACT_FIREWALL_NEXT_TIP,
				isContactFirewallNextTip);
	}

	public static boolean getContactFirewallNextTip(Context context) {
		String prefix = UserManager.instance().getMobile();
		// Defaults to true, so the tip counts as enabled until false is stored.
		return DataKeeper.getInstance(context, NAME + prefix).getBoolean(WATCH_CMD_CONTACT_FIREWALL_NEXT_TIP, true);
	}

	// WATCH_CMD_CONTACT_FIREWALL
	public static void putContactFirewall(Context context, boolean isContactFirewall) {
		String prefix = UserManager.instance().getMobile();
		DataKeeper.getInstance(context, NAME + prefix).putBoolean(WATCH_CMD_CONTACT_FIREWALL, isContactFirewall);
	}

	public static boolean getContactFirewall(Context context) {
		String prefix = UserManager.instance().getMobile();
		// Defaults to false until a value is stored for this mobile.
		return DataKeeper.getInstance(context, NAME + prefix).getBoolean(WATCH_CMD_CONTACT_FIREWALL, false);
	}

	// WATCH_CMD_APP_SWITCH_NEXT_TIP
	public static void putAppSwitchNextTip(Context context, boolean isAppSwitchNextTip) {
		String prefix = UserManager.instance().getMobile();
		DataKeeper.getInstance(context, NAME + prefix).putBoolean(WATCH_CMD_APP_SWITCH_NEXT_TIP, isAppSwitchNextTip);
	}

	public static boolean getAppSwitchNextTip(Context context) {
		String prefix = UserManager.instance().getMobile();
		// Same default rule as the other next-tip flags: true when unset.
		return DataKeeper.getInstance(context, NAME + prefix).getBoolean(WATCH_CMD_APP_SWITCH_NEXT_TIP, true);
	}

	// WATCH_CMD_APP_SWITCH
	public static void putAppSwitch(Context context, boolean isAppSwitch) {
		String prefix = UserManager.instance().getMobile();
		DataKeeper.getInstance(context, NAME + prefix).putBoolean(WATCH_CMD_APP_SWITCH, isAppSwitch);
	}

	public static boolean getAppSwitch(Context context) {
		String prefix = UserManager.instance().getMobile();
		// Unset means false, as with the other command settings.
		return DataKeeper.getInstance(context, NAME + prefix).getBoolean(WATCH_CMD_APP_SWITCH, false);
	}

	// WATCH_CMD_COURSE_FORBIDDEN_NEXT_TIP
	public static void putCourseForbiddenNextTip(Context context, boolean isCourseForbiddenNextTip) {
		String prefix = UserManager.instance().getMobile();
		// Written under the current mobile's store; reading after a user change will not see it.
		DataKeeper.getInstance(context, NAME + prefix).putBoolean(WATCH_CMD_COURSE_FORBIDDEN_NEXT_TIP, isCourseForbiddenNextTip);
	}

	public static boolean getCourseForbiddenNextTip(Context context) {
		String prefix = UserManager.instance().getMobile();
		return DataKeeper.getInstance(context, NAME + prefix).getBoolean(WATCH_CMD_COURSE_FORBIDDEN_NEXT_TIP, true);
	}

	// WATCH_CMD_COURSE_FORBIDDEN
	public static void putCourseForbidden(Context context, boolean isCourseForbidden) {
		String prefix = UserManager.instance().getMobile();
		DataKeeper.getInstance(context, NAME + prefix).putBoolean(WATCH_CMD_COURSE_FORBIDDEN, isCourseForbidden);
	}

	public static boolean getCourseForbidden(Context context) {
		String prefix = UserManager.instance().getMobile();
		// Returns false when no value exists for the current mobile.
		return DataKeeper.getInstance(context, NAME + prefix).getBoolean(WATCH_CMD_COURSE_FORBIDDEN, false);
	}
}
