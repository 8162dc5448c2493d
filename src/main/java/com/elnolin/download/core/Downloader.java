/*
 * A single shared Downloader that queues file downloads and relays their progress. download()
 * fills in a default option and listener, then, when the option asks to save and
 * DownloadService.DOWNLOAD_DB exists, matches the DownloadInfo against a stored record with the
 * same fileId. It then builds a DownloadTask, keys it by fileId in mTasks, reports it as waiting
 * and hands it to DownloadService.THREAD_POOL. When no listener is given, the Downloader is the
 * listener itself and passes each callback on to the registered DownloadObservers while holding
 * the observer list's lock. init must run before getConfiguration, which throws otherwise.
 */
package com.elnolin.download.core;

import android.text.TextUtils;
import android.util.Log;

import com.elnolin.download.core.listener.DownloadListener;
import com.elnolin.download.core.model.DownloadInfo;
import com.elnolin.download.core.model.DownloadStatus;
import com.elnolin.download.core.service.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载
 */
public class Downloader implements DownloadListener {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static Downloader instance;

    /**
     * 数据库操作锁
     */
    public final static byte[] WRITE_LOCK = new byte[0];
    /**
     * 下载配置
     */
    private DownloaderConfiguration configuration;

    /**
     * Guarded by synchronizing on the list itself in register, unregister and every callback
     * fan-out; getObservers hands out the same list without that lock.
     */
    private List<DownloadObserver> mObservers = new ArrayList<>();
    /**
     * 当前下载任务的集合
     */
    private Map<Integer, DownloadTask> mTasks = new LinkedHashMap<>();

    private Downloader() {

    }

    /**
     * The method is already synchronized, so the inner null checks run under the same monitor and
     * only the first caller constructs the instance.
     */
    public static synchronized Downloader getInstance() {
        if (instance == null) {
            synchronized (Downloader.class) {
                if (instance == null) {
                    instance = new Downloader();
                }
            }
        }
        return instance;
    }

