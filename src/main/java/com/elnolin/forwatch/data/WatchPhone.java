/*
 * Response holder with one watch mobile number string, returned as given without parsing.
 */
package com.elnolin.forwatch.data;

public class WatchPhone extends Common {
	private String watch_mobile;

	public String getWatch_mobile() {
		return watch_mobile;
	}

	public void setWatch_mobile(String watch_mobile) {
		this.watch_mobile = watch_mobile;
	}
}
