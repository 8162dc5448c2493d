package com.elnolin.forwatch;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Universal-Image-Loader display options of the app, each built on first use and then shared.
 * All are cached in memory and on disk (the notification code reads head pictures back from the
 * disk cache).
 */
public class ImageOptions {

    private static DisplayImageOptions sHeadOptions;
    private static DisplayImageOptions sHeadOptionsOfWatchFragment;
    private static DisplayImageOptions sAppIconOptions;
    private static DisplayImageOptions sAppScreenShotOptions;

    /** Head pictures of users, friends and watches: the default head until loaded or on failure. */
    public static DisplayImageOptions getHeadOptions() {
        if (sHeadOptions == null) {
            sHeadOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_head)
                    .showImageForEmptyUri(R.drawable.default_head)
                    .showImageOnFail(R.drawable.default_head)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }
        return sHeadOptions;
    }

    /**
     * Watch heads in the cover flow of the watch page: the caller has already put the default head
     * into the view, so nothing is shown while loading.
     */
    public static DisplayImageOptions getHeadOptionsOfWatchFragment() {
        if (sHeadOptionsOfWatchFragment == null) {
            sHeadOptionsOfWatchFragment = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.default_head)
                    .showImageOnFail(R.drawable.default_head)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }
        return sHeadOptionsOfWatchFragment;
    }

    /** App icons in the app centre and the watch's app lists. */
    public static DisplayImageOptions getAppIconOptions() {
        if (sAppIconOptions == null) {
            sAppIconOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_default_app)
                    .showImageForEmptyUri(R.drawable.ic_default_app)
                    .showImageOnFail(R.drawable.ic_default_app)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return sAppIconOptions;
    }

    /** Screenshots on the app detail pages (large, so decoded as RGB_565). */
    public static DisplayImageOptions getAppScreenShotOptions() {
        if (sAppScreenShotOptions == null) {
            sAppScreenShotOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.def_appcenter_screen_hot)
                    .showImageForEmptyUri(R.drawable.def_appcenter_screen_hot)
                    .showImageOnFail(R.drawable.def_appcenter_screen_hot)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return sAppScreenShotOptions;
    }
}