    /**
     * A null argument always throws, even after init; otherwise only the first configuration is
     * kept and later ones are silently ignored.
     */
    public synchronized void init(DownloaderConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("DownloaderConfiguration is null");
        }
        if (this.configuration == null) {
            this.configuration = configuration;
        }
    }

    public boolean isInited() {
        return configuration != null;
    }

    /**
     * Uses the default option (BASE_PATH, not saved), and the Downloader itself as the listener.
     */
    public void download(DownloadInfo downloadInfo) {
        download(downloadInfo, null, null);
    }

    public void addTaskList(List<DownloadInfo> DownloadInfoList,
                            DownloadOption downloadOption, DownloadListener l) {

        download(DownloadInfoList, downloadOption, l);
    }

    /**
     * Every item shares the same option and listener and is queued in list order; a null list
     * throws NullPointerException at size().
     */
    public void download(List<DownloadInfo> DownloadInfoList,
                         DownloadOption downloadOption, DownloadListener l) {
        for (int i = 0; i < DownloadInfoList.size(); i++) {
            download(DownloadInfoList.get(i), downloadOption, l);
        }
    }

    public void download(DownloadInfo downloadInfo,
            DownloadOption downloadOption, DownloadListener l) {
        // With no caller listener, task callbacks reach the Downloader's own methods, which
        // forward them to observers.
        if (l == null) {
            l = this;
        }

        if (downloadOption == null) {
            downloadOption = new DownloadOption.Builder().build();
        }
        // Database matching happens only when saving is requested and the database has been set
        // up; otherwise the passed DownloadInfo is used as given.
        if (downloadOption.isSave() && DownloadService.DOWNLOAD_DB != null) {

            List<DownloadInfo> downloadInfos = DownloadService.DOWNLOAD_DB
                    .findAllByWhere(DownloadInfo.class, "fileId = "
                            + downloadInfo.getFileId());
            // A stored record is reused only if its filePath equals the option's path; for
            // example, a record at "/a/" and an option path "/b/" take the else branch, which
            // saves the passed info with path "/b/".
            if (downloadInfos != null
                    && downloadInfos.size() > 0
                    && downloadInfos.get(0).getFilePath() != null
                    && downloadInfos.get(0).getFilePath()
                            .equals(downloadOption.getPath())) {
                downloadInfo = downloadInfos
                        .get(0);
                Log.i("downloadInfo",
                        "downloadInfo = downloadInfos.get(0);");
                // checkDownloadInfo deletes a local file whose length differs from the stored
                // progress, and reset then lets the record start again.
                if (!checkDownloadInfo(downloadInfo)) {
                    downloadInfo.reset();
                    Log.i("downloadInfo",
                            "downloadInfo.reset();");
                }
            } else {
                downloadInfo
                        .setFilePath(downloadOption.getPath());
                Log.i("downloadOption.getPath()",
                        downloadOption.getPath());
                Log.i("downloadInfo",
                        "downloadInfo.setFilePath(downloadOption.getPath());");
                // WRITE_LOCK keeps database writes from different callers from overlapping.
                synchronized (WRITE_LOCK) {
                    DownloadService.DOWNLOAD_DB
                            .save(downloadInfo);
                }
            }
        }
        // Ensures a path even when nothing was saved, so the task always has a directory.
        if (downloadInfo.getFilePath() == null) {
            downloadInfo
                    .setFilePath(downloadOption.getPath());
        }

        // A running task for the same fileId is stopped first, so two tasks never stay registered
        // for one file.
        DownloadTask oldTask = mTasks.get(downloadInfo.getFileId());
        if (oldTask != null) {
            oldTask.stopDownloadTask();
        }
        DownloadTask downloadTask = new DownloadTask(downloadInfo,
                downloadOption, l);
        // A second download with the same fileId stops the earlier task and replaces the map entry.
        mTasks.put(downloadInfo.getFileId(), downloadTask);
        // The waiting callback fires on the caller's thread before the task is submitted to the
        // pool.
        l.onWatting(downloadInfo);

        // Saves the record again, now holding any reset or path change made above.
        if (downloadOption.isSave() && DownloadService.DOWNLOAD_DB != null) {
            synchronized (WRITE_LOCK) {
                DownloadService.DOWNLOAD_DB.save(downloadInfo);
            }
        }
        // When the pool is absent, the task is still registered and reported as waiting but is not
        // executed here.
        if (DownloadService.THREAD_POOL != null) {
            DownloadService.THREAD_POOL.execute(downloadTask);
        }
    }

    /**
     * 检查已经保存的进度和文件本身的进度是否一致
     * 
     */
    private boolean checkDownloadInfo(DownloadInfo downloadInfo) {
        // True only when the path is non-empty, the file at path + separator + fileName exists and
        // its length equals the stored progress. For example, progress 1024 against a 900-byte
        // file deletes the file and returns false; a missing file returns false and deletes
        // nothing.
        boolean isOK = false;
        String filePath = downloadInfo.getFilePath();
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath + File.separator
                    + downloadInfo.getFileName());
            if (file.exists()) {
                long fileProgress = file.length();
                if (downloadInfo.getProgress() != fileProgress) {
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    isOK = true;
                }
            }
        }
        return isOK;
    }

    /**
     * For a known task, the status is set to LOADING and observers get onLoading with the stored
     * length and progress before the task resumes; an unknown fileId starts a new download
     * instead.
     */
    public void resumeTask(DownloadInfo downloadInfo,
            DownloadOption downloadOption, DownloadListener l) {
        DownloadTask downloadTask = mTasks.get(downloadInfo.getFileId());
        if (downloadTask != null ) {
            downloadInfo.setStatus(DownloadStatus.LOADING.ordinal());
            onLoading(downloadInfo, downloadInfo.getFileLength(),
                    downloadInfo.getProgress());
            downloadTask.resumDownloadTask();
        } else {
            download(downloadInfo, downloadOption, l);
        }
    }

    public void stopTask(DownloadInfo downloadInfo) {
        DownloadTask downloadTask = mTasks.get(downloadInfo.getFileId());
        // With no registered task, only the status changes to PAUSE and no callback is sent.
        if (downloadTask == null) {
            downloadInfo.setStatus(DownloadStatus.PAUSE.ordinal());
        } else {
            downloadTask.stopDownloadTask();
        }
    }

    /**
     * Only tasks that are loading, started or waiting are stopped and reported to observers as
     * paused; the tasks stay in mTasks.
     */
    public void stopAllTask() {
        for (Map.Entry<Integer, DownloadTask> entry : mTasks.entrySet()) {
            DownloadTask downloadTask = entry.getValue();
            int _status = downloadTask.getDownloadInfo().getStatus();
            if (_status == DownloadStatus.LOADING.ordinal()
                    || _status == DownloadStatus.STARTED.ordinal()
                    || _status == DownloadStatus.WATING.ordinal()) {
                downloadTask.stopDownloadTask();
                DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
                downloadInfo.setStatus(DownloadStatus.PAUSE.ordinal());
                onPause(downloadInfo);
            }
        }
    }

    /**
     * Returns the live map, so changes made by the caller affect the Downloader.
     */
    public Map<Integer, DownloadTask> getTasks() {
        return mTasks;
    }

    /**
     * Null when the database has not been set up.
     */
    public List<DownloadInfo> getDownloadInfos() {
        List<DownloadInfo> downloadInfos = null;
        if (DownloadService.DOWNLOAD_DB != null) {
            downloadInfos = DownloadService.DOWNLOAD_DB
                    .findAll(DownloadInfo.class);
        }
        return downloadInfos;
    }

    /**
     * Registered tasks are searched first and their info is returned without the file check.
     * Otherwise the first database record for the fileId is checked against the file on disk, and
     * a mismatch deletes the stored rows and returns null.
     */
    public DownloadInfo getDownloadInfo(int fileId) {
        DownloadInfo downloadInfo = null;
        for (Map.Entry<Integer, DownloadTask> entry : mTasks.entrySet()) {
            if (fileId == entry.getValue().getDownloadInfo().getFileId()) {
                downloadInfo = entry.getValue().getDownloadInfo();
                return downloadInfo;
            }
        }
        if (DownloadService.DOWNLOAD_DB != null) {
            List<DownloadInfo> downloadInfos = DownloadService.DOWNLOAD_DB
                    .findAllByWhere(DownloadInfo.class, "fileId = " + fileId);
            if (downloadInfos != null && downloadInfos.size() > 0) {
                downloadInfo = downloadInfos.get(0);
            }
        }
        // 校验保存的进度与文件是否一致，不一致则删除记录
        if (downloadInfo != null) {
            boolean isOk = checkDownloadInfo(downloadInfo);
            if (!isOk) {
                downloadInfo = null;
                if (DownloadService.DOWNLOAD_DB != null) {
                    DownloadService.DOWNLOAD_DB.deleteByWhere(
                            DownloadInfo.class, "fileId = " + fileId);
                }
            }
        }
        return downloadInfo;
    }

    /**
     * Only removes the map entry; the task itself is not stopped.
     */
    public void removeDownloadTask(int fileId) {
        mTasks.remove(fileId);
    }

    public DownloaderConfiguration getConfiguration() {
        checkConfiguration();
        return configuration;
    }

    /**
     * Throws IllegalStateException until init has stored a configuration.
     */
    private void checkConfiguration() {
        if (configuration == null) {
            throw new IllegalStateException("not init");
        }
    }

    /**
     * The contains check keeps each observer in the list at most once.
     */
    public void registerObserver(DownloadObserver observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer))
                mObservers.add(observer);
        }
    }

    public void unregisterObserver(DownloadObserver observer) {
        synchronized (mObservers) {
            if (mObservers.contains(observer))
                mObservers.remove(observer);
        }
    }

    /**
     * Observers receive no waiting event, since DownloadObserver declares no such method.
     */
    @Override
    public void onWatting(DownloadInfo downloadInfo) {

    }

    @Override
    public void onStarted(DownloadInfo info) {
        synchronized (mObservers) {
            for (DownloadObserver observer : mObservers) {
                observer.onStarted(info);
            }
        }

    }

    @Override
    public void onLoading(DownloadInfo info, long total, long current) {
        synchronized (mObservers) {
            for (DownloadObserver observer : mObservers) {
                observer.onLoading(info, total, current);
            }
        }
    }

    @Override
    public void onPause(DownloadInfo info) {
        synchronized (mObservers) {
            for (DownloadObserver observer : mObservers) {
                observer.onPause(info);
            }
        }
    }

    @Override
    public void onSuccess(DownloadInfo info) {
        synchronized (mObservers) {
            for (DownloadObserver observer : mObservers) {
                observer.onSuccess(info);
            }
        }
    }

    @Override
    public void onFailed(DownloadInfo info, Exception e, String message) {
        synchronized (mObservers) {
            for (DownloadObserver observer : mObservers) {
                observer.onFailed(info, e, message);
            }
        }
        removeDownloadTask(info.getFileId());
    }

    public List<DownloadObserver> getObservers() {
        return mObservers;
    }

    /**
     * Implemented by UI or other code that wants progress for every task that reports through the
     * Downloader.
     */
    public interface DownloadObserver {
        void onStarted(DownloadInfo info);

        void onLoading(DownloadInfo info, long total, long current);

        void onPause(DownloadInfo info);

        void onSuccess(DownloadInfo info);

        void onFailed(DownloadInfo info, Exception e, String message);
    }
}
