/*
 * Supplies DownloadOption presets that all use a download directory from PathUtils. Two presets
 * are built on first use and cached in static fields, and they differ only in whether the save
 * flag is set. The per-user preset is rebuilt on every call.
 */
package com.elnolin.forwatch;

import com.elnolin.download.core.DownloadOption;
import com.elnolin.forwatch.utils.PathUtils;

public class DownloadAppOptions {

    private static DownloadOption sDownloadAppOptionsUnSave;
    private static DownloadOption sDownloadAppOptions;
    private static DownloadOption sDownloadMiGuAppOptions;

    //无需存储到数据库
    public static DownloadOption getAppOptionsUnSave() {
        // Built once and then reused; later calls return the same instance even if PathUtils would
        // now give a different directory.
        if (sDownloadAppOptionsUnSave == null) {
            sDownloadAppOptionsUnSave = new DownloadOption.Builder().setPath(PathUtils.getDownloadDir()).build();
        }
        return sDownloadAppOptionsUnSave;

    }

    public static DownloadOption getAppOptions() {
        if (sDownloadAppOptions == null) {
            sDownloadAppOptions = new DownloadOption.Builder().setSave(true).setPath(PathUtils.getDownloadDir()).build();
        }
        return sDownloadAppOptions;

    }

    /**
     * Rebuilt on each call because the path depends on both ids; the static field only keeps the
     * most recently built option.
     */
    public static DownloadOption getMiGuAppOptions(String appUserid, String watchUserid) {
        sDownloadMiGuAppOptions = new DownloadOption.Builder().setSave(true).setPath(PathUtils.getMiGuDownloadDir(appUserid, watchUserid)).build();
        return sDownloadMiGuAppOptions;
    }


}
