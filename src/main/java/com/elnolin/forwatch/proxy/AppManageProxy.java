/*
 * Static helpers that each build one POST request to the watch app-management service, queue it on
 * the shared LiteHttpSingleton, and return that request while the typed result reaches the
 * caller's listener. Every method fetches a token from UserManager. Every method except uploadMiGu
 * wraps a parameter object in an AESJsonBody, adds the AES.encryptVersion() headers and names the
 * data class the reply is read into. The later methods read the mobile number and user id from
 * UserManager instead of taking them as arguments. uploadMiGu alone sends encrypted file content
 * as its body and carries its metadata in HTTP headers. No state is kept between calls.
 */
package com.elnolin.forwatch.proxy;

import com.google.gson.Gson;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.content.StringBody;
import com.litesuits.http.request.param.HttpMethods;
import com.elnolin.forwatch.data.AppDetail;
import com.elnolin.forwatch.data.AppNeardl;
import com.elnolin.forwatch.data.BuyWatchApp;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.FirewallSwitch;
import com.elnolin.forwatch.data.MiGuAppDetailResult;
import com.elnolin.forwatch.data.MiGuAppList;
import com.elnolin.forwatch.data.MobileAppList;
import com.elnolin.forwatch.data.MoreAppList;
import com.elnolin.forwatch.data.SetWatchCmd;
import com.elnolin.forwatch.data.WatchAppCmd;
import com.elnolin.forwatch.data.WatchAppFeePoint;
import com.elnolin.forwatch.data.WatchAppList;
import com.elnolin.forwatch.data.WatchAppPriority;
import com.elnolin.forwatch.data.WatchLocalAppList;
import com.elnolin.forwatch.data.WatchSpace;
import com.elnolin.forwatch.data.aes.AES;
import com.elnolin.forwatch.data.aes.AESJsonBody;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.data.api.BuyWatchAppParam;
import com.elnolin.forwatch.data.api.GetAppDetailParam;
import com.elnolin.forwatch.data.api.GetFirewallSwitchParam;
import com.elnolin.forwatch.data.api.GetMiGuAppDetailParam;
import com.elnolin.forwatch.data.api.GetMiGuAppListParam;
import com.elnolin.forwatch.data.api.GetMiGuQueryUploadParam;
import com.elnolin.forwatch.data.api.GetMobileAppListParam;
import com.elnolin.forwatch.data.api.GetMoreAppParam;
import com.elnolin.forwatch.data.api.GetWatchAppListParam;
import com.elnolin.forwatch.data.api.GetWatchLocalListParam;
import com.elnolin.forwatch.data.api.GetWatchNeardl;
import com.elnolin.forwatch.data.api.GetWatchPriorityParam;
import com.elnolin.forwatch.data.api.SearchAppParam;
import com.elnolin.forwatch.data.api.SetFirewallSwitchParam;
import com.elnolin.forwatch.data.api.SetWatchCmdParam;
import com.elnolin.forwatch.data.api.SetWatchPriorityParam;
import com.elnolin.forwatch.data.api.UploadReqAppstat;
import com.elnolin.forwatch.data.api.WatchBaseParam;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.ZmFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AppManageProxy {
	// 应用管理模块URL前缀
	private static final String APP_MANAGE_APP_URL = "app_manage/app/";
	//咪咕模块URL前缀
	private static final String APP_MANAGE_MIGU_URL = "app_manage/migu/";

	/**
	 * 设置手表优先接收的应用接口
	 * 
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param watch_priority
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<Common> setWatchPriority(
			String mobile,
			String appUserid,
			String watchUserid,
			ArrayList<WatchAppPriority.AppPriority> watch_priority,
			BaseHttpListener<Common> listener) {

		// The token is fetched on every call, not cached here, so whatever UserManager holds at
		// call time is what is sent; the integer argument is fixed for each method.
		String token = UserManager.instance().getToken(16);
		// Each endpoint URL is a complete literal with host, port 9032 and path, so changing the
		// server means editing every method.
		String url = "http://service.example:9032/app_manage/app/set_watch_priority";
		// The class given here is what the reply is parsed into, and it must agree with the
		// listener's type parameter, or the callback receives the wrong type.
		AESJsonRequest<Common> request = new AESJsonRequest<Common>(url,
				Common.class);
		// The builder setters return a base request type, so the cast restores
		// AESJsonRequest<Common> for the return value. Method, headers, body and listener are all
		// set before the request is queued.
		request = (AESJsonRequest<Common>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new SetWatchPriorityParam(mobile,
								appUserid, token, watchUserid, watch_priority)))
				.setHttpListener(listener);
		// executeAsync queues the request and returns at once. The outcome reaches the listener
		// later, where BaseHttpListener checks Common replies for the -201 account code.
		LiteHttpSingleton.instance().executeAsync(request);
		// The returned object is the same one that was queued, so the caller holds a handle on the
		// in-flight request.
		return request;
	}

	/**
	 * 获取手表应用的优先级接口
	 * 
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<WatchAppPriority> getWatchPriority(
			String mobile, String appUserid, String watchUserid,
			BaseHttpListener<WatchAppPriority> listener) {

		// This is the read counterpart of setWatchPriority. It sends the same identifiers without
		// the priority list and parses the reply into WatchAppPriority.
		String token = UserManager.instance().getToken(17);
		String url = "http://service.example:9032/app_manage/app/get_watch_priority";
		AESJsonRequest<WatchAppPriority> request = new AESJsonRequest<WatchAppPriority>(
				url, WatchAppPriority.class);
		request = (AESJsonRequest<WatchAppPriority>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetWatchPriorityParam(mobile,
								appUserid, token, watchUserid)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	/**
	 * 智能防火墙开关设置结果接口
	 * 
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param switchX
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<Common> setFirewallSwitch(String mobile,
			String appUserid, String watchUserid, boolean switchX,
			BaseHttpListener<Common> listener) {

		// switchX goes into SetFirewallSwitchParam as a plain boolean, and the reply is only a
		// Common result code.
		String token = UserManager.instance().getToken(18);
		String url = "http://service.example:9032/app_manage/app/set_firewall_switch";
		AESJsonRequest<Common> request = new AESJsonRequest<Common>(url,
				Common.class);
		request = (AESJsonRequest<Common>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new SetFirewallSwitchParam(mobile,
								appUserid, token, watchUserid, switchX)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	/**
	 * 获取防火墙开关状态接口
	 * 
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<FirewallSwitch> getFirewallSwitch(
			String mobile, String appUserid, String watchUserid,
			BaseHttpListener<FirewallSwitch> listener) {

		// This call sends the same identifiers as setFirewallSwitch without the boolean, and the
		// current state comes back in FirewallSwitch.
		String token = UserManager.instance().getToken(19);
		String url = "http://service.example:9032/app_manage/app/get_firewall_switch";
		AESJsonRequest<FirewallSwitch> request = new AESJsonRequest<FirewallSwitch>(
				url, FirewallSwitch.class);
		request = (AESJsonRequest<FirewallSwitch>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetFirewallSwitchParam(mobile,
								appUserid, token, watchUserid)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}
	
	/**
	 * 获取手机应用列表
	 * @param mobile
	 * @param appUserid
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<MobileAppList> getMobileAppList(String mobile,
			String appUserid, 
			BaseHttpListener<MobileAppList> listener) {

		// This is the only list query here without a watch user id; the body holds just the mobile
		// number, app user id and token.
		String token = UserManager.instance().getToken(20);
		String url = "http://service.example:9032/app_manage/app/get_mobile_app_list";
		AESJsonRequest<MobileAppList> request = new AESJsonRequest<MobileAppList>(
				url, MobileAppList.class);
		request = (AESJsonRequest<MobileAppList>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetMobileAppListParam(mobile,
								appUserid, token)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	/**
	 * 获取手表应用列表接口
	 * 
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<WatchAppList> getWatchAppList(String mobile,
			String appUserid, String watchUserid,
			BaseHttpListener<WatchAppList> listener) {

		// It asks for the app list of one watch, identified by watchUserid alongside the parent's
		// mobile number and user id.
		String token = UserManager.instance().getToken(21);
		String url = "http://service.example:9032/app_manage/app/get_watch_app_list";
		AESJsonRequest<WatchAppList> request = new AESJsonRequest<WatchAppList>(
				url, WatchAppList.class);
		request = (AESJsonRequest<WatchAppList>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetWatchAppListParam(mobile,
								appUserid, token, watchUserid)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	/**
	 * 获取更多的应用接口
	 * 
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param app_type
	 * @param index
	 * @param count
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<MoreAppList> getMoreApp(String mobile,
			String appUserid, String watchUserid, String app_type, int index,
			int count, BaseHttpListener<MoreAppList> listener) {

		String token = UserManager.instance().getToken(22);
		String url = "http://service.example:9032/app_manage/app/get_more_app";
		AESJsonRequest<MoreAppList> request = new AESJsonRequest<MoreAppList>(
				url, MoreAppList.class);
		// index and count are forwarded with no range check, so zero or negative values reach the
		// server unchanged. The trailing constant 1 is passed the same on every call.
		request = (AESJsonRequest<MoreAppList>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetMoreAppParam(mobile, appUserid,
								token, watchUserid, app_type, index, count,
								1)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	/**
	 * 获取手表本地应用的列表
	 * 
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<WatchLocalAppList> getWatchLocalList(
			String mobile, String appUserid, String watchUserid,
			BaseHttpListener<WatchLocalAppList> listener) {

		// This has the same body shape as getWatchAppList but a different path and the
		// WatchLocalAppList reply type.
		String token = UserManager.instance().getToken(23);
		String url = "http://service.example:9032/app_manage/app/get_watch_local_list";
		AESJsonRequest<WatchLocalAppList> request = new AESJsonRequest<WatchLocalAppList>(
				url, WatchLocalAppList.class);
		request = (AESJsonRequest<WatchLocalAppList>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetWatchLocalListParam(mobile,
								appUserid, token, watchUserid)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	/**
	 * 查询指定应用的详细信息
	 * 
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param appId
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<AppDetail> getAppDetail(String mobile,
			String appUserid, String watchUserid, String appId,
			BaseHttpListener<AppDetail> listener) {

		// appId is forwarded unchecked. getWatchFeepoint builds its body from this same
		// GetAppDetailParam class.
		String token = UserManager.instance().getToken(24);
		String url = "http://service.example:9032/app_manage/app/get_app_detail";
		AESJsonRequest<AppDetail> request = new AESJsonRequest<AppDetail>(url,
				AppDetail.class);
		request = (AESJsonRequest<AppDetail>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetAppDetailParam(mobile, appUserid,
								token, watchUserid, appId)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	/**
	 * 用户操作手表应用的接口
	 * 
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param cmdList
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<SetWatchCmd> setWatchCmd(String mobile,
			String appUserid, String watchUserid, ArrayList<WatchAppCmd> cmdList,
			BaseHttpListener<SetWatchCmd> listener) {

		String token = UserManager.instance().getToken(25);
		String url = "http://service.example:9032/app_manage/app/set_watch_cmd";
		AESJsonRequest<SetWatchCmd> request = new AESJsonRequest<SetWatchCmd>(
				url, SetWatchCmd.class);
		// cmdList is put into the body as passed; an empty or null list is not filtered here and
		// is sent as is.
		request = (AESJsonRequest<SetWatchCmd>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new SetWatchCmdParam(mobile,
								appUserid, token, watchUserid, cmdList)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}
	
	/**
	 * 购买手表付费应用接口
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param appId
	 * @param buyMonths
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<BuyWatchApp> buyWatchApp(String mobile,
			String appUserid, String watchUserid, String appId,String buyMonths,
			BaseHttpListener<BuyWatchApp> listener) {

		// buyMonths travels as a String, so no numeric parsing or validation happens before
		// sending.
		String token = UserManager.instance().getToken(32);
		String url = "http://service.example:9032/app_manage/app/buy_watch_app";
		AESJsonRequest<BuyWatchApp> request = new AESJsonRequest<BuyWatchApp>(
				url, BuyWatchApp.class);
		request = (AESJsonRequest<BuyWatchApp>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new BuyWatchAppParam(mobile,
								appUserid, token, watchUserid, appId,buyMonths)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}
	
	/**
	 * 搜索手表应用接口
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param field
	 * @param keyword
	 * @param index
	 * @param count
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<MoreAppList> searchApp(String mobile,
			String appUserid, String watchUserid, String field,
			String keyword,int index,int count,
			BaseHttpListener<MoreAppList> listener) {

		String token = UserManager.instance().getToken(48);
		String url = "http://service.example:9032/app_manage/app/search_app";
		AESJsonRequest<MoreAppList> request = new AESJsonRequest<MoreAppList>(
				url, MoreAppList.class);
		// field and keyword are sent as given. Like getMoreApp, the reply is a MoreAppList and the
		// trailing constant 1 is fixed, so listing and search results share one response type.
		request = (AESJsonRequest<MoreAppList>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new SearchAppParam(mobile,
								appUserid, token, watchUserid,field,keyword,
								index,count,1)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}
	
	/**
	 * 获取指定手表应用的付费点接口
	 * @param mobile
	 * @param appUserid
	 * @param watchUserid
	 * @param appId
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<WatchAppFeePoint> getWatchFeepoint(
			String mobile, String appUserid, String watchUserid, String appId,
			BaseHttpListener<WatchAppFeePoint> listener) {

		// It uses the same token argument and GetAppDetailParam body as getAppDetail and differs
		// only in URL and in the WatchAppFeePoint reply type.
		String token = UserManager.instance().getToken(24);
		String url = "http://service.example:9032/app_manage/app/get_watch_feepoint";
		AESJsonRequest<WatchAppFeePoint> request = new AESJsonRequest<WatchAppFeePoint>(
				url, WatchAppFeePoint.class);
		request = (AESJsonRequest<WatchAppFeePoint>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetAppDetailParam(mobile,
								appUserid, token, watchUserid, appId)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}
	
	/**
	 * 查询手机端绑定手表的附近下载信息
	 * @param mobile
	 * @param appUserid
	 * @param watchList
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<AppNeardl> getWatchNeardl(
			String mobile, String appUserid,ArrayList<AppNeardl.WatchUserid> watchList,
			BaseHttpListener<AppNeardl> listener) {

		// It takes a list of watch ids instead of a single one, so one call covers several bound
		// watches.
		String token = UserManager.instance().getToken(50);
		String url = "http://service.example:9032/app_manage/app/query_neardl";
		AESJsonRequest<AppNeardl> request = new AESJsonRequest<AppNeardl>(
				url, AppNeardl.class);
		request = (AESJsonRequest<AppNeardl>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetWatchNeardl(mobile,
								appUserid, token, watchList)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	/**
	 * 查询手表可用空间接口
	 * @param mobile
	 * @param appUserid
	 * @param watch_userid
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<WatchSpace> getWatchSpace(String mobile,
			String appUserid, String watch_userid,
			BaseHttpListener<WatchSpace> listener) {

		String token = UserManager.instance().getToken(52);
		String url = "http://service.example:9032/app_manage/app/get_fspace";
		AESJsonRequest<WatchSpace> request = new AESJsonRequest<WatchSpace>(
				url, WatchSpace.class);
		// The body is a bare WatchBaseParam that carries only the four common identifiers.
		request = (AESJsonRequest<WatchSpace>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new WatchBaseParam(mobile,
								appUserid, token, watch_userid)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	/**
	 * 上报用户对应用的操作
	 * @param app_id
	 * @param appName
	 * @param action
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<Common> uploadReqAppstat(String app_id,String appName,
			String action,BaseHttpListener<Common> listener) {
		String url = "http://service.example:9032/app_manage/app/rep_appstat";
		// From here on, the identity comes from UserManager instead of parameters, so it reflects
		// whoever is logged in when the call is made.
		String token = UserManager.instance().getToken(50);
		String mobile = UserManager.instance().getMobile();
		String appUserid=UserManager.instance().getUserid();
		AESJsonRequest<Common> request = new AESJsonRequest<Common>(
				url, Common.class);
		// The platform field is fixed to "android", and the token is placed last in the
		// UploadReqAppstat constructor, unlike the other parameter classes.
		request = (AESJsonRequest<Common>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new UploadReqAppstat(mobile,
								appUserid, app_id,appName,"android", action,token)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	
	/**
	 * 咪咕上传查询接口
	 * @param watch_userid
	 * @param appid
	 * @param respath
	 * @param pkgurl
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<Common> getMiGuQueryUpdate(String watch_userid,
			String appid, String respath,String pkgurl,
			BaseHttpListener<Common> listener) {
		String url = "http://service.example:9032/app_manage/migu/migu_query_upload";
		String mobile = UserManager.instance().getMobile();
		String appUserid=UserManager.instance().getUserid();
		// The watch id, appid, respath and pkgurl sent here are the same values uploadMiGu puts in
		// its headers and uploadMiGuEnd sends in its body.
		String token = UserManager.instance().getToken(54);
		AESJsonRequest<Common> request = new AESJsonRequest<Common>(
				url, Common.class);
		request = (AESJsonRequest<Common>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetMiGuQueryUploadParam(mobile,
								appUserid, token, watch_userid, appid, respath,pkgurl)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}
	
	/**
	 * 上传咪咕接口
	 * @param watch_userid
	 * @param appid
	 * @param respath
	 * @param pkgurl
	 * @param aud_name
	 * @param inputPath
	 * @param listener
	 * @return
	 */
	public static StringRequest uploadMiGu(String watch_userid,
			String appid, String respath,String pkgurl,String aud_name,
			String inputPath,
			HttpListener<String> listener) {
		// The reply is handled as a raw String through a plain HttpListener rather than a parsed
		// data class.
		String url = "http://service.example:9032/app_manage/migu/migu_upload";
		String appUserid=UserManager.instance().getUserid();
		// This uses the no-argument getToken overload, as the later migu calls do.
		String token = UserManager.instance().getToken();
		// LinkedHashMap keeps insertion order, so the headers go out in the order they are put.
		// All metadata travels here because the body holds only the file content.
		LinkedHashMap<String, String> headers=new LinkedHashMap<String, String>();
		// The octet-stream content type and binary transfer encoding tell the server that the body
		// is not JSON.
		headers.put("Content-type", "application/octet-stream");
		headers.put("Content-Transfer-Encoding", "binary");
		// encrypt-version is set by hand because this request does not use AES.encryptVersion().
		headers.put("encrypt-version", "1.0");
		headers.put("app_userid", appUserid);
		headers.put("watch_userid", watch_userid);
		headers.put("appid", appid);
		headers.put("respath", respath);
		headers.put("pkgurl", pkgurl);
		headers.put("aud_name", aud_name);
		headers.put("token", token);
		
		Gson gson=new Gson();
		// The stream is opened and then closed at once in finally. A missing file only prints a
		// stack trace, and the method still goes on to build and send the request.
		File file = new File(inputPath);
	    FileInputStream in = null;
	    try {
	        in = new FileInputStream(file);
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } finally {
	        ZmFileUtil.closeQuietly(in);
	    }
		
		// 文件内容经AES加密后作为请求体上传
		StringRequest stringRequest=(StringRequest) new StringRequest(url)
		.setMethod(HttpMethods.Post)
		.setHeaders(headers)
		.setHttpBody(
				new StringBody(
						AES.encrypt("AES_KEY_16_CHARS", ZmFileUtil.getBytes(inputPath))))
				.setHttpListener(listener);
		// The listener is a plain HttpListener, so BaseHttpListener's -201 check and response
		// printing do not apply to this request.
		LiteHttpSingleton.instance().executeAsync(stringRequest);
		return stringRequest;
	}

	/**
	 * 上报咪咕文件上传结束
	 * @param watch_userid
	 * @param appid
	 * @param respath
	 * @param pkgurl
	 * @param listener
	 * @return
	 */
	public static AESJsonRequest<Common> uploadMiGuEnd(String watch_userid,
			String appid, String respath,String pkgurl,
			BaseHttpListener<Common> listener) {
		// The body carries the same GetMiGuQueryUploadParam fields as getMiGuQueryUpdate, tying
		// this call to the same watch, appid, respath and pkgurl.
		String url = "http://service.example:9032/app_manage/migu/migu_upload_end";
		String mobile = UserManager.instance().getMobile();
		String appUserid=UserManager.instance().getUserid();
		String token = UserManager.instance().getToken();
		AESJsonRequest<Common> request = new AESJsonRequest<Common>(
				url, Common.class);
		request = (AESJsonRequest<Common>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetMiGuQueryUploadParam(mobile,
								appUserid, token, watch_userid, appid, respath,pkgurl)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}
	
	/**
	 * 查询指定手表的咪咕应用列表
	 * @return
	 */
	public static AESJsonRequest<MiGuAppList> getMiGuAppList(String watch_userid,
			String offset,String count,
			BaseHttpListener<MiGuAppList> listener) {

		// offset and count are Strings that are forwarded without being parsed, so a non-numeric
		// value is not caught here.
		String url = "http://service.example:9032/app_manage/migu/get_migu_watch_list";
		String mobile = UserManager.instance().getMobile();
		String appUserid=UserManager.instance().getUserid();
		String token = UserManager.instance().getToken();
		AESJsonRequest<MiGuAppList> request = new AESJsonRequest<MiGuAppList>(
				url, MiGuAppList.class);
		request = (AESJsonRequest<MiGuAppList>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetMiGuAppListParam(mobile,
								appUserid,token,watch_userid,offset,count)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
		
	}
	
	/**
	 * 查询咪咕应用的详情接口
	 * @return
	 */
	public static AESJsonRequest<MiGuAppDetailResult> getMiGuAppDetail(String watch_userid,String appId,
			BaseHttpListener<MiGuAppDetailResult> listener) {

		// It takes the watch id and appId from the caller and the mobile number, user id and token
		// from UserManager.
		String url = "http://service.example:9032/app_manage/migu/get_migu_watch_detail";
		String mobile = UserManager.instance().getMobile();
		String appUserid=UserManager.instance().getUserid();
		String token = UserManager.instance().getToken();
		AESJsonRequest<MiGuAppDetailResult> request = new AESJsonRequest<MiGuAppDetailResult>(
				url, MiGuAppDetailResult.class);
		request = (AESJsonRequest<MiGuAppDetailResult>) request
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(
						new AESJsonBody(new GetMiGuAppDetailParam(mobile,
								appUserid,token,watch_userid,appId)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
		
	}
}
