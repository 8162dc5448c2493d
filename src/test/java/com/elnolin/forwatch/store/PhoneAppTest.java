/*
 * Walks a phone app through download, install, launch and uninstall, from the store's detail
 * screen and from its column list. Robolectric's shadows play the device's part. The test taps the
 * app's buttons and waits on their labels. The backend's stallDownloads switch slows a download so
 * that a tap can pause it part way. installPackage registers the package with a launcher activity
 * and broadcasts ACTION_PACKAGE_ADDED. The uninstall step removes the package and broadcasts
 * ACTION_PACKAGE_REMOVED. reported polls the backend until a given app-state report reaches this
 * account.
 */
package com.elnolin.forwatch.store;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.SoftDetailActivity;
import com.elnolin.forwatch.activity.SoftListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import static com.elnolin.forwatch.store.Shop.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone app from the store: download, install and open through Android, uninstall. */
@RunWith(AppTestRunner.class)
public class PhoneAppTest {

    /**
     * This is the package name the APK's META-INF/package.txt must hold, the one installPackage
     * registers, and the one the uninstall intent names.
     */
    private static final String PACKAGE = "com.example.familyalbum";
    /** Where the app keeps the APK: its download folder, named after the app. */
    private static final File APK = new File("/sdcard/forwatch/download/家庭相册");
    /**
     * This is the column-list test's download; tearDown deletes both APK files so a later run
     * starts without them.
     */
    private static final File LIST_APK = new File("/sdcard/forwatch/download/学习计划");

    private Shop shop;
    private Application app;

    @Before
    public void setUp() throws Exception {
        shop = new Shop();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stalling is switched off here as well, so a test that fails mid-download does not leave
        // it on.
        shop.backend.store.stallDownloads(false);
        APK.delete();
        LIST_APK.delete();
    }

    @Test
    public void aPhoneAppDownloadsWithPauseAndResumeThenInstallsOpensAndUninstallsThroughAndroid() throws Exception {
        shop.account("小明").login();
        tap(shop.store(), "家庭相册");
        final SoftDetailActivity detail = (SoftDetailActivity) AppHost.next();
        shows(detail, "全家共享的相册，照片自动按日期整理。");
        final Button install = (Button) detail.findViewById(R.id.btn_install);
        ProgressBar bar = (ProgressBar) detail.findViewById(R.id.progress_download);
        assertEquals("下载", install.getText().toString());

        // A slow network: the download shows its progress, and a tap pauses it.
        shop.backend.store.stallDownloads(true);
        install.performClick();
        // label matches with endsWith, so "%" accepts any percentage the button shows while the
        // stalled download trickles in.
        label(install, "%");
        install.performClick();
        // Stalling is switched off before the resume tap so the rest of the download finishes;
        // meanwhile the paused bar must hold strictly between 0 and 100.
        shop.backend.store.stallDownloads(false);
        label(install, "继续");
        assertTrue("paused part way: " + bar.getProgress(), bar.getProgress() > 0 && bar.getProgress() < 100);

        install.performClick();
        label(install, "安装");
        assertEquals(100, bar.getProgress());
        // Waits until the backend's reports for this account include "download P01".
        reported("download P01");
        // The finished download is a real zip file; its package.txt entry is read whole and
        // compared as UTF-8 with PACKAGE.
        ZipFile zip = new ZipFile(APK);
        InputStream in = zip.getInputStream(zip.getEntry("META-INF/package.txt"));
        assertEquals(PACKAGE, new String(read(in), "UTF-8"));
        zip.close();

        // Android's installer takes the APK; once the package is there the button opens it.
        install.performClick();
        // The install tap hands the APK to the system installer by intent: ACTION_VIEW with the
        // package-archive MIME type, pointing at the download's path.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(APK.getPath(), installer.getData().getPath());
        // Registers the package and broadcasts ACTION_PACKAGE_ADDED; only after that does the test
        // expect 打开 and a visible uninstall button.
        installPackage();
        label(install, "打开");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_uninstall).getVisibility());
        reported("install P01");

        install.performClick();
        // Opening starts the package's launcher activity, which is the .Main component declared in
        // installPackage.
        assertEquals(new ComponentName(PACKAGE, PACKAGE + ".Main"), shadowOf(app).getNextStartedActivity().getComponent());

        detail.findViewById(R.id.btn_uninstall).performClick();
        Intent uninstaller = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstaller.getAction());
        assertEquals("package:" + PACKAGE, uninstaller.getDataString());
        // The test removes the package itself, as the system's uninstaller would. It then
        // broadcasts the removal, after which the button must return to 安装 and the uninstall
        // button must hide.
        shadowOf(app.getPackageManager()).removePackage(PACKAGE);
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        label(install, "安装");
        assertEquals(View.GONE, detail.findViewById(R.id.btn_uninstall).getVisibility());
    }

    @Test
    public void aPhoneAppDownloadsFromItsColumnListAndInstallsThroughAndroid() throws Exception {
        shop.account("小明").login();
        Shop.more(shop.store(), "实用工具");
        SoftListActivity list = (SoftListActivity) AppHost.next();
        ListView apps = (ListView) list.findViewById(R.id.soft_list);
        // The 实用工具 column shows three apps once it has loaded; count leaves footer views out of
        // the total.
        count(apps, 3);
        Button install = (Button) row(apps, "学习计划").findViewById(R.id.install);
        assertEquals("下载", install.getText().toString());
        install.performClick();
        label(install, "安装");
        // A download started from the column list is reported as "update P02".
        reported("update P02");
        // 131072 bytes is 128 × 1024, a floor the finished APK has to pass.
        assertTrue(LIST_APK.length() > 131072);

        install.performClick();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(LIST_APK.getPath(), installer.getData().getPath());
    }

    // ---- the device's part ----

    /** Android installs the package (with a launcher activity) and tells the apps. */
    private void installPackage() {
        // Builds just enough of a PackageInfo for the shadow package manager: the name, a version
        // code, and an ApplicationInfo carrying the same name.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        packages.installPackage(info);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        // The activity has to exist before a filter can be attached to it; ACTION_MAIN with
        // CATEGORY_LAUNCHER makes it the package's entry point.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            packages.addIntentFilterForActivity(main, launcher);
        } catch (Exception e) {
            // Any failure to add the filter is rethrown unchecked, so installPackage declares no
            // checked exceptions.
            throw new IllegalStateException(e);
        }
        broadcast(Intent.ACTION_PACKAGE_ADDED);
    }

    private void broadcast(String action) {
        // The data URI takes the "package:" form that package broadcasts carry; AppHost.idle runs
        // before returning, so the caller's next check sees the result.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + PACKAGE)));
        AppHost.idle();
    }

    // ---- steps ----

    private void reported(final String report) throws Exception {
        // Polls until the account's reports contain this exact string; the first argument only
        // labels the wait.
        AppHost.until("rep_appstat " + report, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shop.backend.store.reports(shop.account.userid).contains(report);
            }
        });
    }

    private static byte[] read(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies the stream in 4096-byte chunks and returns everything read, here the whole zip
        // entry.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
