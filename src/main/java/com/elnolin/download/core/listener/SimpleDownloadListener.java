/*
 * No-op implementation of every DownloadListener callback, so a caller can subclass it and
 * override only the events it cares about.
 */
package com.elnolin.download.core.listener;

import com.elnolin.download.core.model.DownloadInfo;

/**
 * 下载
 * 进度的回调
 */
public class SimpleDownloadListener implements DownloadListener {

    /**
     * Each method body is left empty, so an event that is not overridden is simply ignored.
     */
    @Override
    public void onStarted(DownloadInfo downLoadInfo) {

    }

    @Override
    public void onPause(DownloadInfo downLoadInfo) {

    }

    @Override
    public void onSuccess(DownloadInfo downLoadInfo) {

    }

    @Override
    public void onFailed(DownloadInfo downLoadInfo, Exception e, String message) {

    }

    @Override
    public void onWatting(DownloadInfo downLoadInfo) {

    }

    @Override
    public void onLoading(DownloadInfo downLoadInfo, long total, long current) {

    }
}
