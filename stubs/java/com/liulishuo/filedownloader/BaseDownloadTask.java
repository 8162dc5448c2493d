// Stand-in for FileDownloader's BaseDownloadTask: one download of a URL to a file path, with resume.
package com.liulishuo.filedownloader;

import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

public class BaseDownloadTask {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final String url;
    private String path;
    private FileDownloadListener listener;
    private Object tag;
    private boolean forceReDownload;

    volatile byte status = FileDownloadStatus.INVALID_STATUS;
    volatile long soFar;
    volatile long total;
    private volatile boolean pauseRequested;
    private final CountDownLatch done = new CountDownLatch(1);

    BaseDownloadTask(String url) {
        this.url = url;
    }

    public BaseDownloadTask setPath(String path) {
        this.path = path;
        return this;
    }

    public BaseDownloadTask setListener(FileDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public FileDownloadListener getListener() {
        return listener;
    }

    public BaseDownloadTask setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    /** true: an existing file at the path is dropped and the download starts from byte 0. */
    public BaseDownloadTask setForceReDownload(boolean forceReDownload) {
        this.forceReDownload = forceReDownload;
        return this;
    }

    public int getId() {
        return FileDownloadUtils.generateId(url, path);
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public byte getStatus() {
        return status;
    }

    public int getSmallFileSoFarBytes() {
        return (int) soFar;
    }

    public int getSmallFileTotalBytes() {
        return (int) total;
    }

    /** Queues the download; returns the task id. */
    public int start() {
        return FileDownloader.getImpl().start(this);
    }

    /** Pauses the running download with this task's id (url + path), whichever task object started it. */
    public boolean pause() {
        return FileDownloader.getImpl().pauseId(getId());
    }

    boolean isActive() {
        return !pauseRequested && (status == FileDownloadStatus.pending || status == FileDownloadStatus.started
                || status == FileDownloadStatus.connected || status == FileDownloadStatus.progress);
    }

    void requestPause() {
        pauseRequested = true;
        status = FileDownloadStatus.paused;
    }

    private void setStatus(byte s) {
        if (!pauseRequested) {
            status = s;
        }
    }

    /** Runs on a worker thread; waits for an earlier task of the same id to let go of the file first. */
    void run(BaseDownloadTask previous) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (previous != null) {
                previous.done.await();
            }
            if (pauseRequested) {
                onPaused();
                return;
            }
            setStatus(FileDownloadStatus.started);
            post(FileDownloadStatus.started, null);

            File file = new File(path);
            if (forceReDownload && file.exists()) {
                file.delete();
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long offset = file.exists() ? file.length() : 0;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            if (offset > 0 && code == 416) { // the file at the path is already whole
                soFar = offset;
                total = offset;
                onCompleted();
                return;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL || offset == 0) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String len = conn.getHeaderField("Content-Length");
            long length = len != null ? Long.parseLong(len.trim()) : -1;
            soFar = offset;
            total = length >= 0 ? offset + length : -1;
            setStatus(FileDownloadStatus.connected);
            post(FileDownloadStatus.connected, conn.getHeaderField("ETag"));

            in = conn.getInputStream();
            out = new FileOutputStream(file, offset > 0);
            byte[] buf = new byte[8192];
            long lastPost = 0;
            int n;
            while (!pauseRequested && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                soFar += n;
                setStatus(FileDownloadStatus.progress);
                long now = System.currentTimeMillis();
                if (now - lastPost >= PROGRESS_INTERVAL_MS) {
                    lastPost = now;
                    post(FileDownloadStatus.progress, null);
                }
            }
            out.close();
            out = null;
            if (pauseRequested) {
                onPaused();
                return;
            }
            if (total < 0) {
                total = soFar;
            } else if (soFar != total) {
                throw new IOException("connection closed at " + soFar + " of " + total + " bytes");
            }
            post(FileDownloadStatus.progress, null);
            onCompleted();
        } catch (Exception e) {
            if (pauseRequested) {
                onPaused();
            } else {
                status = FileDownloadStatus.error;
                post(FileDownloadStatus.error, e);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
            done.countDown();
        }
    }

    private void onPaused() {
        status = FileDownloadStatus.paused;
        post(FileDownloadStatus.paused, null);
    }

    private void onCompleted() {
        status = FileDownloadStatus.completed;
        post(FileDownloadStatus.completed, null);
    }

    /** Reports one event to the listener on the main looper, with the counters as they are now. */
    void post(final byte event, final Object extra) {
        final FileDownloadListener l = listener;
        if (l == null) {
            return;
        }
        final int so = (int) soFar;
        final int to = (int) total;
        FileDownloader.postMain(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                case FileDownloadStatus.pending:
                    l.pending(BaseDownloadTask.this, so, to);
                    break;
                case FileDownloadStatus.started:
                    l.started(BaseDownloadTask.this);
                    break;
                case FileDownloadStatus.connected:
                    l.connected(BaseDownloadTask.this, (String) extra, so > 0, so, to);
                    break;
                case FileDownloadStatus.progress:
                    l.progress(BaseDownloadTask.this, so, to);
                    break;
                case FileDownloadStatus.completed:
                    l.completed(BaseDownloadTask.this);
                    break;
                case FileDownloadStatus.paused:
                    l.paused(BaseDownloadTask.this, so, to);
                    break;
                case FileDownloadStatus.error:
                    l.error(BaseDownloadTask.this, (Throwable) extra);
                    break;
                case FileDownloadStatus.warn:
                    l.warn(BaseDownloadTask.this);
                    break;
                default:
                    break;
                }
            }
        });
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
