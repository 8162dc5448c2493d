/*
 * Robolectric tests drive the app's update check against a backend from AppHost.start and assert
 * what the person sees: popups, toasts, the downloaded file and the download notification. Each
 * test sets the backend's release record before or after logging in. Some tests serve the APK
 * through backend.serve. Others open a loopback ServerSocket and answer the download by hand
 * through sendHalf, so the test decides when the rest of the bytes arrive or when the connection
 * drops. All tests share the APK path, and tearDown deletes it and clears the release record, so
 * each test starts with no download and no newer version.
 */
package com.elnolin.forwatch.update;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.account.AccountTab;
import com.elnolin.forwatch.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check (check_version) at the main screen's start and from the account tab. */
@RunWith(AppTestRunner.class)
public class UpdateTest {

    /** Where the app keeps the downloaded update. */
    private static final File APK = new File("/sdcard/forwatch/download/FWatch.apk");
    /**
     * MIME type that every installer intent must carry, whether the intent is started from the
     * popup or stored in the notification's contentIntent.
     */
    private static final String INSTALL = "application/vnd.android.package-archive";
    /**
     * Suffix expected after the release tips when the active network is mobile data; the
     * mobile-data test compares tips plus this suffix exactly.
     */
    private static final String MOBILE_NOTE = "\n（当前为移动数据模式，下载可能会产生流量资费）";

    private Backend backend;
    private Application app;
    /**
     * 200 KiB body refilled with random bytes in setUp, so a file left from another test fails the
     * byte comparison instead of matching.
     */
    private final byte[] apk = new byte[200 * 1024];

    @Before
    public void setUp() {
        // A fresh backend per test; its release record is cleared again in tearDown.
        backend = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        new Random().nextBytes(apk);
    }

    @After
    public void tearDown() {
        // Clearing the release stops later tests from seeing a newer version.
        backend.release.clear();
        // Deleting the file means no test starts with a partial or whole download, which the
        // resume test relies on.
        APK.delete();
    }

