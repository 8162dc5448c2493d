// Stand-in for liulishuo's FileDownloader: downloads on background threads (no separate service),
// keeps each task's status and byte counts by id, and reports to listeners on the main looper.
package com.liulishuo.filedownloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.liulishuo.filedownloader.model.FileDownloadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FileDownloader {
    private static final FileDownloader IMPL = new FileDownloader();

    /** The last task started for each id. */
    private final Map<Integer, BaseDownloadTask> tasks = new HashMap<Integer, BaseDownloadTask>();
    private final List<FileDownloadConnectListener> connectListeners = new ArrayList<FileDownloadConnectListener>();
    private volatile boolean serviceConnected;
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FileDownloader");
            t.setDaemon(true);
            return t;
        }
    });

    /** Nothing to set up: the downloads run in this process, with no service to start. */
    public static void init(Context context) {
    }

    public static FileDownloader getImpl() {
        return IMPL;
    }

    static void postMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public BaseDownloadTask create(String url) {
        return new BaseDownloadTask(url);
    }

    synchronized int start(final BaseDownloadTask task) {
        int id = task.getId();
        final BaseDownloadTask previous = tasks.get(id);
        if (previous != null && previous.isActive()) {
            task.post(FileDownloadStatus.warn, null);
            return id;
        }
        if (previous != null && new java.io.File(task.getPath()).exists()) { // resumes what the file holds
            task.soFar = previous.soFar;
            task.total = previous.total;
        }
        task.status = FileDownloadStatus.pending;
        tasks.put(id, task);
        task.post(FileDownloadStatus.pending, null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.run(previous);
            }
        });
        return id;
    }

    synchronized boolean pauseId(int id) {
        BaseDownloadTask task = tasks.get(id);
        if (task != null && task.isActive()) {
            task.requestPause();
            return true;
        }
        return false;
    }

    public void pause(int id) {
        pauseId(id);
    }

    /** Pauses every running task that reports to this listener. */
    public synchronized void pause(FileDownloadListener listener) {
        for (BaseDownloadTask task : tasks.values()) {
            if (task.getListener() == listener && task.isActive()) {
                task.requestPause();
            }
        }
    }

    public synchronized void pauseAll() {
        for (BaseDownloadTask task : tasks.values()) {
            if (task.isActive()) {
                task.requestPause();
            }
        }
    }

    /** FileDownloadStatus of the last task with this id, INVALID_STATUS (0) if none ran or its finished file is gone. */
    public synchronized byte getStatus(int id) {
        BaseDownloadTask task = tasks.get(id);
        if (task == null || task.status == FileDownloadStatus.completed && !new java.io.File(task.getPath()).exists()) {
            return FileDownloadStatus.INVALID_STATUS;
        }
        return task.status;
    }

    public synchronized long getSoFar(int id) {
        BaseDownloadTask task = tasks.get(id);
        return task != null ? task.soFar : 0;
    }

    public synchronized long getTotal(int id) {
        BaseDownloadTask task = tasks.get(id);
        return task != null ? task.total : 0;
    }

    /** There is no separate process: the "service" is connected at once, and listeners hear it on the main looper. */
    public void bindService() {
        if (!serviceConnected) {
            serviceConnected = true;
            postMain(new Runnable() {
                @Override
                public void run() {
                    List<FileDownloadConnectListener> copy;
                    synchronized (connectListeners) {
                        copy = new ArrayList<FileDownloadConnectListener>(connectListeners);
                    }
                    for (FileDownloadConnectListener l : copy) {
                        l.connected();
                    }
                }
            });
        }
    }

    public boolean isServiceConnected() {
        return serviceConnected;
    }

    public void addServiceConnectListener(FileDownloadConnectListener listener) {
        synchronized (connectListeners) {
            if (listener != null && !connectListeners.contains(listener)) {
                connectListeners.add(listener);
            }
        }
    }

    public boolean removeServiceConnectListener(FileDownloadConnectListener listener) {
        synchronized (connectListeners) {
            return connectListeners.remove(listener);
        }
    }
}
