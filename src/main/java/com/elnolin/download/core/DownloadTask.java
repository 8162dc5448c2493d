/*
 * run opens the URL, asking for a byte Range when part of the file exists. It picks resume,
 * restart or "already complete" from the response code, then copies blocks into a
 * RandomAccessFile. It updates the shared DownloadInfo after each block and throttles onLoading to
 * one call per LOADING_INTERVAL. Every exit path, including early returns, goes through finally.
 * That block closes streams, clears running, stores the final status, saves it and calls exactly
 * one of onSuccess, onFailed or onPause. stopped and running are the only state shared with other
 * threads.
 */
package com.elnolin.download.core;

import com.elnolin.download.core.listener.DownloadListener;
import com.elnolin.download.core.model.DownloadInfo;
import com.elnolin.download.core.model.DownloadStatus;
import com.elnolin.download.core.service.DownloadService;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one DownloadInfo into filePath/fileName on a DownloadService.THREAD_POOL thread. A
 * file that is already there is resumed with an HTTP Range request. The listener is called on
 * that thread.
 */
public class DownloadTask implements Runnable {

    /**
     * Each read copies at most 8 KiB before stopped is checked again.
     */
    private static final int BUFFER_SIZE = 8192;

    /** Least time between two onLoading calls. */
    private static final long LOADING_INTERVAL = 500;

    private final DownloadInfo downloadInfo;
    private final DownloadOption downloadOption;
    private final DownloadListener listener;

    /**
     * Volatile so the worker thread sees a stop set from another thread at its next loop check.
     * running keeps the same task from being downloaded twice at once.
     */
    private volatile boolean stopped = false;
    private volatile boolean running = false;

    public DownloadTask(DownloadInfo downloadInfo, DownloadOption downloadOption, DownloadListener listener) {
        this.downloadInfo = downloadInfo;
        this.downloadOption = downloadOption;
        this.listener = listener;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    /**
     * The running download stops after its current block and reports onPause; a task still
     * waiting in the pool pauses as soon as it starts.
     */
    public void stopDownloadTask() {
        stopped = true;
    }

    /**
     * Continues from the bytes already in the file.
     */
    public void resumDownloadTask() {
        // Clears the stop first so a new run is not paused at once. Nothing is submitted while a
        // run is active or when the service has no pool.
        stopped = false;
        if (!running && DownloadService.THREAD_POOL != null) {
            DownloadService.THREAD_POOL.execute(this);
        }
    }

    @Override
    public void run() {
        // Guarded by the task's lock so two pool submissions of the same task cannot both get past
        // this check; the second returns without any callback.
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
        }
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile out = null;
        // PAUSE is the default, so every early return that sets nothing else, such as the stop
        // check below, ends in onPause.
        DownloadStatus end = DownloadStatus.PAUSE;
        Exception failure = null;
        try {
            if (stopped) {
                return;
            }
            File dir = new File(downloadInfo.getFilePath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, downloadInfo.getFileName());
            // Existing bytes set the resume point. For a 4000-byte file the request asks
            // "bytes=4000-".
            long start = file.exists() ? file.length() : 0;

            // The same configured value bounds both connecting and each read.
            int timeout = Downloader.getInstance().getConfiguration().getConnectTimeout();
            conn = (HttpURLConnection) new URL(downloadInfo.getUrl()).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = conn.getResponseCode();
            long length = conn.getContentLength();
            // 416 counts as success only when the stored length equals the bytes on disk. Any
            // other 416 falls to the last branch and fails.
            if (code == 416 && start > 0 && start == downloadInfo.getFileLength()) {
                // The file was already complete.
                downloadInfo.setProgress(start);
                end = DownloadStatus.SUCCESS;
                return;
            } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                // For 206, Content-Length is only the rest of the file. Resuming at 4000 with 6000
                // remaining gives 10000, and an unknown length gives -1.
                downloadInfo.setFileLength(length < 0 ? -1 : start + length);
            } else if (code == HttpURLConnection.HTTP_OK) {
                // No resume from the server: start again from the first byte.
                start = 0;
                // With 200 the server sends the whole file, so its length (possibly -1) is the
                // total.
                downloadInfo.setFileLength(length);
            } else {
                throw new IOException("HTTP " + code + " for " + downloadInfo.getUrl());
            }
            downloadInfo.setProgress(start);
            downloadInfo.setStatus(DownloadStatus.STARTED.ordinal());
            // The STARTED state is saved before the listener is told.
            save();
            listener.onStarted(downloadInfo);

            out = new RandomAccessFile(file, "rw");
            // After a 200, start is 0, so this empties the old file; after a 206 it keeps exactly
            // the bytes being resumed.
            out.setLength(start);
            out.seek(start);
            in = conn.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            long progress = start;
            // Starting at 0 means the first block always triggers onLoading.
            long lastNotify = 0;
            int n;
            downloadInfo.setStatus(DownloadStatus.LOADING.ordinal());
            // stopped is read before each read, so a stop takes effect after the current block and
            // leaves the bytes written so far for a later resume.
            while (!stopped && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                progress += n;
                downloadInfo.setProgress(progress);
                long now = System.currentTimeMillis();
                if (now - lastNotify >= LOADING_INTERVAL) {
                    lastNotify = now;
                    save();
                    listener.onLoading(downloadInfo, downloadInfo.getFileLength(), progress);
                }
            }
            if (stopped) {
                return;
            }
            // With no length from the server, the total becomes what was actually read.
            if (downloadInfo.getFileLength() < 0) {
                downloadInfo.setFileLength(progress);
            }
            // One last onLoading call, outside the throttle, so the listener always sees the final
            // count.
            listener.onLoading(downloadInfo, downloadInfo.getFileLength(), progress);
            end = DownloadStatus.SUCCESS;
        } catch (Exception e) {
            end = DownloadStatus.FAILE;
            failure = e;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
            // The listener hears the end once the file is let go of and the task may run again.
            running = false;
            // The final status is saved before any callback runs, so a listener that reads the
            // database sees it.
            downloadInfo.setStatus(end.ordinal());
            save();
            if (end == DownloadStatus.SUCCESS) {
                listener.onSuccess(downloadInfo);
            } else if (end == DownloadStatus.FAILE) {
                // failure is set in the same catch that sets FAILE, so it is present here.
                listener.onFailed(downloadInfo, failure, failure.getMessage());
            } else {
                listener.onPause(downloadInfo);
            }
        }
    }

    private void save() {
        // Writes only when the option asks for it and the service has created the database.
        // WRITE_LOCK serialises writes among all tasks.
        if (downloadOption.isSave() && DownloadService.DOWNLOAD_DB != null) {
            synchronized (Downloader.WRITE_LOCK) {
                DownloadService.DOWNLOAD_DB.save(downloadInfo);
            }
        }
    }

    /**
     * A failing close is ignored so the rest of the cleanup and the callback still run.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
