/*
 * Sets up process-wide static state that DownloadTask reads directly: the FinalDb in DOWNLOAD_DB
 * and the fixed pool in THREAD_POOL. onCreate builds each one only when it is missing or, for the
 * pool, shut down. onDestroy shuts the pool down and clears it, so tasks cannot be resumed until
 * the service is created again.
 */
package com.elnolin.download.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.elnolin.download.core.Downloader;
import com.elnolin.download.utils.Constant;

import net.tsz.afinal.FinalDb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the download database and the thread pool the DownloadTasks run on. Constant.ACTION_STOP
 * pauses every running task and stops the service.
 */
public class DownloadService extends Service {

    private static final String DB_NAME = "download.db";

    /**
     * At most three downloads run at once; further tasks wait in the pool's queue.
     */
    private static final int POOL_SIZE = 3;

    public static FinalDb DOWNLOAD_DB;

    public static ExecutorService THREAD_POOL;

    public static void startService(Context context) {
        context.startService(new Intent(context, DownloadService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The database is made once per process and survives onDestroy.
        if (DOWNLOAD_DB == null) {
            // Debug is read only when Downloader is initialised; otherwise it is false.
            boolean debug = Downloader.getInstance().isInited() && Downloader.getInstance().getConfiguration().isDebug();
            DOWNLOAD_DB = FinalDb.create(getApplicationContext(), DB_NAME, debug);
        }
        if (THREAD_POOL == null || THREAD_POOL.isShutdown()) {
            THREAD_POOL = Executors.newFixedThreadPool(POOL_SIZE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Constant.ACTION_STOP.equals(intent.getAction())) {
            // Stops every task through Downloader before the service goes. START_NOT_STICKY keeps
            // the system from restarting it.
            Downloader.getInstance().stopAllTask();
            stopSelf();
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (THREAD_POOL != null) {
            // shutdown interrupts nothing: running and queued tasks still finish, but no new ones
            // are accepted.
            THREAD_POOL.shutdown();
            THREAD_POOL = null;
        }
        super.onDestroy();
    }
}
