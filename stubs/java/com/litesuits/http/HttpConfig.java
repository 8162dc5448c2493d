// Stand-in for lite-http's HttpConfig: timeouts, retries, user agent and the network check of a LiteHttp.
package com.litesuits.http;

import android.content.Context;

/**
 * Plain chained settings that LiteHttp reads at each request; both timeouts default to 20000 ms
 * and retries to 0.
 */
public class HttpConfig {
    protected Context context;
    protected boolean debugged;
    protected boolean detectNetwork;
    protected boolean doStatistics;
    protected String userAgent;
    protected int connectTimeout = 20000;
    protected int socketTimeout = 20000;
    protected int defaultMaxRetryTimes;

    public HttpConfig(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public HttpConfig setDebugged(boolean debugged) {
        this.debugged = debugged;
        return this;
    }

    public HttpConfig setDetectNetwork(boolean detectNetwork) {
        this.detectNetwork = detectNetwork;
        return this;
    }

    public HttpConfig setDoStatistics(boolean doStatistics) {
        this.doStatistics = doStatistics;
        return this;
    }

    public HttpConfig setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /** Both in milliseconds. */
    public HttpConfig setTimeOut(int connectTimeout, int socketTimeout) {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        return this;
    }

    public HttpConfig setDefaultMaxRetryTimes(int defaultMaxRetryTimes) {
        this.defaultMaxRetryTimes = defaultMaxRetryTimes;
        return this;
    }
}
