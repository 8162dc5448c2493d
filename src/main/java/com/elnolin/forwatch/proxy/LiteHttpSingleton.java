package com.elnolin.forwatch.proxy;

import android.content.Context;

import com.litesuits.http.HttpConfig;
import com.litesuits.http.LiteHttp;
import com.elnolin.forwatch.FWApplication;

/**
 * Holds two lazily built LiteHttp clients, each created on first use with the application context
 * and reused after that.
 */
public class LiteHttpSingleton {

	private static LiteHttp liteHttp;

	private static LiteHttp trailLiteHttp;

	/**
	 * Builds the general client on the first call; later calls return the same instance.
	 */
	public static LiteHttp instance() {
		if (null == liteHttp)
			initLiteHttp(FWApplication.getContext());
		return liteHttp;
	}

	/**
	 * 轨迹专用liteHttp
	 */
	public static LiteHttp trailInstance() {
		if (null == trailLiteHttp)
			initTrailLiteHttp(FWApplication.getContext());
		return trailLiteHttp;
	}

	private static void initLiteHttp(Context context) {
		if (null == liteHttp) {
			// Timeouts are in milliseconds: 30000 for connecting and 30000 for the socket. Failed
			// requests are retried up to 2 times.
			HttpConfig cfg = new HttpConfig(context).setDebugged(false)// log
																		// output,debug
																		// sign
			.setDetectNetwork(true)// detect network before connect
			.setDoStatistics(true)// statistics
			.setUserAgent("Mozilla/5.0 (...)")// user-agent
			.setTimeOut(30000, 30000)// connect
			.setDefaultMaxRetryTimes(2);
			liteHttp = LiteHttp.newApacheHttpClient(cfg);
		}
		else {
			liteHttp.getConfig().setDebugged(false)// log output,debug sign
			.setDetectNetwork(true)// detect network before connect
			.setDoStatistics(true)// statistics
			.setUserAgent("Mozilla/5.0 (...)")// user-agent
			.setTimeOut(30000, 30000)// connect
			.setDefaultMaxRetryTimes(2);
		}

	}

	/**
	 * 初始化轨迹专用liteHttp
	 */
	private static void initTrailLiteHttp(Context context) {
		if (null == trailLiteHttp) {
			// Same settings as the general client except the socket timeout, which is 180000 ms (3
			// minutes) instead of 30000, giving trail requests longer to finish.
			HttpConfig cfg = new HttpConfig(context).setDebugged(false)// log
																		// output,debug
																		// sign
			.setDetectNetwork(true)// detect network before connect
			.setDoStatistics(true)// statistics
			.setUserAgent("Mozilla/5.0 (...)")// user-agent
			.setTimeOut(30000, 180000)// connect
			.setDefaultMaxRetryTimes(2);
			trailLiteHttp = LiteHttp.newApacheHttpClient(cfg);
		}
		else {
			trailLiteHttp.getConfig().setDebugged(false)// log output,debug sign
			.setDetectNetwork(true)// detect network before connect
			.setDoStatistics(true)// statistics
			.setUserAgent("Mozilla/5.0 (...)")// user-agent
			.setTimeOut(30000, 180000)// connect
			.setDefaultMaxRetryTimes(2);
		}

	}

}
