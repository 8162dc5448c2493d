/*
 * Integer codes naming the screens an app list is shown in: app center, more, installed apps and
 * search results.
 */
package com.elnolin.forwatch.soft;

public class AppCenterSource {
	
	/**
	 * 应用中心
	 */
	public static final int APP_CENTER = 0;

	/**
	 * 应用中心 - 更多
	 */
	public static final int APP_MORE = 1;


	/**
	 * 如下场景属于已经安装的应用界面
	 */
	
	/**
	 * 已安装的应用
	 */
	public static final int APP_WATCH_LOCAL = 2;
	
	/**
	 * 搜索结果
	 */
	public static final int APP_SEARCH = 3;

}
