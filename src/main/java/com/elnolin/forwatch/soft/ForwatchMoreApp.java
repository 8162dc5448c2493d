/*
 * Holds one shared, paged catalogue of apps as a lazily created singleton, with one list of
 * general apps and one of MiGu apps, plus the column id and the server's total count. Callers
 * append each fetched page with addApps or addMiGuApps, look items up by app id, and compare the
 * loaded size with mTotalCount to decide whether another page exists. clear() resets both lists
 * and the paging state, so it should run before loading a different column. Both lists are plain
 * ArrayLists without locking, so all access is expected from one thread.
 */
package com.elnolin.forwatch.soft;

import com.elnolin.forwatch.data.AppInfo;
import com.elnolin.forwatch.data.MiGuAppInfo;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;
import java.util.List;

public class ForwatchMoreApp {
	private  String mColumnId;
	private  int mTotalCount;
	private ArrayList<AppInfo> mAppList=new ArrayList<AppInfo>();
	private ArrayList<MiGuAppInfo> mMiGuAppList=new ArrayList<MiGuAppInfo>();
	protected ForwatchMoreApp() {
	}
	/**
	 * The holder class is loaded only on first call, so the instance is created lazily and once,
	 * with no explicit locking.
	 */
	public static ForwatchMoreApp instance() {
		return ForwatchMoreAppHolder.INSTANCE;
	}
	private static class ForwatchMoreAppHolder {
		static final ForwatchMoreApp INSTANCE = new ForwatchMoreApp();
	}
	public String getColumnId() {
		return mColumnId;
	}
	public void setColumnId(String mColumnId ) {
		this.mColumnId = mColumnId;
	}
	public int getTotalCount() {
		return mTotalCount;
	}
	public void setTotalCount(int mTotalCount) {
		this.mTotalCount = mTotalCount;
	}
	/**
	 * An empty or null string gives 0, and a non-numeric string throws NumberFormatException from
	 * Integer.valueOf.
	 */
	public void setTotalCount(String ntotalCount) {
		if (!ZmStringUtil.isEmpty(ntotalCount)) {
			mTotalCount = Integer.valueOf(ntotalCount);
		} else {
			mTotalCount = 0;
		}
	}
	/**
	 * Returns the live list rather than a copy, so changes made by callers affect the shared
	 * state.
	 */
	public List<AppInfo> getAppList (){
		return mAppList;
	}

	/**
	 * Appends the given apps; prefer {@link #addApps(List)}.
	 * @param appList
	 */
	@Deprecated
	public void setAppList(List<AppInfo> appList){
		if (appList != null && appList.size()>0) {
			this.mAppList.addAll(appList);
		}
	}

	public void addApps(List<AppInfo> appList){
		if (appList != null && appList.size()>0) {
			this.mAppList.addAll(appList);
		}
	}

	/**
	 * Scans linearly and returns the first entry whose app id equals appId, matching on appId
	 * alone; a null appId always gives null.
	 */
	public AppInfo getAppInfo(String appId,String mWatchUserid) {
		AppInfo appInfo = null;
		for (int i=0;i<mAppList.size();i++) {
			appInfo = mAppList.get(i);
			if (appId!=null&&appId.equals(appInfo.getAppId())) {
				return appInfo;
			}
		}
		return null;
	}
	public int getCount() {
		return mAppList!=null?mAppList.size():0;
	}

	public List<MiGuAppInfo> getMiGuAppList (){
		return mMiGuAppList;
	}

	@Deprecated
	public void setMiGuAppList(List<MiGuAppInfo> appList){
		if (appList != null && appList.size()>0) {
			this.mMiGuAppList.addAll(appList);
		}
	}

	public void addMiGuApps(List<MiGuAppInfo> appList){
		if (appList != null && appList.size()>0) {
			this.mMiGuAppList.addAll(appList);
		}
	}

	public MiGuAppInfo getMiGuAppInfo(String appId,String mWatchUserid) {
		MiGuAppInfo appInfo = null;
		for (int i=0;i<mMiGuAppList.size();i++) {
			appInfo = mMiGuAppList.get(i);
			if (appId!=null&&appId.equals(appInfo.getApp_id())) {
				return appInfo;
			}
		}
		return null;
	}
	public int getMiGuCount() {
		return mMiGuAppList!=null?mMiGuAppList.size():0;
	}

	/**
	 * Both lists are emptied together, since mAppList is created at construction and never
	 * reassigned.
	 */
	public void clear(){
		if (mAppList!=null) {
			mAppList.clear();
			mMiGuAppList.clear();
		}
		mTotalCount = 0;
		mColumnId = null;
	}

	/**
	 * For example, with a total of 25 and 20 apps loaded this is false; once 25 or more are
	 * loaded, or the total is 0, it is true.
	 */
	public boolean isLastPage() {
		return mTotalCount <= getCount();
	}

	public boolean isMiGuLastPage() {
		return mTotalCount <= getMiGuCount();
	}
}
