// Stand-in for FileDownloader's FileDownloadListener: task callbacks, delivered on the main looper.
package com.liulishuo.filedownloader;

public abstract class FileDownloadListener {

    protected abstract void pending(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected void started(BaseDownloadTask task) {
    }

    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
    }

    protected abstract void progress(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void completed(BaseDownloadTask task);

    protected abstract void paused(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void error(BaseDownloadTask task, Throwable e);

    /** The same id (url + path) is already downloading; the new start is dropped. */
    protected abstract void warn(BaseDownloadTask task);
}
