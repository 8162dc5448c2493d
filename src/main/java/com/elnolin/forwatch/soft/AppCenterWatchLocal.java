/*
 * Singleton that fetches the list of apps installed on one watch and caches it per watch user id.
 * loadData cancels any earlier request, checks the id, reads mobile and user id from UserManager
 * and sends the request through AppManageProxy. The anonymous listener stores a successful list in
 * the shared map before forwarding it, or forwards a code and message on failure. mIsLoading is
 * raised before the request and lowered in onEnd. getAppList and getAppInfo read only the cache,
 * so they return null until a load for that watch has succeeded.
 */
package com.elnolin.forwatch.soft;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.data.AppInfo;
import com.elnolin.forwatch.data.WatchAppInfo;
import com.elnolin.forwatch.data.WatchLocalAppList;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppCenterWatchLocal extends BaseHttpListener<WatchLocalAppList> {

	private static final String TAG = AppCenterWatchLocal.class.getSimpleName();

	/**
	 * Latest request handle; it is replaced on each load, so cancel only reaches the most recent
	 * one.
	 */
	private AESJsonRequest<WatchLocalAppList> mRequest;
	private boolean mIsLoading;

	/**
	 * Holder idiom: the instance is created on the first call to instance(), and class
	 * initialisation makes that creation happen once.
	 */
	private static class ForwatchAppManagerHolder{
		static final AppCenterWatchLocal INSTANCE = new AppCenterWatchLocal();
	}

	/**
	 * Keyed by watch user id; each successful load replaces that watch's whole list.
	 */
	private Map<String, ArrayList<WatchAppInfo>> mLocalWatchListMap = new HashMap<String, ArrayList<WatchAppInfo>>();

	protected AppCenterWatchLocal() {}

	public static AppCenterWatchLocal instance() {
		return ForwatchAppManagerHolder.INSTANCE;
	}

	/**
	 * When no request has ever been made, the flag is forced to false whatever its stored value.
	 */
	public boolean isLoading() {
		if (mRequest == null) {
			mIsLoading = false;
		}
		return mIsLoading;
	}

	public void cancel() {
		if (mRequest != null) {
			mRequest.cancel();
		}
		mIsLoading = false;
	}

	public void loadData(final String watchUserid, final ActionCallbackListener<ArrayList<WatchAppInfo>> listener) {
		// Dropping the previous request first keeps mRequest and the flag tied to a single load.
		cancel();
		if (ZmStringUtil.isEmpty(watchUserid)) {
			if (listener != null) {
				listener.onFailure("100", "参数为空");
			}
		} else {
			UserManager userManager = UserManager.instance();
			String mobile = userManager.getMobile();
			String appUserid = userManager.getUserid();
			mIsLoading = true;
			mRequest = AppManageProxy.getWatchLocalList(mobile, appUserid, watchUserid, new BaseHttpListener<WatchLocalAppList>(){
				@Override
				public void onStart(AbstractRequest<WatchLocalAppList> request) {
					super.onStart(request);
				}

				@Override
				public void onSuccess(WatchLocalAppList data, Response<WatchLocalAppList> response) {
					// Only a positive result counts as success. Zero, a negative result or a null
					// body is reported as failure with the result as text, e.g. result 0 gives
					// code "0" and a null body gives "null".
					if (data != null && data.getResult() > 0) {
						addAppList(watchUserid, data.getApps());
						if (listener != null) {
							listener.onSuccess(data.getApps());
						}
					} else {
						Integer result = data != null? data.getResult() : null;
						String errMsg = data != null? data.getErrMsg() : null;
						Log.i(TAG, "it is failurl to get watch list");
						if (listener != null) {
							listener.onFailure(String.valueOf(result), errMsg);
						}
					}
					super.onSuccess(data, response);
				}

				@Override
				public void onFailure(HttpException e, Response<WatchLocalAppList> response) {
					// In test-HTTP mode a network failure yields five generated entries with ids
					// 1000 to 1004 and priorities alternating "0","1". They are cached like a real
					// reply.
					if (Global.isTestHttp()) {
						ArrayList<WatchAppInfo> list = new ArrayList<WatchAppInfo>();
						for (int i = 0; i < 5; i++) {
							String userid = String.valueOf(1000+i);
							WatchAppInfo appInfo = new WatchAppInfo(userid, "app"+userid, "1599001352" + i);
							appInfo.setPriority(String.valueOf(i%2));
							list.add(appInfo);
						}
						addAppList(watchUserid, list);
						if (listener != null) {
							listener.onSuccess(list);
						}
					} else {
						if (listener != null) {
							int result = 100;
							// The code is the HTTP status when the response carries one, otherwise
							// "100".
							if (response != null && response.getHttpStatus() != null) {
								result = response.getHttpStatus().getCode();
							}
							String msg = e.getMessage();
							listener.onFailure(String.valueOf(result), msg);
						}
					}
					super.onFailure(e, response);
				}

				@Override
				public void onEnd(Response<WatchLocalAppList> response) {
					// Runs after success or failure, so isLoading drops back to false.
					mIsLoading = false;
					super.onEnd(response);
				}
			});
		}
	}

	private void addAppList(String watchUserid, ArrayList<WatchAppInfo> watchList) {
		if (!ZmStringUtil.isEmpty(watchUserid)) {
			mLocalWatchListMap.put(watchUserid, watchList);
		}
	}
	
	public ArrayList<WatchAppInfo> getAppList(String watchUserid) {
		return (!ZmStringUtil.isEmpty(watchUserid)) ? mLocalWatchListMap.get(watchUserid) : null;
	}
	
	/**
	 * 已经安装的应用详情信息
	 */
	public AppInfo getAppInfo(String watchUserid, String appId) {
		// Linear search where the first entry with a matching app id wins; a watch with no cached
		// list gives null.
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
