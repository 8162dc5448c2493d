/*
 * Runs the app's version-check request and reports the outcome through one callback interface.
 * checkVersion records the caller's listener, cancels any request held from an earlier call, and
 * starts a new one with this object as the HTTP listener. The success and failure callbacks both
 * hand a CheckVersion to that listener. The process-wide instance has only one listener field, so
 * a later call replaces an earlier caller's listener.
 */
package com.elnolin.forwatch.user;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.data.CheckVersion;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.DevManageProxy;

public class UpdateManager extends BaseHttpListener<CheckVersion> {
    private static UpdateManager instance;

    private AESJsonRequest<CheckVersion> checkVersion;

    private OnCheckVersionListener listener;

    public interface OnCheckVersionListener {
        void onCheckVersion(CheckVersion result);
    }

    public static UpdateManager instance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }
    
    protected UpdateManager() {}

    public void checkVersion(String appUserid, String appMobile, String version, String channel, OnCheckVersionListener l) {
        listener = l;
        // Cancelling the held request keeps at most one check in flight, so a stale response
        // cannot reach the newly set listener.
        if (checkVersion != null) {
            checkVersion.cancel();
        }
        checkVersion = DevManageProxy.checkVersion(appMobile, appUserid, version, channel, this);
    }

    @Override
    public void onStart(AbstractRequest<CheckVersion> request) {
        super.onStart(request);
    }
    @Override
    public void onSuccess(CheckVersion s, Response<CheckVersion> response) {
        if (listener != null) {
            listener.onCheckVersion(s);
        }
        super.onSuccess(s, response);

    }
    @Override
    public void onFailure(HttpException e, Response<CheckVersion> response) {
        if (listener != null) {
            // A failure becomes a CheckVersion with result "-1" and a message, so the listener
            // handles errors through the same method as successes.
            CheckVersion cv = new CheckVersion();
            cv.setResult("-1");
            cv.setErrMsg("版本检查请求失败！");
            listener.onCheckVersion(cv);
        }
        super.onFailure(e, response);

    }
    
    @Override
    public void onEnd(Response<CheckVersion> httpResponse) {
        super.onEnd(httpResponse);
    }
}
