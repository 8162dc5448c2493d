/*
 * Runs the watch store's jobs end to end for a new account. These cover the home's columns and
 * free space, column and search paging, and the watch's own app list. They also cover the detail
 * screen, the install, uninstall and update commands, one-off and monthly purchases, deadline
 * badges, and the first-start install report. Each test arranges backend state through
 * shop.backend, drives the app's views and waits on what they show. It then checks the backend's
 * request counts, queued commands, installed versions and balances. day formats a date a given
 * number of months after another, matching the deadline text the monthly tests expect.
 */
package com.elnolin.forwatch.store;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.SearchAppActivity;
import com.elnolin.forwatch.activity.SplashActivity;
import com.elnolin.forwatch.activity.SoftListActivity;
import com.elnolin.forwatch.activity.SoftListWatchLocalActivity;
import com.elnolin.forwatch.activity.WatchAppDetailActivity;
import com.elnolin.forwatch.watch.WatchManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import static com.elnolin.forwatch.store.Shop.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app store for the watch, each job from the start as a new user does it. */
@RunWith(AppTestRunner.class)
public class StoreTest {

    private Shop shop;

    @Before
    public void setUp() throws Exception {
        shop = new Shop();
    }

    @Test
    public void storeHomeShowsTheWatchAndPhoneColumnsAndTheCachedFreeSpaceOfThePickedWatch() throws Exception {
        // Two watches give the store another watch to switch to. Only the second gets a free space
        // set: 3L × 1024 × 1024 = 3145728 bytes, shown as 3MB.
        shop.account("小明", "小红").login();
        shop.backend.store.setFreeSpace(shop.watch(1), 3L * 1024 * 1024);
        // Read before the store opens, so the two queries of its first show can be counted from
        // here.
        final int before = shop.backend.calls("get_fspace");
        View store = shop.store();
        // The store starts on the watch the watch tab shows.
        String shown = AppHost.text(store, R.id.markName);
        String texts = AppHost.texts(store);
        // The store's texts are matched as newline-separated runs, which checks each column's
        // heading, its 更多 > link and its apps in order.
        assertTrue(texts, texts.contains("热门推荐\n更多 >\n口算练习\n英语单词\n故事大王\n计步器\n学习天地"));
        assertTrue(texts, texts.contains("实用工具\n更多 >\n家庭相册\n学习计划\n护眼提醒\n亲子教育\n更多 >\n亲子阅读\n口算出题"));
        assertEquals(shown.equals("小明") ? "128MB" : "3MB", AppHost.text(store, R.id.t_space_text));

        // Within two minutes the store shows the space it has, without asking again. (As it first
        // shows, it asks twice: from the tab's click and from its first show.)
        AppHost.until("the first queries", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shop.backend.calls("get_fspace") == before + 2;
            }
        });
        int queries = before + 2;
        // Leaving for the account tab and coming back must reuse the cached space, so the count
        // stays at before + 2.
        AppHost.click(shop.main, R.id.main_tab_account);
        AppHost.click(shop.main, R.id.main_tab_soft);
        assertEquals(queries, shop.backend.calls("get_fspace"));

        // Picking the other watch shows its name and its own free space, asked for it.
        int lists = shop.backend.calls("get_watch_app_list");
        // other is the index of the watch not shown: 1 when 小明 shows, otherwise 0.
        int other = shown.equals("小明") ? 1 : 0;
        store.findViewById(R.id.tv_changeWatch).performClick();
        GridView grid = (GridView) Shop.popup().getContentView().findViewById(R.id.gridView1);
        // The position comes from WatchManager's own list of watches, the order the picker's grid
        // is checked against, not from the test's order of watches.
        int position = WatchManager.instance().getAllWatch().indexOf(WatchManager.instance().getWatch(String.valueOf(shop.watch(other))));
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        shows(store, (other == 0 ? "小明" : "小红") + "\n剩余空间：\n" + (other == 0 ? "128MB" : "3MB"));
        // Switching watches fetches the app list exactly once more and asks again for free space.
        assertEquals(lists + 1, shop.backend.calls("get_watch_app_list"));
        assertTrue(shop.backend.calls("get_fspace") > queries);
    }

    @Test
    public void aColumnListsTwentyAppsAtATimeAndPagesOnAtItsEnd() throws Exception {
        shop.account("小明").login();
        Shop.more(shop.store(), "学习天地");
        SoftListActivity list = (SoftListActivity) AppHost.next();
        final ListView apps = (ListView) list.findViewById(R.id.soft_list);
        // The first page holds 20 of the column's 23 apps.
        count(apps, 20);
        assertEquals("唐诗三百首", AppHost.text(row(apps, "唐诗三百首"), R.id.tv_app_name));
        assertEquals("安装", AppHost.text(row(apps, "唐诗三百首"), R.id.install));

        int pages = shop.backend.calls("get_more_app");
        // Scrolling to the end asks for the next page once, and that page brings the last three
        // apps.
        Shop.scrollToEnd(apps, list);
        count(apps, 23);
        assertEquals(pages + 1, shop.backend.calls("get_more_app"));

        // All 23 are there: the end of the list asks for nothing more.
        Shop.scrollToEnd(apps, list);
        assertEquals("安装", AppHost.text(row(apps, "脑筋急转弯"), R.id.install));
        assertEquals(pages + 1, shop.backend.calls("get_more_app"));
    }

    @Test
    public void theWatchsOwnAppsListWhatIsInstalledWithTheirButtons() throws Exception {
        shop.account("小明");
        // Two apps are installed before login: W01 at 1.2 shows 卸载, and W04 at 0.9, older than the
        // store's version, shows 更新.
        shop.backend.store.installOnWatch(shop.watch(0), "W01", "1.2");
        shop.backend.store.installOnWatch(shop.watch(0), "W04", "0.9");
        shop.login();
        // Tile 7 of the watch tab opens the watch's own app list.
        SoftListWatchLocalActivity local = (SoftListWatchLocalActivity) shop.tile(7);
        ListView apps = (ListView) local.findViewById(R.id.soft_list);
        count(apps, 2);
        assertEquals("卸载", AppHost.text(row(apps, "口算练习"), R.id.install));
        assertEquals("更新", AppHost.text(row(apps, "计步器"), R.id.install));
        // The local list also shows the watch's free space: 128MB, as on the store home.
        shows(local, "128MB");
    }

    @Test
    public void searchFindsAppsByFieldAndKeywordPagesOnAndSaysWhenNothingMatches() throws Exception {
        shop.account("小明").login();
        SearchAppActivity search = search(shop.store());
        ListView apps = (ListView) search.findViewById(R.id.soft_list);

        // Field 0 searches watch apps. 启明 matches 25, so the first page shows 20 and one scroll to
        // the end brings the other five.
        search(search, 0, "启明");
        count(apps, 20);
        int pages = shop.backend.calls("search_app");
        Shop.scrollToEnd(apps, search);
        count(apps, 25);
        assertEquals(pages + 1, shop.backend.calls("search_app"));

        // Field 1 searches phone apps, whose rows offer 下载 where watch apps offer 安装.
        search(search, 1, "口算");
        count(apps, 1);
        assertEquals("下载", AppHost.text(row(apps, "口算出题"), R.id.install));

        // With no match, the server's message appears in a toast and the list must empty rather
        // than keep the 口算 result.
        search(search, 0, "飞船");
        AppHost.untilToast("获取数据失败！[没有找到相关应用]");
        assertEquals("a failed search shows none of the last one's apps", 0, apps.getAdapter().getCount() - apps.getFooterViewsCount());
    }

    @Test
    public void watchAppDetailShowsScreenshotsDescriptionVersionAndTheButtonOfItsCharge() throws Exception {
        shop.account("小明").login();
        WatchAppDetailActivity detail = detail(shop.store(), "故事大王");
        View screen = detail.getWindow().getDecorView();
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.ll_screenshot)).getChildCount());
        assertEquals("睡前故事、童话和寓言，每周更新。", AppHost.text(screen, R.id.tv_description));
        assertEquals("1.5", AppHost.text(screen, R.id.tv_version));
        assertEquals("每周更新十个新故事", AppHost.text(screen, R.id.tv_update_tips));
        assertEquals("童声工作室", AppHost.text(screen, R.id.tv_developer));
        // The charge line, the price and the button show the same monthly fee, each in its own
        // form.
        assertEquals("费用：3.0元/月", AppHost.text(screen, R.id.tv_charge));
        assertEquals("￥3.0/月", AppHost.text(screen, R.id.tv_price));
        assertEquals("付费 ￥3.0/月", AppHost.text(screen, R.id.btn_install));
        // A monthly app that is not on the watch has no second button.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_update_watch_app).getVisibility());
    }

    @Test
    public void installUninstallAndUpdateAreCommandsTheWatchWaitsForAndTheListsFollow() throws Exception {
        shop.account("小明");
        int watch = shop.watch(0);
        // W04 at 0.9 gives the watch's list a second app, one that can be updated.
        shop.backend.store.installOnWatch(watch, "W04", "0.9");
        shop.login();
        WatchAppDetailActivity detail = detail(shop.store(), "口算练习");
        Button install = (Button) detail.findViewById(R.id.btn_install);
        assertEquals("安装", install.getText().toString());
        // The install does not happen at once: it queues an install command, and the button stays
        // disabled while the command waits.
        install.performClick();
        shows(detail, "等待安装");
        assertFalse(install.isEnabled());
        assertEquals(Collections.singletonMap("W01", "install"), shop.backend.store.commands(watch));

        // The watch carries it out; its own list then has it, and uninstall and update go to it.
        shop.backend.store.applyCommands(watch);
        SoftListWatchLocalActivity local = (SoftListWatchLocalActivity) shop.tile(7);
        ListView apps = (ListView) local.findViewById(R.id.soft_list);
        count(apps, 2);
        row(apps, "口算练习").findViewById(R.id.install).performClick();
        // Uninstall asks first in a popup dialog; confirm taps its 确定 button.
        assertEquals("要卸载口算练习吗？", AppHost.text(Shop.popup().getContentView(), R.id.tv_dialog));
        Shop.confirm();
        shows(row(apps, "口算练习"), "等待卸载");
        row(apps, "计步器").findViewById(R.id.install).performClick();
        shows(row(apps, "计步器"), "等待更新");
        // The two commands wait side by side, one per app.
        assertEquals("{W01=uninstall, W04=update}", shop.backend.store.commands(watch).toString());
        shop.backend.store.applyCommands(watch);
        // After they are applied, W01 is gone and W04 is at 1.0.
        assertEquals(Collections.singletonMap("W04", "1.0"), shop.backend.store.installed(watch));
    }

    @Test
    public void aOneOffAppIsUnpaidWithoutBalanceAndBoughtOnceATestCreditedIt() throws Exception {
        shop.account("小明").login();
        WatchAppDetailActivity detail = detail(shop.store(), "英语单词");
        Button install = (Button) detail.findViewById(R.id.btn_install);
        assertEquals("付费 ￥6.0", install.getText().toString());
        // With no balance the purchase fails with the server's message, and the button keeps its
        // price.
        install.performClick();
        AppHost.untilToast("购买/续费失败！[余额不足，请先充值]");
        assertEquals("付费 ￥6.0", install.getText().toString());

        // Balances count hundredths of a yuan: 1000 credited minus 600 for the ￥6.0 app leaves
        // 400.
        shop.backend.money.credit(shop.account.userid, 1000);
        install.performClick();
        AppHost.untilToast("购买成功，请等待手表上完成操作");
        assertEquals("等待安装", install.getText().toString());
        assertEquals(400, shop.backend.money.balance(shop.account.userid));
        assertEquals(Collections.singletonMap("W02", "install"), shop.backend.store.commands(shop.watch(0)));
    }

    @Test
    public void aMonthlyAppIsBoughtAndRenewedByItsFeePoints() throws Exception {
        shop.account("小明");
        int watch = shop.watch(0);
        // W03 is installed with three days left on its subscription, which sets up the renewal
        // case further down.
        shop.backend.store.installOnWatch(watch, "W03", "1.5");
        shop.backend.store.subscribe(watch, "W03", 3);
        shop.login();
        View store = shop.store();
        WatchAppDetailActivity detail = detail(store, "记忆翻牌");
        Button install = (Button) detail.findViewById(R.id.btn_install);
        assertEquals("付费 ￥2.0/月", install.getText().toString());
        install.performClick();
        pick(0, "包月");
        AppHost.untilToast("购买/续费失败！[余额不足，请先充值]");

        // 1000 covers both purchases below: 200 for a month of 记忆翻牌 at 2.0, and 800 for 包季 of
        // 故事大王.
        shop.backend.money.credit(shop.account.userid, 1000);
        install.performClick();
        pick(0, "包月");
        AppHost.untilToast("购买成功，请等待手表上完成操作");
        assertEquals("等待安装", install.getText().toString());
        // A newly bought month runs one month from today.
        assertEquals("有效期：" + day(Calendar.getInstance(), 1), AppHost.text(detail, R.id.tv_month_deadline));

        // The installed one near its end: renewing adds the months to its deadline.
        detail = detail(store, "故事大王");
        View screen = detail.getWindow().getDecorView();
        // end repeats the deadline subscribe set: three days from today, which the screen flags as
        // 即将到期.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 3);
        assertEquals("有效期：" + day(end, 0) + "(即将到期)", AppHost.text(screen, R.id.tv_month_deadline));
        assertEquals("卸载", AppHost.text(screen, R.id.btn_install));
        detail.findViewById(R.id.btn_update_watch_app).performClick();
        pick(1, "包季");
        AppHost.untilToast("续费成功");
        // Renewing with 包季 adds three months to the old deadline, not to today, giving end plus
        // three months.
        assertEquals("有效期：" + day(end, 3), AppHost.text(screen, R.id.tv_month_deadline));
        // 1000 − 200 − 800 = 0: the month of 记忆翻牌 and the season of 故事大王 together use up the whole
        // credit.
        assertEquals(1000 - 200 - 800, shop.backend.money.balance(shop.account.userid));
    }

    @Test
    public void appsNearTheirDeadlineGetRedBadgesInTheWatchTabAndItsAppList() throws Exception {
        shop.account("小明");
        int watch = shop.watch(0);
        shop.backend.store.installOnWatch(watch, "W03", "1.5");
        shop.backend.store.installOnWatch(watch, "W01", "1.2");
        shop.backend.store.subscribe(watch, "W03", 3);
        shop.login();
        // The next start of the app asks about the watches it knows.
        int queries = shop.backend.calls("query_neardl");
        // A fresh launch from the splash screen; the new main activity replaces shop.main for the
        // views checked below.
        AppHost.launch(SplashActivity.class);
        shop.main = AppHost.next();
        AppHost.until("query_neardl", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The badge over the watch tab is the visible sign that the near-deadline answer
                // has arrived.
                return Shop.badged(shop.main.findViewById(R.id.main_tab_watch));
            }
        });
        assertTrue(shop.backend.calls("query_neardl") > queries);
        AdapterView<?> grid = (AdapterView<?>) ((android.view.ViewGroup) shop.main.findViewById(R.id.sv_app_list)).getChildAt(0);
        // Child 7 of the grid, the app list tile, carries the badge as well.
        assertTrue(Shop.badged(grid.getChildAt(7).findViewById(R.id.ic_icon)));

        SoftListWatchLocalActivity local = (SoftListWatchLocalActivity) shop.tile(7);
        ListView apps = (ListView) local.findViewById(R.id.soft_list);
        count(apps, 2);
        // Only the app near its deadline is badged; 口算练习 has no subscription.
        assertTrue(Shop.badged(row(apps, "故事大王").findViewById(R.id.layout_badge)));
        assertFalse(Shop.badged(row(apps, "口算练习").findViewById(R.id.layout_badge)));
    }

    @Test
    public void theFirstStartReportsTheAppsInstallOnce() throws Exception {
        shop.account("小明").login();
        AppHost.until("the install report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shop.backend.store.reports(shop.account.userid).contains("install A1000");
            }
        });
        // A second start is detected by a new check_version call; after it, the reports must still
        // hold only the single install entry.
        final int checks = shop.backend.calls("check_version");
        AppHost.launch(SplashActivity.class);
        AppHost.next();
        AppHost.until("the second start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shop.backend.calls("check_version") > checks;
            }
        });
        assertEquals(Collections.singletonList("install A1000"), shop.backend.store.reports(shop.account.userid));
    }

    // ---- steps ----

    private static String day(Calendar from, int months) {
        // The calendar is cloned so the caller's value does not move; adding months clamps a day
        // past the new month's end to that month's last day.
        Calendar c = (Calendar) from.clone();
        c.add(Calendar.MONTH, months);
        // Locale.US keeps the yyyy-MM-dd digits in ASCII whatever the default locale is, so the
        // text matches what the screen shows.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }
}
