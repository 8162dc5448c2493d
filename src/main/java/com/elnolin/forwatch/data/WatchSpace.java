/*
 * Response holder for a watch's free space and an error code, both kept as raw text with no
 * parsing or defaults.
 */
package com.elnolin.forwatch.data;

public class WatchSpace extends Common {

	/* 手表空闲空间(剩余空间) */
	private String free_space;

	/* 检测是否连接手表 */
	private String err_code;

	/**
	 * Returned unparsed: any numeric conversion and null handling are left to the caller.
	 */
	public String getFree_space() {
		return free_space;
	}

	public void setFree_space(String free_space) {
		this.free_space = free_space;
	}

	public String getErr_code() {
		return err_code;
	}

	public void setErr_code(String err_code) {
		this.err_code = err_code;
	}
}
