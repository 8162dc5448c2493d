/*
 * Static helpers that send two app-management requests and turn each reply into an
 * ActionCallbackListener call. getWatchAppFeePoint checks the watch and app ids, then asks
 * AppManageProxy for that app's fee points. getWatchNeardl turns a list of WatchInfo into
 * WatchUserid entries and requests data for those watches. Both read mobile and user id from
 * UserManager, treat a positive result as success and report failures as a string code plus a
 * message.
 */
package com.elnolin.forwatch.soft;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.data.AppNeardl;
import com.elnolin.forwatch.data.AppNeardl.WatchNeardl;
import com.elnolin.forwatch.data.AppNeardl.WatchUserid;
import com.elnolin.forwatch.data.WatchAppFeePoint;
import com.elnolin.forwatch.data.WatchAppFeePoint.FeePoint;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;
import java.util.List;

public class AppManageAction {

	/**
	 * Empty ids fail at once with code "100", and no request is sent.
	 */
	public static void getWatchAppFeePoint(final String watchUserid, final String appId, final ActionCallbackListener<List<FeePoint>> listener) {
		if (ZmStringUtil.isEmpty(watchUserid)) {
			if (listener != null) {
				listener.onFailure("100", "参数为空");
			}
		} else if (ZmStringUtil.isEmpty(appId)) {
			if (listener != null) {
				listener.onFailure("100", "应用ID为空");
			}
		} else {
			UserManager userManager = UserManager.instance();
			String mobile = userManager.getMobile();
			String appUserid = userManager.getUserid();
			AppManageProxy.getWatchFeepoint(mobile, appUserid, watchUserid, appId, new BaseHttpListener<WatchAppFeePoint>(){

				@Override
				public void onSuccess(WatchAppFeePoint data,
						Response<WatchAppFeePoint> response) {
					// A null body is reported as a parse error with code "100"; a body whose
					// result is zero or less gets code "300".
					if (data != null) {
						if (data.getResult() > 0) {
							if (listener != null) {
								listener.onSuccess(data.getFeePoint());
							}
						} else {
							if (!ZmStringUtil.isEmpty(data.getErrMsg())) {
								if (listener != null) {
									// The message joins the result and the server text, e.g.
									// result -1 with text "busy" becomes "-1,busy"; without server
									// text only the result is sent.
									listener.onFailure("300", data.getResult() + "," + data.getErrMsg());
								}
							} else {
								if (listener != null) {
									listener.onFailure("300", String.valueOf(data.getResult()));
								}
							}
						}
					} else {
						if (listener != null) {
							listener.onFailure("100", "解析数据错误！");
						}
					}
					super.onSuccess(data, response);
				}

				@Override
				public void onFailure(HttpException e,
						Response<WatchAppFeePoint> response) {
					// In test-HTTP mode a network failure returns five generated fee points with
					// ids "0" to "4" instead of an error.
					if (Global.isTestHttp()) {
						ArrayList<FeePoint> list = new ArrayList<WatchAppFeePoint.FeePoint>();
						for (int i = 0; i < 5; i++) {
							FeePoint appInfo = new FeePoint(String.valueOf(i), "计费点" + i, "0", "300", "200");
							list.add(appInfo);
						}
						if (listener != null) {
							listener.onSuccess(list);
						}
					} else {
						if (listener != null) {
							// The code falls back to 100 when the response has no HTTP status.
							int result = 100;
							if (response != null && response.getHttpStatus() != null) {
								result = response.getHttpStatus().getCode();
							}
							String msg = e.getMessage();
							listener.onFailure(String.valueOf(result), msg);
						}
					}
					super.onFailure(e, response);
				}
				
			});
		}
	}
	
	/**
	 * With a null or empty watchInfos no request is sent, and the listener is not called.
	 */
	public static void getWatchNeardl(final ArrayList<WatchInfo> watchInfos, final ActionCallbackListener<ArrayList<WatchNeardl>> listener) {
		String mobile = UserManager.instance().getMobile();
		String appUserid = UserManager.instance().getUserid();
		// Only each watch's user id is copied into the request list, in the same order.
		ArrayList<WatchUserid> watchList = new ArrayList<AppNeardl.WatchUserid>();
		if (watchInfos != null && watchInfos.size() > 0) {
			for (int i = 0; i < watchInfos.size(); i++) {
				WatchUserid watchUserid = new WatchUserid();
				watchUserid.setWatchUserid(watchInfos.get(i).getUserid());
				watchList.add(watchUserid);
			}

			AppManageProxy.getWatchNeardl(mobile, appUserid, watchList, new BaseHttpListener<AppNeardl>(){

				@Override
				public void onSuccess(AppNeardl data,
						Response<AppNeardl> response) {
					String msg = null;
					if (data != null && data.getResult() > 0) {
						if (listener != null) {
							listener.onSuccess(data.getWatchlist());
						}
					} else {
						Integer result = data != null? data.getResult() : null;
						String errMsg = data != null? data.getErrMsg() : null;
						// The failure text starts empty. Test-HTTP mode adds the result and the
						// server message, e.g. "[resutl=0, msg=null]". Otherwise only a non-empty
						// server message is added, in brackets, so the text may stay empty.
						msg = "";
						if (Global.isTestHttp()) {
							msg += "[resutl=" + result + ", msg=" + errMsg + "]";
						} else {
							if (!ZmStringUtil.isEmpty(errMsg)) {
								msg += "[" + errMsg + "]";
							}
						}
						if (listener != null) {
							listener.onFailure("100", msg);
						}
					}
					super.onSuccess(data, response);
				}

				@Override
				public void onFailure(HttpException e,
						Response<AppNeardl> response) {
					// Every network failure gets the same fixed message; only the code varies with
					// the HTTP status.
					if (listener != null) {
						int result = 100;
						if (response != null && response.getHttpStatus() != null) {
							result = response.getHttpStatus().getCode();
						}
						listener.onFailure(String.valueOf(result), "购买/续费失败，请检查网络！");
					}
					super.onFailure(e, response);
				}
				
			});
		}
	}
	
}
