/*
 * Downloads an app-update APK and reports its progress in one notification that is replaced on
 * each update. A start intent carrying a CheckVersion begins a FileDownloader task that writes
 * FWatch.apk into the download directory. The listener callbacks, and the callbacks this service
 * receives as a Downloader observer between onCreate and onDestroy, all write the shared progress
 * percentage first. They then format a status string from it and redraw the notification. On
 * success the notification switches to one that opens the system installer on the same file path.
 */
package com.elnolin.forwatch.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.elnolin.download.core.DownloadOption;
import com.elnolin.download.core.Downloader;
import com.elnolin.download.core.model.DownloadInfo;
import com.elnolin.forwatch.DownloadAppOptions;
import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.CheckVersion;
import com.elnolin.forwatch.utils.PathUtils;
import com.elnolin.forwatch.utils.ToastUtil;
import com.elnolin.forwatch.utils.ZmFileUtil;

import java.io.File;

public class UpdateService extends Service implements Downloader.DownloadObserver {

	/** 传递过来的参数key */
	public static final String EXTRA_PARAM = "param";

    NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * A single fixed id means every progress, failure and completion notice replaces the previous
     * one.
     */
    int notifyId = 102;
	/**
	 * Percentage from 0 to 100 shared by every callback. It must be set before formatProgress or
	 * the show methods run, because both read it.
	 */
	int progress = 0;

