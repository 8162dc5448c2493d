// Stand-in for FileDownloader's FileDownloadStatus: the status codes its tasks and listeners use.
package com.liulishuo.filedownloader.model;

public class FileDownloadStatus {
    public static final byte INVALID_STATUS = 0;
    public static final byte pending = 1;
    public static final byte connected = 2;
    public static final byte progress = 3;
    public static final byte started = 6;
    public static final byte error = -1;
    public static final byte paused = -2;
    public static final byte completed = -3;
    public static final byte warn = -4;
}
