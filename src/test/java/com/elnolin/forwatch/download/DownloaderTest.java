/*
 * Exercises the download engine end to end against a backend serving 256 KiB of random bytes. A
 * download is started, and the Recorder listener stops it at its first progress report. The test
 * then resumes it and checks the file matches the served bytes exactly. The second test restarts
 * the process by clearing the Downloader singleton and re-running application and service
 * start-up. It checks that the saved record comes back with its offset, and that a record whose
 * file was later truncated is dropped. Both tests use FILE_ID with a fresh file name, and only the
 * file is deleted afterwards.
 */
package com.elnolin.forwatch.download;

import android.app.Application;

import com.elnolin.download.core.DownloadOption;
import com.elnolin.download.core.Downloader;
import com.elnolin.download.core.listener.SimpleDownloadListener;
import com.elnolin.download.core.model.DownloadInfo;
import com.elnolin.download.core.model.DownloadStatus;
import com.elnolin.download.core.service.DownloadService;
import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.DownloadAppOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The download engine (com.elnolin.download) as a caller uses it: the app initialises Downloader
 * (FWApplication), the main screen starts DownloadService, and the caller downloads with the app's
 * saving DownloadOption and a listener.
 */
@RunWith(AppTestRunner.class)
public class DownloaderTest {

    /**
     * One id for every download in both tests; after a restart the saved record is found again
     * only through this id.
     */
    private static final int FILE_ID = 4711;

    private Backend backend;
    private Application app;
    /**
     * Refilled with fresh random bytes in each setUp, so the byte-for-byte comparison fails if a
     * resume skips or repeats any range.
     */
    private final byte[] data = new byte[256 * 1024];
    private String url;
    private File file;

    @Before
    public void setUp() {
        backend = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        new Random().nextBytes(data);
        // The nanoTime suffix gives each test its own served URL and target file, so a file left
        // by an earlier run can't pass for progress.
        String name = "engine-" + System.nanoTime() + ".bin";
        url = backend.serve(name, data);
        // The target path comes from the same app options the engine is given, so file.length()
        // measures exactly what the engine wrote.
        file = new File(DownloadAppOptions.getAppOptions().getPath(), name);
    }

    @After
    public void tearDown() {
        file.delete();
    }

