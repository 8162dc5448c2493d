/*
 * Singleton cache of installed-app lists per watch user id, filled only by callers through
 * setAppList. getAppInfo scans the list for one watch for the first entry with the given app id,
 * and clear drops all entries.
 */
package com.elnolin.forwatch.soft;

import com.elnolin.forwatch.data.AppInfo;
import com.elnolin.forwatch.data.WatchAppInfo;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ForwatchLocalApp {
	
	private static class ForwatchAppManagerHolder{
		static final ForwatchLocalApp INSTANCE = new ForwatchLocalApp();
	}

	/**
	 * Keyed by watch user id; each set replaces that watch's list.
	 */
	private Map<String, ArrayList<WatchAppInfo>> mLocalWatchListMap = new HashMap<String, ArrayList<WatchAppInfo>>();

	protected ForwatchLocalApp() {}

	public static ForwatchLocalApp instance() {
		return ForwatchAppManagerHolder.INSTANCE;
	}

	public ArrayList<WatchAppInfo> getAppList(String watchUserid) {
		return (!ZmStringUtil.isEmpty(watchUserid)) ? mLocalWatchListMap.get(watchUserid) : null;
	}
	
	/**
	 * An empty id is ignored, so nothing is stored and a later getAppList for it returns null.
	 */
	public void setAppList(String watchUserid, ArrayList<WatchAppInfo> watchList) {
		if (!ZmStringUtil.isEmpty(watchUserid)) {
			mLocalWatchListMap.put(watchUserid, watchList);
		}
	}
	
	/**
	 * 已经安装的应用详情信息
	 */
	public AppInfo getAppInfo(String watchUserid, String appId) {
		// The result is null when nothing is cached for the watch or no entry matches.
		ArrayList<WatchAppInfo> localWatchList = getAppList(watchUserid);
		AppInfo info = null;
		if (localWatchList != null) {
			for (int i = 0; i < localWatchList.size(); i++) {
				if (appId.equals(localWatchList.get(i).getAppId())) {
					info = localWatchList.get(i);
					break;
				}
			}
		}
		return info;
	}
	
	public void clear() {
		if (mLocalWatchListMap != null) {
			mLocalWatchListMap.clear();
		}
	}

}
