/*
 * Broadcast receiver whose onReceive ignores every intent; its action constant holds the location
 * action string.
 */
package com.elnolin.forwatch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationReceiver extends BroadcastReceiver {

	public static final String ACTION_RELOGIN = "com.elnolin.forwatch.ACTION_LOCATION";

	@Override
	public void onReceive(Context context, Intent intent) {

	}

}
