/*
 * Immutable downloader settings: a debug flag, a connect timeout and the names of the main and sub
 * download tables. Builder collects the values, and build() fills in default table names before
 * copying everything into the final object, whose fields can also be read directly inside the
 * package.
 */
package com.elnolin.download.core;

import android.text.TextUtils;

import com.elnolin.download.utils.Constant;

public final class DownloaderConfiguration {
    final boolean enableDebug;
    final int connectTimeout;
    final String downloadTableName;
    final String subDownloadTableName;

    DownloaderConfiguration(Builder builder) {
        this.enableDebug = builder.enableDebug;
        this.connectTimeout = builder.connectTimeout;
        this.downloadTableName = builder.downloadTableName;
        this.subDownloadTableName = builder.subDownloadTableName;
    }

    public boolean isDebug() {
        return enableDebug;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public String getDownloadTableName() {
        return downloadTableName;
    }

    public String getSubDownloadTableName() {
        return subDownloadTableName;
    }

    public static class Builder {
        private boolean enableDebug = false;
        /**
         * Starts at Constant.CONNECT_TIME_OUT; setConnectTimeout replaces it with no range check.
         */
        private int connectTimeout = Constant.CONNECT_TIME_OUT;
        private String downloadTableName;
        private String subDownloadTableName;

        public Builder enableDebug() {
            enableDebug = true;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setDownloadTableName(String downloadTableName) {
            this.downloadTableName = downloadTableName;
            return this;
        }

        public Builder setSubDownloadTableName(String subDownloadTableName) {
            this.subDownloadTableName = subDownloadTableName;
            return this;
        }

        /**
         * A name that is null, empty, or the literal text "null" or "NULL" gets a default; for
         * example, setDownloadTableName("NULL") yields "downloadinfo_table", while "Null" is kept
         * as given.
         */
        public DownloaderConfiguration build() {
            if (TextUtils.isEmpty(downloadTableName) || "null".equals(downloadTableName)
                    || "NULL".equals(downloadTableName)) {
                downloadTableName = "downloadinfo_table";
            }

            if (TextUtils.isEmpty(subDownloadTableName) || "null".equals(subDownloadTableName)
                    || "NULL".equals(subDownloadTableName)) {
                subDownloadTableName = "sub_downloadinfo_table";
            }

            return new DownloaderConfiguration(this);
        }
    }
}
