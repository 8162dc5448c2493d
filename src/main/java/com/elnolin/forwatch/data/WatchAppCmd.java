/*
 * Pairs an app id with a command string: the constructor sets both, and the setters can replace
 * either later. No validation is done, so null is kept as given.
 */
package com.elnolin.forwatch.data;

public class WatchAppCmd extends BaseModel {

	private String app_id;

	private String cmd;

	public WatchAppCmd(String appId, String cmd) {
		this.app_id = appId;
		this.cmd = cmd;
	}

	public String getAppId() {
		return app_id;
	}

	public void setAppId(String appId) {
		this.app_id = appId;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
}
