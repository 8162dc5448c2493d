/*
 * Per-download settings, built through Builder: the directory the file goes into and whether its
 * DownloadInfo record is saved to the database. Downloader reads both fields when it queues a
 * download.
 */
package com.elnolin.download.core;

import android.text.TextUtils;

public final class DownloadOption {
    private static final String BASE_PATH = "/sdcard/forwatch/download/";
    private String path;
    private boolean isSave;

    DownloadOption(Builder builder) {
        path = builder.path;
        isSave = builder.save;
    }

    public boolean isSave() {
        return isSave;
    }

    public String getPath() {
        return path;
    }

    public static class Builder {
        private String path;
        private boolean save = false;

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setSave(boolean save) {
            this.save = save;
            return this;
        }

        public DownloadOption build() {
            // A null or empty path falls back to BASE_PATH, so getPath never returns an empty
            // value; save stays false unless setSave(true) was called.
            if (TextUtils.isEmpty(path)) {
                path = BASE_PATH;
            }

            return new DownloadOption(this);
        }
    }
}
