/*
 * Callbacks a download reports to, one per state change, each given the DownloadInfo; failures
 * also carry the exception and message, and progress carries total and current amounts.
 */
package com.elnolin.download.core.listener;

import com.elnolin.download.core.model.DownloadInfo;

/**
 * 下载进度的回调
 */
public interface DownloadListener {
    void onStarted(DownloadInfo downLoadInfo);

    void onPause(DownloadInfo downLoadInfo);

    void onSuccess(DownloadInfo downLoadInfo);

    void onFailed(DownloadInfo downLoadInfo, Exception e, String message);

    void onWatting(DownloadInfo downLoadInfo);

    void onLoading(DownloadInfo downLoadInfo, long total, long current);

}