    @Test
    public void withoutNewVersionNothingAtStartAndTheAccountTabSaysLatest() throws Exception {
        // Counted before login so waitForCheck can wait for exactly one more call, the one the
        // main screen makes at its start.
        int checks = backend.calls("check_version");
        Activity main = login();
        // Waiting for the answer and the dialog delay first keeps the null check below from
        // passing only because the answer has not come back yet.
        waitForCheck(checks + 1);
        assertNull(popup());

        // The manual check reports "no newer version" through a toast, not a popup, so the poll
        // reads the toast and the popup stays null.
        AccountTab.tap(main, "检测新版本");
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "当前是最新版本".equals(AppHost.toast());
            }
        }, 5000));
        assertNull(popup());
    }

    @Test
    public void optionalUpdateOnWifiIsDownloadedQuietlyThenInstallIsOffered() throws Exception {
        // The active network is set before login because it decides the path: on wifi a quiet
        // download, on mobile data a question first.
        network(ConnectivityManager.TYPE_WIFI);
        release(2, "修复了已知问题", false);
        login();

        // On wifi no question is asked; the first popup appears only once the file is complete and
        // offers the install.
        PopupWindow install = waitForPopup();
        assertEquals("新版本FWatch已经下载完成，是否安装？", text(install, R.id.update_content));
        assertArrayEquals(apk, Files.readAllBytes(APK.toPath()));
        // 102 is the notification id that the download notification uses in the other tests; null
        // here shows that the quiet path posts none.
        assertNull("no notification for a quiet download", notifications().getNotification(102));

        // OK on this popup must start an ACTION_VIEW activity with the package-archive type on the
        // downloaded file's path.
        click(install, R.id.update_id_ok);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(INSTALL, installer.getType());
        assertEquals(APK.getPath(), installer.getData().getPath());
    }

    @Test
    public void aPartOfAnOlderVersionIsNotResumedAsTheNewerOne() throws Exception {
        // Version 2's server sends half of its APK, then the connection drops.
        final byte[] older = new byte[apk.length];
        new Random().nextBytes(older);
        // Port 0 lets the system pick a free port on loopback, and the release URL carries that
        // port so the app's download reaches this socket.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        try {
            network(ConnectivityManager.TYPE_WIFI);
            backend.release.set(2, "http://appdev.example:" + server.getLocalPort() + "/FWatch.apk", "新版本", false);
            login();
            // Only half is sent before the connection closes, so the file stops at 200*1024/2 =
            // 102400 bytes.
            sendHalf(server, older).close();
            AppHost.until("half of version 2", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return APK.length() == older.length / 2;
                }
            });
        } finally {
            // Closed in finally so a failed wait does not leave the port bound.
            server.close();
        }

        // At the next start version 3 is out: it is downloaded whole, not appended to version 2's half.
        release(3, "修复了已知问题", false);
        // The process restarts and the splash screen is launched again, so the start-up check runs
        // afresh and sees version 3.
        AppHost.restart();
        AppHost.launch(SplashActivity.class);
        AppHost.next();
        AppHost.until("a whole APK's length", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The whole length is 204800; appending version 3 to the leftover half would give
                // 102400 + 204800 = 307200 bytes, so the wait would time out.
                return APK.length() == apk.length;
            }
        });
        // A resumed file would begin with version 2's bytes, so equality with the new body shows
        // the half was discarded.
        assertArrayEquals(apk, Files.readAllBytes(APK.toPath()));
    }

    @Test
    public void optionalUpdateOnMobileDataAsksFirstThenUpdateServiceDownloads() throws Exception {
        // An update server that sends half of the APK, then the rest when the test says so.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        try {
            network(ConnectivityManager.TYPE_MOBILE);
            // The release points at the hand-run socket, so the test controls when the second half
            // arrives.
            backend.release.set(2, "http://appdev.example:" + server.getLocalPort() + "/FWatch.apk", "修复了已知问题", false);
            login();

            PopupWindow ask = waitForPopup();
            // On mobile data the optional update asks first, and the popup text is the tips
            // followed by MOBILE_NOTE.
            assertEquals("修复了已知问题" + MOBILE_NOTE, text(ask, R.id.update_content));
            assertFalse("nothing is downloaded before the person agrees", APK.exists());
            click(ask, R.id.update_id_ok);
            // OK closes the optional popup and hands the download to the service; startServices
            // below runs it.
            assertFalse(ask.isShowing());

            AppHost.startServices();
            // The response announces Content-Length 204800 but only 102400 bytes arrive, so the
            // download stays mid-way while the notification is checked.
            Socket taken = sendHalf(server, apk);
            OutputStream out = taken.getOutputStream();
            // While it downloads, the notification shows its progress.
            Notification loading = waitForNotification("/" + apk.length + ")");
            assertEquals(View.VISIBLE, content(loading).findViewById(R.id.custom_progressbar).getVisibility());

            // Sends the remaining apk.length - apk.length/2 bytes; for an odd length this term
            // carries the extra byte.
            out.write(apk, apk.length / 2, apk.length - apk.length / 2);
            taken.close();
            Notification done = waitForNotification("下载成功");
            assertArrayEquals(apk, Files.readAllBytes(APK.toPath()));
            assertTrue(AppHost.texts(content(done)).contains("100%(" + apk.length + "/" + apk.length + ")"));
            // The finished notification's contentIntent holds the installer intent, so tapping the
            // notification starts the install.
            Intent installer = shadowOf(done.contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals(INSTALL, installer.getType());
            assertEquals(APK.getPath(), installer.getData().getPath());
        } finally {
            server.close();
        }
    }

    @Test
    public void mandatoryUpdateFromTheAccountTabCannotBeDismissedAndStartsTheDownload() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // The release is set only after the start-up check has returned, so that check finds
        // nothing and only the account-tab tap finds version 3.
        int checks = backend.calls("check_version");
        Activity main = login();
        waitForCheck(checks + 1);
        release(3, "必须升级才能继续使用", true);

        AccountTab.tap(main, "检测新版本");
        PopupWindow must = waitForPopup();
        assertEquals("必须升级才能继续使用", text(must, R.id.update_content));
        // A mandatory update hides both the close and the ignore buttons, leaving OK as the only
        // way forward.
        assertEquals(View.GONE, must.getContentView().findViewById(R.id.update_id_close).getVisibility());
        assertEquals(View.GONE, must.getContentView().findViewById(R.id.update_id_ignore).getVisibility());

        click(must, R.id.update_id_ok);
        // Unlike the optional popup, the mandatory one stays on screen after OK while the download
        // runs.
        assertTrue("the mandatory dialog stays", must.isShowing());
        AppHost.startServices();
        waitForNotification("下载成功");
        assertArrayEquals(apk, Files.readAllBytes(APK.toPath()));
    }

    @Test
    public void updateServiceTellsOfASecondRequestAndOfADownloadThatFailsBeforeConnecting() throws Exception {
        // An update server that takes the connection and never answers, then drops it.
        ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        try {
            network(ConnectivityManager.TYPE_MOBILE);
            // Mandatory, so the popup stays after the first OK and can be clicked a second time.
            backend.release.set(2, "http://appdev.example:" + slow.getLocalPort() + "/FWatch.apk", "新版本", true);
            login();
            PopupWindow must = waitForPopup();
            click(must, R.id.update_id_ok);
            // The second OK comes while the first request is still queued; the service answers it
            // with the toast checked below.
            click(must, R.id.update_id_ok);
            AppHost.startServices();
            // accept gives up after 5 s rather than hanging if the app never connects.
            slow.setSoTimeout(5000);
            // The connection is taken but never read or answered, so the download gets no response
            // header.
            Socket taken = slow.accept();
            AppHost.idle();
            assertEquals("任务已在下载队列中", AppHost.toast());

            // Dropping the connection before any header makes the download fail with no known
            // length, which the notification shows as 0%(0/0).
            taken.close();
            slow.close();
            assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "下载出现错误".equals(AppHost.toast());
                }
            }, 5000));
            assertTrue(AppHost.texts(content(notifications().getNotification(102))).contains("0%(0/0)"));
        } finally {
            // Closing an already closed ServerSocket has no effect, so this second close only
            // matters when an assert failed earlier.
            slow.close();
        }
    }

    // ---- helpers

    /** Takes the app's download request and answers it with the first half of {@code file}; the rest is the caller's. */
    private static Socket sendHalf(ServerSocket server, byte[] file) throws Exception {
        // Bounds the wait for the app's request to 5 s.
        server.setSoTimeout(5000);
        Socket taken = server.accept();
        // ISO-8859-1 maps each byte to one char, so the request is read byte for byte.
        BufferedReader request = new BufferedReader(new InputStreamReader(taken.getInputStream(), "ISO-8859-1"));
        // readLine returns an empty string at the blank line that ends the headers; if the client
        // closes first it returns null and this line throws.
        while (!request.readLine().isEmpty()) {
            // the request's headers
        }
        OutputStream out = taken.getOutputStream();
        // Content-Length announces the whole file, so the client keeps waiting after the half.
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + file.length + "\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(file, 0, file.length / 2);
        // Flushed so the half reaches the client before the caller decides what comes next.
        out.flush();
        return taken;
    }

    private Activity login() throws Exception {
        // Each login uses a new number, so accounts from different tests on the same backend never
        // collide.
        String mobile = backend.newMobile();
        // The backend stores the MD5 of the password, while AppHost.login types the plain one.
        backend.addAccount(mobile, AppHost.md5("update1"), "Dad");
        return AppHost.login(mobile, "update1");
    }

    /** The run's newest release, its APK served by the stand-in. */
    private void release(int version, String tips, boolean mandatory) {
        // nanoTime in the file name gives each release its own URL, so version 3 is never fetched
        // from the path used for an earlier body.
        String url = backend.serve("FWatch-" + version + "-" + System.nanoTime() + ".apk", apk);
        backend.release.set(version, url, tips, mandatory);
    }

    /** The phone's active network (Robolectric's connectivity shadow is the host's network state). */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow makes getActiveNetworkInfo report a connected network of the given type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void waitForCheck(final int count) throws Exception {
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the backend's call counter until the check has reached the server.
                return backend.calls("check_version") >= count;
            }
        }, 5000));
        // its answer is on the way back; the app's dialogs open a second after it
        final long end = System.currentTimeMillis() + 300;
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        }, 1000);
        // Then 2 s of looper time runs the dialog's delayed post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The update dialog on the screen, or null. */
    private PopupWindow popup() {
        // The latest popup may already be dismissed, so only a showing one counts.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    private PopupWindow waitForPopup() throws Exception {
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the main looper by 200 ms so delayed posts that open the
                // dialog get to run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return popup() != null;
            }
        }, 5000);
        // idleUntil's result is ignored above; this assert turns a timeout into a clear failure.
        assertNotNull("an update dialog shows", popup());
        return popup();
    }

    private Notification waitForNotification(final String message) throws Exception {
        final Notification[] shown = new Notification[1];
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Re-read on every poll because the app reposts id 102 as progress changes and a
                // later post replaces the one read before.
                shown[0] = notifications().getNotification(102);
                return shown[0] != null && AppHost.texts(content(shown[0])).contains(message);
            }
        }, 5000);
        assertNotNull(shown[0]);
        // The message is the notification's text dump, so a failure shows what it did say.
        assertTrue(AppHost.texts(content(shown[0])), AppHost.texts(content(shown[0])).contains(message));
        return shown[0];
    }

    /** The notification's custom view, as the status bar shows it. */
    private View content(Notification notification) {
        // Inflates the notification's RemoteViews into real views so their texts and visibility
        // can be read.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(PopupWindow popup, int id) {
        // The id must name a TextView in the popup's content, or the cast fails.
        return ((android.widget.TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    private static void click(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
        // Idling runs the work the click posted before the caller asserts.
        AppHost.idle();
    }
}
