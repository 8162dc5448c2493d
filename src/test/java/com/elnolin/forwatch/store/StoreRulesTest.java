/*
 * Checks the rules behind the store's buttons and requests. It covers the two detail buttons each
 * mix of charge, install state and subscription gives, and the searches that must send no further
 * search_app request. It also covers how MiGu's answer chooses between uploading, reinstalling
 * without an upload, and refusing an unpaid game. Backend state is arranged on the account's first
 * watch before login. Counters read from shop.backend.calls pin down how many requests each step
 * sent.
 */
package com.elnolin.forwatch.store;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.MiGuAppDetailActivity;
import com.elnolin.forwatch.activity.SearchAppActivity;
import com.elnolin.forwatch.activity.WatchAppDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.Collections;

import static com.elnolin.forwatch.store.Shop.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules under the store's jobs: the button a charge and state give, paging, MiGu's answers. */
@RunWith(AppTestRunner.class)
public class StoreRulesTest {

    private Shop shop;

    @Before
    public void setUp() throws Exception {
        shop = new Shop();
    }

    @Test
    public void theDetailButtonsFollowTheChargeAndTheWatchsState() throws Exception {
        shop.account("小明");
        int watch = shop.watch(0);
        // Each installOnWatch sets the version the watch reports. W04 at 0.9 is older than the
        // store's version, which is what gives 计步器 its 更新 button below.
        shop.backend.store.installOnWatch(watch, "W04", "0.9");
        shop.backend.store.installOnWatch(watch, "W10", "1.0");
        shop.backend.store.installOnWatch(watch, "W12", "1.1");
        // Installing and then removing W12 leaves an app that this watch had but no longer
        // carries.
        shop.backend.store.removeFromWatch(watch, "W12");
        shop.backend.store.installOnWatch(watch, "W42", "1.0");
        shop.backend.store.installOnWatch(watch, "W03", "1.5");
        // As in StoreTest, the count here is in days: −2 puts W03's subscription two days past its
        // end, and 20 keeps W41's running for twenty more days.
        shop.backend.store.subscribe(watch, "W03", -2);
        shop.backend.store.subscribe(watch, "W41", 20);
        shop.login();
        View store = shop.store();

        // Each call opens the app's detail from the store home and checks the install button's
        // text. A null second argument means the second button must be hidden; otherwise it must
        // show that text.
        buttons(store, "口算练习", "安装", null);          // free, not on the watch
        buttons(store, "唐诗三百首", "卸载", null);        // free, installed
        buttons(store, "计步器", "卸载", "更新");          // free, an older version installed
        buttons(store, "英语单词", "付费 ￥6.0", null);    // bought once: not yet
        buttons(store, "汉字书写", "安装", null);          // bought, not on the watch
        buttons(store, "华容道", "卸载", null);            // bought and installed
        buttons(store, "记忆翻牌", "安装", null);          // monthly, paid, not on the watch
        WatchAppDetailActivity lapsed = buttons(store, "故事大王", "卸载", "续费"); // monthly, installed, lapsed

        // Paying again for a lapsed month is a purchase, not a renewal.
        shop.backend.money.credit(shop.account.userid, 300);
        // On a lapsed monthly app the second button opens the fee points. Picking 包月 costs the
        // whole 300 credited, so the balance afterwards must be 0.
        lapsed.findViewById(R.id.btn_update_watch_app).performClick();
        pick(0, "包月");
        AppHost.untilToast("购买成功");
        assertEquals(0, shop.backend.money.balance(shop.account.userid));
    }

    @Test
    public void aNewSearchStartsItsPagesAgainAndTheEndOfAListAsksForNothingMore() throws Exception {
        shop.account("小明").login();
        SearchAppActivity search = search(shop.store());
        ListView apps = (ListView) search.findViewById(R.id.soft_list);
        search(search, 0, "启明");
        count(apps, 20);

        // From here exactly one request is expected, for 英语. Its two results fit on one page, so
        // scrolling to the end and repeating the same keyword must add nothing.
        int requests = shop.backend.calls("search_app");
        search(search, 0, "英语");
        count(apps, 2);
        // scrollToEnd also reports the idle scroll state to the activity, which is the moment a
        // list would page on.
        Shop.scrollToEnd(apps, search);
        // The same search again sends nothing either.
        search(search, 0, "英语");
        assertEquals(requests + 1, shop.backend.calls("search_app"));
    }

    @Test
    public void migusAnswerDecidesQueuedUploadOrUnpaid() throws Exception {
        shop.account("小明");
        int watch = shop.watch(0);
        // M03 starts with ten paid days, so the detail opens on 下载.
        shop.backend.store.subscribe(watch, "M03", 10);
        shop.login();
        // Paid when the screen opened, lapsed before the upload: the app says so and keeps nothing.
        MiGuAppDetailActivity detail = shop.game("咪咕故事");
        Button install = (Button) detail.findViewById(R.id.btn_install);
        assertEquals("下载", install.getText().toString());
        // The subscription lapses after the screen has loaded, so only the server's answer at
        // upload time can reveal that the game is unpaid.
        shop.backend.store.subscribe(watch, "M03", -1);
        // This count is taken before the refused attempt, so the check below shows that the
        // refusal sent no upload.
        int uploads = shop.backend.calls("migu_upload");
        install.performClick();
        AppHost.untilToast("该应用未付费，无法使用");
        // After the refusal the button falls back to 下载, and no story file is left in the phone's
        // MiGu folder.
        assertEquals("下载", install.getText().toString());
        assertFalse(new File(shop.miguDir(), "story1.dat").exists());

        // Uploaded once for this watch, the server installs the game again without an upload.
        detail = shop.game("咪咕识字");
        install = (Button) detail.findViewById(R.id.btn_install);
        install.performClick();
        label(install, "等待安装");
        // applyCommands carries out the queued install on the watch, and removeFromWatch then
        // takes the game off again. The watch has therefore had this game uploaded once.
        shop.backend.store.applyCommands(watch);
        shop.backend.store.removeFromWatch(watch, "M01");
        int uploaded = shop.backend.calls("migu_upload");
        assertEquals(uploads + 2, uploaded);
        detail = shop.game("咪咕识字");
        install = (Button) detail.findViewById(R.id.btn_install);
        install.performClick();
        label(install, "等待安装");
        // The second install sends no upload but still queues exactly one install command.
        assertEquals(uploaded, shop.backend.calls("migu_upload"));
        assertEquals(Collections.singletonMap("M01", "install"), shop.backend.store.commands(watch));
    }

    // ---- steps ----

    private static WatchAppDetailActivity buttons(View store, String app, String install, String second) throws Exception {
        WatchAppDetailActivity detail = detail(store, app);
        // The app name serves as the assertion message, so a failure names the app whose buttons
        // were wrong.
        assertEquals(app, install, ((TextView) detail.findViewById(R.id.btn_install)).getText().toString());
        View update = detail.findViewById(R.id.btn_update_watch_app);
        // The second button must be visible exactly when a text is expected for it.
        assertEquals(app, second != null, update.getVisibility() == View.VISIBLE);
        if (second != null) {
            assertEquals(app, second, ((TextView) update).getText().toString());
        }
        return detail;
    }
}