    @Test
    public void aCallerDownloadsWithProgressPausesAndResumesToTheWholeFile() throws Exception {
        String mobile = backend.newMobile();
        backend.addAccount(mobile, AppHost.md5("engine1"), "Mum");
        AppHost.login(mobile, "engine1");
        // The engine is used only after login and the queued services have run, as the app itself
        // would use it.
        AppHost.startServices();

        DownloadOption option = DownloadAppOptions.getAppOptions();
        DownloadInfo info = new DownloadInfo(FILE_ID, url, file.getName());
        // true: the listener stops the task inside its first loading callback, leaving the
        // download partway.
        Recorder listener = new Recorder(true);
        Downloader.getInstance().download(info, option, listener);

        listener.waitFor("pause");
        long stoppedAt = info.getProgress();
        // Progress must be strictly between 0 and the full 262144 bytes, and equal to the bytes on
        // disk; the resume below depends on that match.
        assertTrue(stoppedAt > 0 && stoppedAt < data.length);
        assertEquals(stoppedAt, file.length());
        assertEquals(DownloadStatus.PAUSE.ordinal(), info.getStatus());

        // Same DownloadInfo and listener; pauseOnce is already cleared, so this run goes to
        // success and onStarted fires a second time, making startedAt.get(1) the resume's starting
        // offset.
        Downloader.getInstance().resumeTask(info, option, listener);
        listener.waitFor("success");
        assertEquals("resumed where it stopped", stoppedAt, listener.startedAt.get(1).longValue());
        assertTrue(listener.events.contains("loading"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The status is read back through getDownloadInfo(FILE_ID), not from the local object, so
        // the engine's own record is checked.
        assertEquals(DownloadStatus.SUCCESS.ordinal(), Downloader.getInstance().getDownloadInfo(FILE_ID).getStatus());
    }

    @Test
    public void aSavedDownloadIsFoundAfterARestartAndResumesFromItsSavedOffset() throws Exception {
        // Unlike the first test, the service is started directly, without a login.
        DownloadService.startService(app);
        AppHost.startServices();
        DownloadOption option = DownloadAppOptions.getAppOptions();
        Recorder first = new Recorder(true);
        Downloader.getInstance().download(new DownloadInfo(FILE_ID, url, file.getName()), option, first);
        first.waitFor("pause");

        // After restart the engine has no memory of the download, so whatever getDownloadInfo
        // returns comes from saved state.
        restart();
        DownloadInfo saved = Downloader.getInstance().getDownloadInfo(FILE_ID);
        assertNotNull("the saved download is found again", saved);
        long offset = saved.getProgress();
        assertTrue(offset > 0 && offset == file.length());
        assertEquals(url, saved.getUrl());

        // false: no pause this time, so startedAt.get(0) is the offset the resumed download begins
        // from.
        Recorder second = new Recorder(false);
        Downloader.getInstance().resumeTask(saved, option, second);
        second.waitFor("success");
        assertEquals("resumed from the saved offset", offset, second.startedAt.get(0).longValue());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        // A saved download whose file no longer matches its progress is forgotten.
        RandomAccessFile cut = new RandomAccessFile(file, "rw");
        // 1000 bytes no longer equals the saved progress of 262144, which is what makes the record
        // stale on the next restart.
        cut.setLength(1000);
        cut.close();
        restart();
        assertNull(Downloader.getInstance().getDownloadInfo(FILE_ID));
        // Checks that the row is deleted from the download database, not just hidden from
        // getDownloadInfo.
        assertTrue(DownloadService.DOWNLOAD_DB.findAllByWhere(DownloadInfo.class, "fileId = " + FILE_ID).isEmpty());
    }

    /** A new process of the app: its static state is gone, the application starts again and so does the service. */
    private void restart() throws Exception {
        // The backend side of the app is restarted first, then the engine's static singleton.
        AppHost.restart();
        Field downloader = Downloader.class.getDeclaredField("instance");
        downloader.setAccessible(true);
        // Reflection sets the static field "instance" to null so the next getInstance builds a
        // fresh engine; it must happen before onCreate, or initialisation would reuse the old one.
        downloader.set(null, null);
        app.onCreate();
        DownloadService.startService(app);
        AppHost.startServices();
    }

    /** Records the events a download reports (on the engine's thread); pauses at the first progress if asked. */
    private static final class Recorder extends SimpleDownloadListener {
        /**
         * Both lists are filled on the engine's thread and read by the test thread, so every
         * access is synchronized on the Recorder.
         */
        final List<String> events = new ArrayList<String>();
        final List<Long> startedAt = new ArrayList<Long>();
        /**
         * Cleared after the first stop, so at most one pause happens per Recorder.
         */
        private boolean pauseOnce;

        Recorder(boolean pauseOnce) {
            this.pauseOnce = pauseOnce;
        }

        @Override
        public synchronized void onStarted(DownloadInfo info) {
            events.add("started");
            startedAt.add(info.getProgress());
        }

        @Override
        public synchronized void onLoading(DownloadInfo info, long total, long current) {
            events.add("loading");
            if (pauseOnce) {
                pauseOnce = false;
                // Stopping from within the callback makes the engine report onPause, which
                // waitFor("pause") is watching for.
                Downloader.getInstance().stopTask(info);
            }
        }

        @Override
        public synchronized void onPause(DownloadInfo info) {
            events.add("pause");
        }

        @Override
        public synchronized void onSuccess(DownloadInfo info) {
            events.add("success");
        }

        @Override
        public synchronized void onFailed(DownloadInfo info, Exception e, String message) {
            // The message is kept in the event text so a failure shows up in waitFor's assertion
            // output.
            events.add("failed " + message);
        }

        /**
         * Polls through AppHost.idleUntil for up to 5000 ms. It then asserts under the lock with
         * the whole list as the message, so a timeout reports what was seen, e.g. "[started,
         * failed …]".
         */
        void waitFor(final String event) throws Exception {
            AppHost.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    synchronized (Recorder.this) {
                        return events.contains(event);
                    }
                }
            }, 5000);
            synchronized (this) {
                assertTrue(events.toString(), events.contains(event));
            }
        }
    }
}
