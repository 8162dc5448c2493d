/*
 * Application subclass that sets up process-wide services at startup and exposes static accessors
 * to them. In onCreate it records the instance, main looper and application context, then
 * configures the image loader and both download libraries. It also registers a screen on/off
 * receiver, which onTerminate unregisters, and opens a NewRail. The static getters return null
 * until onCreate has run.
 */
package com.elnolin.forwatch;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.multidex.MultiDex;

import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.fb.push.FeedbackPush;
import com.elnolin.download.core.Downloader;
import com.elnolin.download.core.DownloaderConfiguration;
import com.elnolin.download.utils.Constant;
import com.elnolin.forwatch.history.NewRail;
import com.elnolin.forwatch.receiver.ScreenReceiver;
import com.elnolin.forwatch.utils.PathUtils;

import java.io.File;
import java.io.IOException;

public class FWApplication extends Application {
    /**
     * Static fields are assigned in onCreate and read through the static getters from anywhere in
     * the process.
     */
    private static FWApplication mInstance;
    private NewRail newRail;
    private static Looper mMainLooper = null;
    private static Context context;
    private ScreenReceiver mScreenReceiver;
    /**
     * Defaults to true; only changed through setActive by outside callers.
     */
    private boolean isActive = true;

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public static FWApplication getApplication() {
        return mInstance;
    }

    public static Looper getMainThreadLooper() {
        return mMainLooper;
    }

    /**
     * Creates and opens the NewRail only if missing; onCreate normally does this already, so later
     * calls usually return the existing one.
     */
    public NewRail getNewRail() {
        if (newRail == null) {
            newRail = new NewRail(context);
            newRail.open();
        }
        return newRail;
    }

    @Override
    public void onCreate() {
        // Installed before the other setup so classes in secondary dex files can be loaded by the
        // code that follows.
        MultiDex.install(this);
        mInstance = this;
        mMainLooper = getMainLooper();
        // The application context is kept statically instead of an activity's, so it lives as long
        // as the process.
        context = getApplicationContext();
        super.onCreate();
        initImageLoader(getApplicationContext());
        DownloaderConfiguration configuration = new DownloaderConfiguration.Builder()
                .enableDebug()      //开启调试日志
                .setConnectTimeout(Constant.CONNECT_TIME_OUT)  //设置连接超时时间
                .build();
        // The Downloader singleton must be initialised with this configuration before any download
        // is started.
        Downloader.getInstance().init(configuration);

        // Screen on and off broadcasts are delivered only to receivers registered at runtime,
        // which is why this receiver is registered in code.
        mScreenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(mScreenReceiver, filter);

        if (newRail == null) {
            newRail = new NewRail(context);
            newRail.open();
        }
        FeedbackPush.getInstance(this).init(false);
        FileDownloader.init(context);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (mScreenReceiver != null) {
            context.unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Thread priority is NORM_PRIORITY - 2, which is 3. LIFO order loads the most recently
     * requested images first. The disk cache is capped at 50 MiB (52,428,800 bytes) and the memory
     * cache at 2 MiB.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.memoryCacheSize(2 * 1024 * 1024); // 2 MiB
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        try {
            // The cache directory is an "image" folder under the project directory; creating it
            // can throw IOException.
            config.diskCache(new LruDiskCache(new File(PathUtils.getProjectDir() + File.separator + "image"),
                    new Md5FileNameGenerator(), 50 * 1024 * 1024));
        } catch (IOException e) {
            // The default disk cache, limited by diskCacheSize above, is used instead.
        }
        config.writeDebugLogs();
        // Must run before any ImageLoader use, since the singleton has no configuration until init
        // is called.
        ImageLoader.getInstance().init(config.build());
    }
}