	/**
	 * downloadOption and downloadInfo are filled only by the DownloadInfo overload of
	 * downloadFile.
	 */
	private DownloadOption downloadOption;
	private DownloadInfo downloadInfo;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must precede any callback, since both show methods use mBuilder and
		// mNotificationManager.
		initNotify();
		// Paired with unregisterObserver in onDestroy, so Downloader callbacks reach this service
		// only while it exists.
		Downloader.getInstance().registerObserver(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A null intent or a missing extra starts nothing.
			CheckVersion param = (CheckVersion) intent.getSerializableExtra(EXTRA_PARAM);
			if (param != null) {
                downloadFile(param);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Downloader.getInstance().unregisterObserver(this);
		super.onDestroy();
	}

	private void downloadFile(DownloadInfo downloadInfo) {
		// Stops any running task for the same info before starting it again with the unsaved app
		// options.
		Downloader.getInstance().stopTask(downloadInfo);

		this.downloadInfo = downloadInfo;
		downloadOption = DownloadAppOptions.getAppOptionsUnSave();
		Downloader.getInstance().download(downloadInfo, downloadOption, null);
	}

    /**
     * Callbacks for the FileDownloader task started by downloadFile(CheckVersion).
     */
    final FileDownloadListener fwatchDownloadListener = new FileDownloadListener() {
        @Override
        protected void pending(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
            // Guards a zero total, which can occur before the size is known. For example 512 of
            // 2048 bytes gives 25.
            if (totalBytes == 0) {
                progress = 0;
            } else {
                // The 100L makes the product a long; 30,000,000 bytes times 100 would overflow
                // int, whose maximum is 2,147,483,647.
                progress = (int) (soFarBytes * 100L / totalBytes);
            }
            showCustomProgressNotify(formatProgress(soFarBytes, totalBytes), "等待下载");
        }

        @Override
        protected void progress(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
            progress = (int) (soFarBytes * 100L / totalBytes);
            showCustomProgressNotify(formatProgress(soFarBytes, totalBytes), "正在下载");
        }

        @Override
        protected void completed(final BaseDownloadTask task) {
            // When so-far equals total this yields 100, which makes the notification hide its
            // progress bar.
            progress = (int) (task.getSmallFileSoFarBytes() * 100L / task.getSmallFileTotalBytes());
            showIntentApkNotify(formatProgress(task.getSmallFileSoFarBytes(), task.getSmallFileTotalBytes()), "下载成功");
        }

        @Override
        protected void paused(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
            ToastUtil.showMessage(FWApplication.getContext(), "暂停下载");
            progress = (int) (soFarBytes * 100L / totalBytes);
            showCustomProgressNotify(formatProgress(soFarBytes, totalBytes), "暂停中");
        }

        @Override
        protected void error(final BaseDownloadTask task, final Throwable e) {
            // Same zero-total guard as pending.
            progress = task.getSmallFileTotalBytes() == 0 ? 0 : (int) (task.getSmallFileSoFarBytes() * 100L / task.getSmallFileTotalBytes());
            ToastUtil.showMessage(FWApplication.getContext(), "下载出现错误");
            showCustomProgressNotify(formatProgress(task.getSmallFileSoFarBytes(), task.getSmallFileTotalBytes()), "下载失败");
        }

        @Override
        protected void warn(final BaseDownloadTask task) {
            progress = task.getSmallFileTotalBytes() == 0 ? 0 : (int) (task.getSmallFileSoFarBytes() * 100L / task.getSmallFileTotalBytes());
            // A duplicate task only shows a toast; the notification is left unchanged.
            ToastUtil.showMessage(FWApplication.getContext(), "任务已在下载队列中");
        }
    };

    /**
     * The fixed file name must match the path that showIntentApkNotify hands to the installer; the
     * version is stored as the task tag.
     */
    private void downloadFile(CheckVersion param){

        final String filename = "FWatch.apk";
        FileDownloader.getImpl()
                .create(param.getUrl())
                .setPath(PathUtils.getDownloadDir() + filename)
                .setTag(param.getVersion())
                .setListener(fwatchDownloadListener).start();
    }

	@Override
	public void onStarted(DownloadInfo di) {
		// Downloader observer callbacks use the same long percentage formula as the FileDownloader
		// listener.
		progress = (int) (di.getProgress() * 100L / di.getFileLength());
		showCustomProgressNotify(formatProgress(di), "开始下载");
	}

	@Override
	public void onPause(DownloadInfo di) {
		progress = (int) (di.getProgress() * 100L / di.getFileLength());
		showCustomProgressNotify(formatProgress(di), "暂停中");
	}

	@Override
	public void onLoading(DownloadInfo di, long total, long size) {
		// The total and size arguments are ignored; both values come from di.
		progress = (int) (di.getProgress() * 100L / di.getFileLength());
		showCustomProgressNotify(formatProgress(di), "正在下载");
	}

	@Override
	public void onSuccess(DownloadInfo di) {
		progress = (int) (di.getProgress() * 100L / di.getFileLength());
		showIntentApkNotify(formatProgress(di), "下载成功");
	}

	@Override
	public void onFailed(DownloadInfo di, Exception e, String msg) {
		progress = (int) (di.getProgress() * 100L / di.getFileLength());
		showCustomProgressNotify(formatProgress(di), "下载失败");
	}

	/**
	 * Status text: the current progress percent followed by the formatted downloaded and total
	 * sizes in parentheses.
	 */
	private String formatProgress(DownloadInfo di) {
		return new StringBuilder(16).append(progress).append("%(").append(ZmFileUtil.FormetFileSize(di.getProgress())).append("/").append(ZmFileUtil.FormetFileSize(di.getFileLength())).append(")").toString();
	}

    /**
     * Raw byte counts; for example, progress 25 with 512 and 2048 gives "25%(512/2048)".
     */
    private String formatProgress(int soFarBytes, int totalBytes) {
        return new StringBuilder(16).append(progress).append("%(").append(soFarBytes).append("/").append(totalBytes).append(")").toString();
    }

	/**
	 * The builder is kept and reused by both show methods. It starts as ongoing, so the
	 * notification cannot be swiped away during the download.
	 */
	private void initNotify() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notification_location);

        mBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(getDefalutIntent(0))
                .setOngoing(true)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.notification_location);
	}

	/**
	 * At 100 or more the bar is hidden and the message shown. Below that, the bar shows progress
	 * out of 100 and the message view is hidden even though its text is set.
	 */
	private void showCustomProgressNotify(String status, String message) {
        Notification nitify;
		RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.view_custom_progress);
		mRemoteViews.setImageViewResource(R.id.custom_progress_icon, R.drawable.ic_launcher);
		mRemoteViews.setTextViewText(R.id.tv_custom_progress_title, getResources().getString(R.string.app_name));
		mRemoteViews.setTextViewText(R.id.tv_custom_progress_status, status);

		if (progress >= 100) {
			mRemoteViews.setProgressBar(R.id.custom_progressbar, 0, 0, false);
			mRemoteViews.setViewVisibility(R.id.custom_progressbar, View.GONE);
			if (!TextUtils.isEmpty(message))
				mRemoteViews.setTextViewText(R.id.tv_message, message);
			mRemoteViews.setViewVisibility(R.id.tv_message, View.VISIBLE);
		} else {
			mRemoteViews.setProgressBar(R.id.custom_progressbar, 100, progress, false);
			mRemoteViews.setViewVisibility(R.id.custom_progressbar, View.VISIBLE);
			if (!TextUtils.isEmpty(message))
				mRemoteViews.setTextViewText(R.id.tv_message, message);
			mRemoteViews.setViewVisibility(R.id.tv_message, View.GONE);
		}

        // Because mBuilder is shared, auto-cancel and non-ongoing set by showIntentApkNotify stay
        // in effect for any later progress notice.
        mBuilder.setContent(mRemoteViews)
                .setContentIntent(getDefalutIntent(0))
                .setTicker(getResources().getString(R.string.app_name)
                        + "正在下载");
        nitify = mBuilder.build();
        // contentView is also assigned on the built notification directly.
        nitify.contentView = mRemoteViews;
        mNotificationManager.notify(notifyId, nitify);
	}

	/**
	 * Uses the same layout rules as showCustomProgressNotify. The notification is then made
	 * dismissible and auto-cancelled, and tapping it opens the installer.
	 */
	public void showIntentApkNotify(String status,String message) {
        RemoteViews mRemoteViews;
        mRemoteViews = new RemoteViews(getPackageName(), R.layout.view_custom_progress);
        mRemoteViews.setImageViewResource(R.id.custom_progress_icon, R.drawable.ic_launcher);
        mRemoteViews.setTextViewText(R.id.tv_custom_progress_title, getResources().getString(R.string.app_name));
        mRemoteViews.setTextViewText(R.id.tv_custom_progress_status, status);

        if (progress >= 100) {
            mRemoteViews.setProgressBar(R.id.custom_progressbar, 0, 0, false);
            mRemoteViews.setViewVisibility(R.id.custom_progressbar, View.GONE);
            if(!TextUtils.isEmpty(message))
                mRemoteViews.setTextViewText(R.id.tv_message, message);
            mRemoteViews.setViewVisibility(R.id.tv_message, View.VISIBLE);
        } else {
            mRemoteViews.setProgressBar(R.id.custom_progressbar, 100, progress, false);
            mRemoteViews.setViewVisibility(R.id.custom_progressbar, View.VISIBLE);
            if(!TextUtils.isEmpty(message))
                mRemoteViews.setTextViewText(R.id.tv_message, message);
            mRemoteViews.setViewVisibility(R.id.tv_message, View.GONE);
        }

        mBuilder.setContent(mRemoteViews)
                .setContentIntent(getDefalutIntent(0))
                .setTicker(getResources().getString(R.string.app_name)
                        + "下载完成")
                .setAutoCancel(true)
                .setOngoing(false);
        Intent intent = new Intent();
        /* 调用系统安装程序安装APK */
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        // Must stay identical to the path used in downloadFile(CheckVersion).
        String path = PathUtils.getDownloadDir() + "FWatch.apk";
        Uri uri = Uri.fromFile(new File(path));
        intent.setDataAndType(uri,
                "application/vnd.android.package-archive");

        // Request code 0 keeps this intent distinct from the request-code-1 intent made by
        // getDefalutIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setContentIntent(pendingIntent);
        mNotificationManager.notify(notifyId, mBuilder.build());
	}

	/**
	 * Wraps an empty Intent, so tapping a progress notification opens nothing specific; the
	 * caller's flags are passed through.
	 */
	public PendingIntent getDefalutIntent(int flags) {
		return PendingIntent.getActivity(this, 1, new Intent(), flags);
	}

}
