/*
 * Singleton that loads and caches the app catalogue as lists of AppClassification columns, each
 * holding apps. There is one list for the phone and one per bound watch, keyed by watch user id.
 * loadMobileAppList and loadWatchAppList read mobile and user id from UserManager, send the
 * request through AppManageProxy and return it. On a positive result the listener stores the
 * columns before passing them on. The lookup methods read only these caches, walking column then
 * app, and getAppInfo picks the phone or watch cache by whether a watch id is given.
 */
package com.elnolin.forwatch.soft;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.data.AppClassification;
import com.elnolin.forwatch.data.AppInfo;
import com.elnolin.forwatch.data.MobileAppInfo;
import com.elnolin.forwatch.data.MobileAppList;
import com.elnolin.forwatch.data.WatchAppInfo;
import com.elnolin.forwatch.data.WatchAppList;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ForwatchAppManager {
	
	private static final String TAG = ForwatchAppManager.class.getSimpleName();
	
	private static class AppCenterManagerHolder{
		static final ForwatchAppManager INSTANCE = new ForwatchAppManager();
	}

	/**
	 * Phone columns; null until the first add, then kept and refilled in place.
	 */
	private ArrayList<AppClassification> mMobileList;
	// String key=绑定的手表用户号
	private Map<String, ArrayList<AppClassification>> mWatchListMap = new HashMap<String, ArrayList<AppClassification>>();

	protected ForwatchAppManager() {}

	public static ForwatchAppManager instance() {
		return AppCenterManagerHolder.INSTANCE;
	}

	/**
	 * Returns the request created by the proxy; the callbacks fire later, so the cache is filled
	 * only after the reply.
	 */
	public AESJsonRequest<MobileAppList> loadMobileAppList(final ActionCallbackListener<ArrayList<AppClassification>> listener) {
		UserManager userManager = UserManager.instance();
		String mobile = userManager.getMobile();
		String appUserid = userManager.getUserid();
		AESJsonRequest<MobileAppList>request = AppManageProxy.getMobileAppList(mobile, appUserid, new BaseHttpListener<MobileAppList>(){

			@Override
			public void onSuccess(MobileAppList data,
					Response<MobileAppList> response) {
				// A null body means the reply could not be parsed (code "102"). A result of zero
				// or less is reported with the result as code and either the server text or a
				// default message.
				if (data != null) {
					if (data.getResult() > 0) {
						// The cache is replaced, not appended, before the listener sees the list,
						// so lookups made inside onSuccess already find it.
						addMobileAppList(data.getMobileList(), true);
						if (listener != null) {
							listener.onSuccess(data.getMobileList());
						}
					} else {
						if (!ZmStringUtil.isEmpty(data.getErrMsg())) {
							if (listener != null) {
								listener.onFailure(String.valueOf(data.getResult()), data.getErrMsg());
							}
						} else {
							if (listener != null) {
								listener.onFailure(String.valueOf(data.getResult()), "获取数据失败！");
							}
						}
					} 
				} else {
					if (listener != null) {
						listener.onFailure("102", "数据解析失败！");
					}
				}
				super.onSuccess(data, response);
			}

			@Override
			public void onFailure(HttpException e,
					Response<MobileAppList> response) {
				// In test-HTTP mode a network failure builds two columns, ids "1000" and "1001",
				// of five apps each, then caches and returns them.
				if (Global.isTestHttp()) {
					ArrayList<AppClassification> mobileList = new ArrayList<AppClassification>();
					String[] titles = {"手机应用","手机游戏"};
					for (int i = 0; i < titles.length; i++) {
						AppClassification classification = new AppClassification(String.valueOf(1000+i), titles[i]);
						ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
						for (int j = 0; j < 5; j++) {
							// Ids differ per column: i=0 gives "1000" to "1004", and i=1 gives
							// "2000" to "2004".
							String appId = String.valueOf((i+1)*1000+j);
							AppInfo appInfo = new MobileAppInfo(appId, appId, "");
							apps.add(appInfo);
						}
						classification.setApps(apps);
						mobileList.add(classification);
					}
					addMobileAppList(mobileList, true);
					if (listener != null) {
						listener.onSuccess(mobileList);
					}
				} else {
					if (listener != null) {
						// Other network failures use the HTTP status as the code, or 100 when
						// there is none.
						int result = 100;
						if (response != null && response.getHttpStatus() != null) {
							result = response.getHttpStatus().getCode();
						}
						listener.onFailure(String.valueOf(result), "获取数据失败，请检查网络！");
					}
				}
				super.onFailure(e, response);
			}
			
		});

		return request;
	}

	/**
	 * Same flow as the phone load, but the result replaces the entry for watchUserid in the map.
	 */
	public AESJsonRequest<WatchAppList> loadWatchAppList(final String watchUserid, final ActionCallbackListener<ArrayList<AppClassification>> listener) {
		UserManager userManager = UserManager.instance();
		String mobile = userManager.getMobile();
		String appUserid = userManager.getUserid();
		AESJsonRequest<WatchAppList> request = AppManageProxy.getWatchAppList(mobile, appUserid, watchUserid, new BaseHttpListener<WatchAppList>(){
			
			@Override
			public void onSuccess(WatchAppList data,
					Response<WatchAppList> response) {
				if (data != null) {
					if (data.getResult() > 0) {
						addWatchAppList(watchUserid, data.getWatchList());
						if (listener != null) {
							listener.onSuccess(data.getWatchList());
						}
					} else {
						if (!ZmStringUtil.isEmpty(data.getErrMsg())) {
							if (listener != null) {
								listener.onFailure(String.valueOf(data.getResult()), data.getErrMsg());
							}
						} else {
							if (listener != null) {
								listener.onFailure(String.valueOf(data.getResult()), "获取数据失败！");
							}
						}
					}
				} else {
					if (listener != null) {
						listener.onFailure("102", "数据解析失败！");
					}
				}
				super.onSuccess(data, response);
			}

			@Override
			public void onFailure(HttpException e,
					Response<WatchAppList> response) {
				if (Global.isTestHttp()) {
					ArrayList<AppClassification> watchList = new ArrayList<AppClassification>();
					String[] titles = {"手表应用","手表游戏"};
					for (int i = 0; i < titles.length; i++) {
						AppClassification classification = new AppClassification(String.valueOf(2000+i), titles[i]);
						ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
						for (int j = 0; j < 5; j++) {
							// Ids do not depend on the column: both columns get
							// "0","10","20","30","40", so an app id alone does not pick a column.
							String appId = String.valueOf(j*10);
							AppInfo appInfo = new WatchAppInfo(appId, appId, "");
							apps.add(appInfo);
						}
						classification.setApps(apps);
						watchList.add(classification);
					}
					addWatchAppList(watchUserid, watchList);
					if (listener != null) {
						listener.onSuccess(watchList);
					}
				} else {
					if (listener != null) {
						int result = 100;
						if (response != null && response.getHttpStatus() != null) {
							result = response.getHttpStatus().getCode();
						}
						listener.onFailure(String.valueOf(result), "获取数据失败，请检查网络！");
					}
				}
				super.onFailure(e, response);
			}
			
		});

		return request;
	}

	public ArrayList<AppClassification> getMobileAppList() {
		return mMobileList;
	}
	
	@Deprecated
	public void setMobileAppList(ArrayList<AppClassification> mobileList) {
		addMobileAppList(mobileList, true);
	}
	
	/**
	 * With clear true the list is replaced; with false the new columns are appended, e.g. 2 cached
	 * columns plus 3 new gives 5. A null input still empties the list when clear is true.
	 */
	public void addMobileAppList(ArrayList<AppClassification> mobileList, boolean clear) {
		if (mMobileList == null) {
			mMobileList = new ArrayList<AppClassification>();
		}
		if (clear) {
			mMobileList.clear();
		}
		if (mobileList != null) {
			mMobileList.addAll(mobileList);
		}
	}
	
	/**
	 * An empty watch id gives null without touching the map.
	 */
	public ArrayList<AppClassification> getWatchAppList(String watchUserid) {
		return (!ZmStringUtil.isEmpty(watchUserid)) ? mWatchListMap.get(watchUserid) : null;
	}

	@Deprecated
	public void setWatchAppList(String watchUserid, ArrayList<AppClassification> watchList) {
		addWatchAppList(watchUserid, watchList);
	}
	
	/**
	 * The whole list for a watch is replaced; an empty id stores nothing.
	 */
	public void addWatchAppList(String watchUserid, ArrayList<AppClassification> watchList) {
		if (!ZmStringUtil.isEmpty(watchUserid)) {
			mWatchListMap.put(watchUserid, watchList);
		}
	}
	
	/**
	 * Linear scan returning the first column whose id matches; a null columnId or no cached list
	 * gives null.
	 */
	public AppClassification getMobileAppColumn(String columnId) {
		AppClassification classification = null;
		if (mMobileList == null) {
			return null;
		}
		for (int i = 0; i < mMobileList.size(); i++) {
			classification = mMobileList.get(i);
			if (columnId != null && columnId.equals(classification.getColumnId())) {
				return classification;
			}
		}
		return null;
	}
	
	/**
	 * Looks only in the given watch's cached columns; an empty watch id or no list gives null.
	 */
	public AppClassification getWatchAppColumn(String columnId, String watchUserid) {
		AppClassification classification = null;
		if (ZmStringUtil.isEmpty(watchUserid)) {
			return null;
		} else {
			ArrayList<AppClassification> watchAppList = getWatchAppList(watchUserid);
			if (watchAppList != null) {
				for (int i = 0; i < watchAppList.size(); i++) {
					classification = watchAppList.get(i);
					if (columnId.equals(classification.getColumnId())) {
						return classification;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * An empty watchUserid means the phone catalogue; any other value searches that watch's
	 * catalogue.
	 */
	public AppInfo getAppInfo(String columnId, String appId, String watchUserid) {
		AppInfo info = null;
		if (ZmStringUtil.isEmpty(watchUserid)) {
			info = getMobileAppInfo(columnId, appId);
		} else {
			info = getWatchAppInfo(columnId, appId, watchUserid);
		} 
		return info;
	}

	/**
	 * Finds the column first, then the first app with a matching id. An empty columnId, a missing
	 * column or a null appId gives null.
	 */
	public AppInfo getMobileAppInfo(String columnId, String appId) {
		AppInfo info = null;
		if (!ZmStringUtil.isEmpty(columnId)) {
			AppClassification appClassification = getMobileAppColumn(columnId);
			if (appClassification != null) {
				ArrayList<AppInfo> appList = appClassification.getApps();
				if (appList != null) {
					for (int i = 0; i < appList.size(); i++) {
						info = appList.get(i);
						if (appId != null && appId.equals(info.getAppId())) {
							return info;
						}
					}
				}
			}
		} 
		return null;
	}
	
	/**
	 * Same two-step search over a watch's columns; it needs both columnId and watchUserid to be
	 * non-empty.
	 */
	public AppInfo getWatchAppInfo(String columnId, String appId, String watchUserid) {
		AppInfo info = null;
		if (!ZmStringUtil.isEmpty(columnId) && !ZmStringUtil.isEmpty(watchUserid)) {
			AppClassification appClassification = getWatchAppColumn(columnId, watchUserid);
			if (appClassification != null) {
				ArrayList<AppInfo> appList = appClassification.getApps();
				if (appList != null) {
					for (int i = 0; i < appList.size(); i++) {
						info = appList.get(i);
						if (appId != null && appId.equals(info.getAppId())) {
							return info;
						}
					}
				}
			}
		} 
		return null;
	}
	
	/**
	 * Empties the phone list in place and drops every watch entry; the list object itself is kept.
	 */
	public void clear() {
		if (mMobileList != null) {
			mMobileList.clear();
		}
		if (mWatchListMap != null) {
			mWatchListMap.clear();
		}
	}


}
