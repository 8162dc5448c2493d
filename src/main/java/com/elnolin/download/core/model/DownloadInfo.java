package com.elnolin.download.core.model;

import com.elnolin.download.utils.Constant;

import net.tsz.afinal.annotation.sqlite.Table;

import java.io.Serializable;

/**
 * One download: where it comes from (url), where it goes (filePath/fileName), how far it got and
 * its DownloadStatus ordinal. Stored by DownloadService.DOWNLOAD_DB; id is the row id, fileId the
 * caller's key.
 */
@Table(name = Constant.DB_DOWNLOAD_INFO_NAME)
public class DownloadInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;

    private int fileId;

    private String url;

    private String fileName;

    private String filePath;

    private long fileLength;

    private long progress;

    private int status = DownloadStatus.WATING.ordinal();

    DownloadInfo() {
    }

    public DownloadInfo(int fileId, String url, String fileName) {
        this.fileId = fileId;
        this.url = url;
        this.fileName = fileName;
    }

    public int getFileId() {
        return fileId;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Back to the start: no bytes loaded and waiting.
     */
    public void reset() {
        progress = 0;
        status = DownloadStatus.WATING.ordinal();
    }
}
