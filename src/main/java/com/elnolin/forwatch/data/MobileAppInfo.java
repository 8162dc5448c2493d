/*
 * AppInfo variant whose getType always reports Type.ANDROID; the constructor passes its values
 * straight to the parent.
 */
package com.elnolin.forwatch.data;

public class MobileAppInfo extends AppInfo {
	public MobileAppInfo(String appId, String appName, String iconUrl) {
		super(appId, appName, iconUrl);
	}

	@Override
	public Type getType() {
		return Type.ANDROID;
	}
}
