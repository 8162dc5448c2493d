/*
 * Sends three account queries as asynchronous POST requests: balance, consumption records between
 * two times, and recharge records. Each method takes a token from UserManager.getToken and the
 * stored password, puts them with the caller's arguments into a param object, wraps that in an
 * AESJsonBody, sets headers from AES.encryptVersion, and passes the request to LiteHttpSingleton.
 * The response is parsed into the class given to AESJsonRequest and delivered to the listener; the
 * request itself is returned right away.
 */
package com.elnolin.forwatch.proxy;

import com.litesuits.http.request.param.HttpMethods;
import com.elnolin.forwatch.data.ConsumeRecord;
import com.elnolin.forwatch.data.QueryBalance;
import com.elnolin.forwatch.data.Recharge;
import com.elnolin.forwatch.data.aes.AES;
import com.elnolin.forwatch.data.aes.AESJsonBody;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.data.api.GetBalanceParam;
import com.elnolin.forwatch.data.api.GetConsumeParam;
import com.elnolin.forwatch.data.api.GetRecharge;
import com.elnolin.forwatch.user.UserManager;

public class AccountProxy {

	/**
	 * Shared path segment; each method appends its endpoint name to it.
	 */
	private static final String ACCT_APP_URL = "acct/app/";

	public static AESJsonRequest<QueryBalance> getBalance(String mobile, String appUserid, BaseHttpListener<QueryBalance> listener) {
		// getBalance passes 34 to getToken while the other two methods pass 35; the number goes to
		// UserManager unchanged.
		String timeStamp = UserManager.instance().getToken(34);
		String password = UserManager.instance().getPassword();
		final String url = "http://appaccount.example:9031/" + ACCT_APP_URL + "get_balance";
		// The builder setters return the base request type, so the chain is cast back to
		// AESJsonRequest<QueryBalance>.
		AESJsonRequest<QueryBalance> request = (AESJsonRequest<QueryBalance>) new AESJsonRequest<QueryBalance>(url, QueryBalance.class)
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(new AESJsonBody(new GetBalanceParam(mobile, appUserid, timeStamp, password)))
				.setHttpListener(listener);
		// executeAsync returns before the response arrives; results come only through the
		// listener.
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	/**
	 * beginTime and endTime are passed into GetConsumeParam as given, with no parsing or checking
	 * here.
	 */
	public static AESJsonRequest<ConsumeRecord> getConsume(String mobile, String appUserid, String beginTime, String endTime, BaseHttpListener<ConsumeRecord> listener) {
		String timeStamp = UserManager.instance().getToken(35);
		String password = UserManager.instance().getPassword();
		final String url = "http://appaccount.example:9031/" + ACCT_APP_URL + "get_consume";
		AESJsonRequest<ConsumeRecord> request = (AESJsonRequest<ConsumeRecord>) new AESJsonRequest<ConsumeRecord>(url, ConsumeRecord.class)
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(new AESJsonBody(new GetConsumeParam(mobile, appUserid, timeStamp, password, beginTime, endTime)))
				.setHttpListener(listener);
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

	public static AESJsonRequest<Recharge> getRecharge(String mobile, String appUserid, BaseHttpListener<Recharge> listener) {
		String timeStamp = UserManager.instance().getToken(35);
		String password = UserManager.instance().getPassword();
		final String url = "http://appaccount.example:9031/" + ACCT_APP_URL + "get_recharge";
		AESJsonRequest<Recharge> request = (AESJsonRequest<Recharge>) new AESJsonRequest<Recharge>(url, Recharge.class)
				.setMethod(HttpMethods.Post)
				.setHeaders(AES.encryptVersion())
				.setHttpBody(new AESJsonBody(new GetRecharge(mobile, appUserid, timeStamp, password)))
				.setHttpListener(listener);
		// The returned request is the same object that was queued, so the caller holds a handle to
		// the pending call.
		LiteHttpSingleton.instance().executeAsync(request);
		return request;
	}

}
