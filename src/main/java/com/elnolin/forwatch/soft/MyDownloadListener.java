/*
 * Relays download callbacks to the Downloader's shared observer list for one app, and after a
 * successful download reports the app's id, name and the given action to the server through
 * AppManageProxy. Each loop holds the list's monitor, so an observer added or removed under the
 * same lock cannot disturb an iteration in progress. One listener is built per app and action, and
 * appInfo must be non-null for the success report.
 */
package com.elnolin.forwatch.soft;

import com.litesuits.http.response.Response;
import com.elnolin.download.core.Downloader;
import com.elnolin.download.core.listener.DownloadListener;
import com.elnolin.download.core.model.DownloadInfo;
import com.elnolin.forwatch.data.AppInfo;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;

import java.util.ArrayList;
import java.util.List;

public class MyDownloadListener implements DownloadListener {

    private List<Downloader.DownloadObserver> mObservers;
    private AppInfo appInfo;
    private String action;

    public MyDownloadListener(AppInfo appInfo,String action) {
        this.appInfo=appInfo;
        this.action=action;
        mObservers = Downloader.getInstance().getObservers();
        // With no shared list, this private empty list is used, so later callbacks reach no
        // observer.
        if (mObservers == null) {
            mObservers = new ArrayList<Downloader.DownloadObserver>();
        }
    }

    @Override
    public void onFailed(DownloadInfo info, Exception error, String msg) {
        synchronized (mObservers) {
            for (Downloader.DownloadObserver observer : mObservers) {
                observer.onFailed(info, error, msg);
            }
        }
        // The task is removed only after the observers are notified, so they still see it
        // registered while handling the failure.
        Downloader.getInstance().removeDownloadTask(info.getFileId());
    }

    @Override
    public void onLoading(DownloadInfo info, long total, long current) {
        synchronized (mObservers) {
            for (Downloader.DownloadObserver observer : mObservers) {
                observer.onLoading(info, total, current);
            }
        }
    }

    @Override
    public void onPause(DownloadInfo info) {
        synchronized (mObservers) {
            for (Downloader.DownloadObserver observer : mObservers) {
                observer.onPause(info);
            }
        }
    }

    @Override
    public void onStarted(DownloadInfo info) {
        synchronized (mObservers) {
            for (Downloader.DownloadObserver observer : mObservers) {
                observer.onStarted(info);
            }
        }
    }

    @Override
    public void onSuccess(DownloadInfo info) {
        synchronized (mObservers) {
            for (Downloader.DownloadObserver observer : mObservers) {
                observer.onSuccess(info);
            }
        }

        // Runs after the observers are notified. The report's result is handed to the base
        // listener only, so it changes nothing in this download.
        AppManageProxy.uploadReqAppstat(appInfo.getAppId(), appInfo.getAppName(), action,
                new BaseHttpListener<Common>(){

                    @Override
                    public void onSuccess(Common data, Response<Common> res) {
                        super.onSuccess(data, res);
                    }

                });

    }

    @Override
    public void onWatting(DownloadInfo info) {
    }

}
