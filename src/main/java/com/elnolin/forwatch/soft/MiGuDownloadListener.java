/*
 * Relays download callbacks to the Downloader's shared observer list, so every registered observer
 * sees each event for a MiGu download. Each loop holds the list's monitor, so an observer added or
 * removed under the same lock cannot disturb an iteration in progress.
 */
package com.elnolin.forwatch.soft;

import com.elnolin.download.core.Downloader;
import com.elnolin.download.core.listener.DownloadListener;
import com.elnolin.download.core.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class MiGuDownloadListener implements DownloadListener {

	private List<Downloader.DownloadObserver> mObservers;

	public MiGuDownloadListener() {
		mObservers = Downloader.getInstance().getObservers();
		// With no shared list, this private empty list is used, so later callbacks reach no
		// observer.
		if (mObservers == null) {
			mObservers = new ArrayList<Downloader.DownloadObserver>();
		}
	}

	@Override
	public void onFailed(DownloadInfo info, Exception error, String msg) {
		synchronized (mObservers) {
			for (Downloader.DownloadObserver observer : mObservers) {
				observer.onFailed(info, error, msg);
			}
		}
		// The task is removed only after the observers are notified, so they still see it
		// registered while handling the failure.
		Downloader.getInstance().removeDownloadTask(info.getFileId());
	}

	@Override
	public void onLoading(DownloadInfo info, long total, long current) {
		synchronized (mObservers) {
			for (Downloader.DownloadObserver observer : mObservers) {
				observer.onLoading(info, total, current);
			}
		}
	}

	@Override
	public void onPause(DownloadInfo info) {
		synchronized (mObservers) {
			for (Downloader.DownloadObserver observer : mObservers) {
				observer.onPause(info);
			}
		}
	}

	@Override
	public void onStarted(DownloadInfo info) {
		synchronized (mObservers) {
			for (Downloader.DownloadObserver observer : mObservers) {
				observer.onStarted(info);
			}
		}
	}

	@Override
	public void onSuccess(DownloadInfo info) {
		synchronized (mObservers) {
			for (Downloader.DownloadObserver observer : mObservers) {
				observer.onSuccess(info);
			}
		}
	}

	@Override
	public void onWatting(DownloadInfo info) {
	}

}
