/*
 * Drives a logged-in account through the MiGu games list and one free game's detail. It then
 * checks what tapping that game's download button produces: two migu_upload calls and one
 * migu_upload_end on the backend, a single install command queued for the first watch, and no
 * lesson files left in the phone's MiGu folder. Each run gets a fresh Shop in setUp, which starts
 * the app host and clears the store caches.
 */
package com.elnolin.forwatch.store;

import android.widget.Button;
import android.widget.ListView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.MiGuAppDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.Collections;

import static com.elnolin.forwatch.store.Shop.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** MiGu games for the watch: the list, the detail, and the way one reaches the watch. */
@RunWith(AppTestRunner.class)
public class MiGuTest {

    private Shop shop;

    @Before
    public void setUp() throws Exception {
        shop = new Shop();
    }

    @Test
    public void aGamesResourcesAreDownloadedUploadedAndItsInstallQueuedForTheWatch() throws Exception {
        shop.account("小明").login();
        ListView games = shop.games();
        // Each row's tv_price shows the game's charge in its own form: free, one-off, or per
        // month.
        assertEquals("免费", AppHost.text(row(games, "咪咕识字"), R.id.tv_price));
        assertEquals("￥5.0", AppHost.text(row(games, "咪咕英语"), R.id.tv_price));
        assertEquals("￥3.0/月", AppHost.text(row(games, "咪咕故事"), R.id.tv_price));
        MiGuAppDetailActivity detail = game(games, "咪咕识字");
        assertEquals("跟着动画认汉字，每课配读音。", AppHost.text(detail, R.id.tv_description));
        assertEquals("免费", AppHost.text(detail, R.id.tv_price));
        Button install = (Button) detail.findViewById(R.id.btn_install);
        assertEquals("下载", install.getText().toString());

        // The counters are read just before the click, so the checks below measure only what this
        // one tap adds.
        int uploads = shop.backend.calls("migu_upload");
        int ends = shop.backend.calls("migu_upload_end");
        install.performClick();
        // The test waits for the label to end in 等待安装 before comparing counters, so the upload
        // steps have run by then.
        label(install, "等待安装");
        assertEquals(uploads + 2, shop.backend.calls("migu_upload"));
        assertEquals(ends + 1, shop.backend.calls("migu_upload_end"));
        assertEquals(Collections.singletonMap("M01", "install"), shop.backend.store.commands(shop.watch(0)));
        // The phone keeps no copy once the watch has it.
        assertFalse(new File(shop.miguDir(), "lesson1.dat").exists());
        assertFalse(new File(shop.miguDir(), "lesson2.dat").exists());
    }
}
