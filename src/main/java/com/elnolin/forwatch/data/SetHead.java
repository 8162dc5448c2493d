/*
 * Response holder with a single head URL field, read and written through getHeadUrl and
 * setHeadUrl.
 */
package com.elnolin.forwatch.data;

public class SetHead extends Common {
	private String headurl;

	public String getHeadUrl() {
		return headurl;
	}

	public void setHeadUrl(String head_url) {
		this.headurl = head_url;
	}
}
