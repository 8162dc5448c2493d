// Stand-in for FileDownloader's FileDownloadConnectListener: told when the download "service" is bound.
package com.liulishuo.filedownloader;

public abstract class FileDownloadConnectListener {

    public abstract void connected();

    public abstract void disconnected();
}
