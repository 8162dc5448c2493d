/*
 * Checks money on the account tab against the Backend: the balance kept in fen and shown in yuan,
 * recharge packages and the orders they make, the payment SDK's listener check, and spending
 * records for a date range. setUp starts the Backend and adds an account with the hashed PASSWORD;
 * each test then logs in, opens the tab or a screen from it, and waits with AppHost.idleUntil, up
 * to 5000 ms, for the app's requests to be answered. backend.calls counts requests of one kind, so
 * a test can show a step sent nothing or sent a set number, and backend.hold/release hold back one
 * kind of answer.
 */
package com.elnolin.forwatch.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.ConsumptionRecordActivity;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.activity.RechargeActivity;
import com.elnolin.forwatch.utils.EvleTixUtil;
import com.evletix.sdk.CallbackListenerNullException;
import com.evletix.sdk.EvletixSDK;
import com.evletix.sdk.PaymentDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.Money;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Money from the account tab: the balance, a recharge through the payment SDK, the spending records. */
@RunWith(AppTestRunner.class)
public class MoneyTest {

    /**
     * Hashed in setUp for the stored account and given plain to login().
     */
    private static final String PASSWORD = "secret123";

    private Backend backend;
    /**
     * Gives the userid for money calls and order lookups and the mobile for logging in.
     */
    private State.Account account;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        account = backend.addAccount(backend.newMobile(), AppHost.md5(PASSWORD), "小明妈妈");
    }

    @Test
    public void accountTabShowsTheBalanceInYuan() throws Exception {
        // The amount is in fen: 1205 fen is 12 yuan 5 fen, shown as "￥12.05".
        backend.money.credit(account.userid, 1205);
        assertEquals("￥12.05", waitForBalance(accountTab(login()), "￥12.05"));
    }

    @Test
    public void rechargeMakesAnUnpaidOrderThatNoChannelPays() throws Exception {
        backend.money.addPackage("0", 50, 50);
        GridView grid = openRecharge();
        // Position 6 is the last cell, tapped below and refused for being under the minimum
        // amount.
        assertEquals(7, grid.getChildCount());
        assertEquals("10\n元\n充越多，送越多\n", AppHost.texts(grid.getChildAt(0)));
        assertEquals("50\n元\n送\n5\n元\n", AppHost.texts(grid.getChildAt(2)));
        assertEquals("500\n元\n送\n150\n元\n", AppHost.texts(grid.getChildAt(5)));

        // Counting OrderReq first lets the refused tap be shown to send no order.
        int orders = backend.calls("OrderReq");
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        assertEquals("充值金额至少1元！", AppHost.toast());
        assertEquals(orders, backend.calls("OrderReq"));

        String[] channels = {"支付宝支付", "微信支付", "京东支付"};
        String[] toasts = {"支付被取消_code=-2", "请安装支持微信支付版本的微信客户端_code=-1000", "支付失败_code=-1"};
        // Each pass orders the package at position 2 again, picks channel i in the dialog, expects
        // that channel's failure toast and a closed dialog, so three orders are made in all.
        for (int channel = 0; channel < 3; channel++) {
            PaymentDialog pay = order(grid, 2);
            String shown = AppHost.texts(pay);
            assertTrue(shown, shown.contains("支付中心\n"));
            assertTrue(shown, shown.contains("商品:Fwatch/充值50送5\n金额:50.0(元)\n支付方式:\n"));
            GridView ways = AppHost.find(pay, GridView.class);
            assertEquals(3, ways.getChildCount());
            for (int i = 0; i < 3; i++) {
                ViewGroup way = (ViewGroup) ways.getChildAt(i);
                assertEquals(channels[i], ((TextView) way.getChildAt(1)).getText().toString());
                assertNotNull(channels[i], ((ImageView) way.getChildAt(0)).getDrawable());
            }
            ways.performItemClick(ways.getChildAt(channel), channel, channel);
            // Waits until the toast with this text appears.
            AppHost.untilToast(toasts[channel]);
            assertFalse(pay.isShown());
        }

        List<Money.Order> made = backend.money.orders(account.userid);
        // Three orders, one per pass; the refused tap added none.
        assertEquals(3, made.size());
        for (Money.Order order : made) {
            // 5000 fen is the 50.0 yuan shown in the dialog.
            assertEquals(5000, order.fee);
            assertEquals("6001", order.param("appid"));
            assertEquals("fwatch", order.param("partner"));
            assertEquals("充值", order.param("feename"));
            // Each order id is expected in the log under RechargeActivity's class name as its tag.
            assertTrue(logged("orderid=" + order.orderid));
        }
        // No channel paid, so nothing reached the balance.
        assertEquals(0, backend.money.balance(account.userid));
    }

    @Test
    public void initSdkWithoutListenerThrows() {
        try {
            // A null listener must throw before anything else; fail() catches a call that returns.
            EvletixSDK.defaultSDK().initSDK(RuntimeEnvironment.getApplication(), false, null, null);
            fail();
        } catch (CallbackListenerNullException e) {
            assertEquals("回调函数为空", e.getMessage());
        }
    }

    @Test
    public void spendingRecordsOfADateRange() throws Exception {
        // 1000 fen covers both spends: 300 fen shows as 3.0元 and 150 fen as 1.5元, and each must
        // report success to make a record.
        backend.money.credit(account.userid, 1000);
        assertTrue(backend.money.charge(account.userid, "儿童故事", "包月", 300));
        assertTrue(backend.money.watchPay(account.userid, "口算练习", "", 150));
        Activity records = open(accountTab(login()), "消费记录");
        assertTrue(records instanceof ConsumptionRecordActivity);
        ListView list = (ListView) records.findViewById(R.id.lv_consumption_record);
        // The empty-date query below must not reach the Backend; the count taken here makes the
        // final check exactly two queries.
        int queries = backend.calls("get_consume");
        AppHost.click(records, R.id.btn_query);
        assertEquals("起始时间不能为空！", AppHost.toast());

        // Calendar.MONTH is zero-based, and DatePickerDialog.updateDate takes the same zero-based
        // month, so it is passed unchanged.
        Calendar today = Calendar.getInstance();
        int y = today.get(Calendar.YEAR);
        int m = today.get(Calendar.MONTH);
        int d = today.get(Calendar.DAY_OF_MONTH);
        query(records, y, m, d, y, m, d);
        // Both records are dated today: the charge first with the phone icon, then the watch
        // payment with the watch icon.
        waitForRows(list, 2);
        String buy = AppHost.texts(list.getChildAt(0));
        assertTrue(buy, buy.startsWith("包月:儿童故事\n") && buy.endsWith("3.0元\n"));
        assertEquals(R.drawable.ic_consume_for_phone, icon(list.getChildAt(0)));
        String pay = AppHost.texts(list.getChildAt(1));
        assertTrue(pay, pay.startsWith("口算练习\n") && pay.endsWith("1.5元\n"));
        assertEquals(R.drawable.ic_consume_for_watch, icon(list.getChildAt(1)));

        // Month 0 is January, so this asks for January 1 to 31 of 2015, which holds none of
        // today's records.
        query(records, 2015, 0, 1, 2015, 0, 31);
        waitForRows(list, 0);
        assertEquals(queries + 2, backend.calls("get_consume"));
    }

    // ---- rules

    /** The balance is re-read each time the tab shows; a new main screen shows the kept one (in fen) as yuan until it answers. */
    @Test
    public void balanceIsRereadAndAlwaysShownInYuan() throws Exception {
        backend.money.credit(account.userid, 1205);
        Activity main = login();
        ListView list = accountTab(main);
        waitForBalance(list, "￥12.05");
        // 1205 - 5 leaves 1200 fen, which the tab shows as "￥12.0", not "￥12.00".
        assertTrue(backend.money.watchPay(account.userid, "口算练习", "解锁关卡", 5));
        // Leaving and reopening the tab makes it show again, which is what re-reads the balance.
        AppHost.click(main, R.id.main_tab_watch);
        AppHost.click(main, R.id.main_tab_account);
        assertEquals("￥12.0", waitForBalance(list, "￥12.0"));

        // With get_balance held, the new main screen gets no answer, so the "￥12.0" it shows can
        // only be the kept value; release sits in finally so a failed check still lets later
        // requests through.
        backend.hold("get_balance");
        try {
            // Launches a second main screen directly, without logging in again.
            list = accountTab(AppHost.launch(MainActivity.class));
            assertEquals("￥12.0", balanceText(list));
        } finally {
            backend.release("get_balance");
        }
    }

    /** A plain package: the order's fee and its Base64 ext "userid|fee|time|0|versionCode|mobile|"; closing the dialog pays nothing. */
    @Test
    public void orderExtCarriesUserFeeTimeVersionAndMobile() throws Exception {
        GridView grid = openRecharge();
        // Cut to whole seconds because ext's time has no milliseconds; 12345 ms becomes 12000, so
        // a time in the same second still passes the lower bound.
        long before = System.currentTimeMillis() / 1000 * 1000;
        PaymentDialog pay = order(grid, 0);
        assertTrue(AppHost.texts(pay).contains("商品:Fwatch/充值\n金额:10.0(元)\n"));
        // The only order of this account, made by the tap on position 0.
        Money.Order order = backend.money.orders(account.userid).get(0);
        assertEquals(1000, order.fee);
        assertEquals(String.valueOf(account.userid), order.param("uid"));
        // A limit of -1 keeps trailing empty strings, so the closing "|" gives a seventh, empty
        // field; without it the length would be 6.
        String[] ext = new String(Base64.decode(order.param("ext"), Base64.DEFAULT), "UTF-8").split("\\|", -1);
        assertEquals(7, ext.length);
        assertEquals(String.valueOf(account.userid), ext[0]);
        assertEquals("1000", ext[1]);
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(ext[2]).getTime();
        assertTrue(ext[2], time >= before && time <= System.currentTimeMillis());
        assertEquals("0", ext[3]);
        assertEquals(String.valueOf(EvleTixUtil.getVersionCode(RuntimeEnvironment.getApplication())), ext[4]);
        assertEquals(account.mobile, ext[5]);
        assertEquals("", ext[6]);

        clickText(pay, "关闭");
        assertFalse(pay.isShown());
        // Closing the dialog raises no toast, unlike the failed channels above.
        assertNull(AppHost.toast());
        assertEquals(0, backend.money.balance(account.userid));
    }

    // ---- helpers

    private Activity login() throws Exception {
        return AppHost.login(account.mobile, PASSWORD);
    }

    private ListView accountTab(Activity main) {
        // No wait or layout here; callers wait through waitForBalance or do their own lookup.
        AppHost.click(main, R.id.main_tab_account);
        return (ListView) main.findViewById(R.id.account_list);
    }

    private static String balanceText(ListView list) {
        // The row is found by its label, and its value sits in the itemtext view.
        return ((TextView) AccountTab.row(list, "余额").findViewById(R.id.itemtext)).getText().toString();
    }

    /** The balance row's text once it reads {@code expected} (or what it shows after 5 s). */
    private static String waitForBalance(final ListView list, final String expected) throws Exception {
        // The wait's result is ignored, so after a timeout this returns whatever is shown and the
        // caller's assertion reports it.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(balanceText(list));
            }
        }, 5000);
        return balanceText(list);
    }

    /**
     * Unlike AccountTab.tap, this neither clicks the tab nor lays the list out; it returns the
     * activity the tap starts.
     */
    private static Activity open(ListView list, String name) throws Exception {
        View row = AccountTab.row(list, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return AppHost.next();
    }

    /** From the start to the recharge screen, once its grid shows the packages of get_recharge. */
    private GridView openRecharge() throws Exception {
        Activity recharge = open(accountTab(login()), "充值");
        assertTrue(recharge instanceof RechargeActivity);
        ViewGroup box = (ViewGroup) recharge.findViewById(R.id.ll_recharge);
        // The package grid is the last child of the recharge box.
        final GridView grid = (GridView) box.getChildAt(box.getChildCount() - 1);
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done when every adapter item has a view; the > 0 check keeps an empty adapter
                // with no children from counting as loaded.
                return grid.getChildCount() > 0 && grid.getChildCount() == grid.getAdapter().getCount();
            }
        }, 5000));
        return grid;
    }

    /** Taps a package; returns the payment dialog that the order's answer opens. */
    private static PaymentDialog order(GridView grid, int position) throws Exception {
        grid.performItemClick(grid.getChildAt(position), position, position);
        // A one-element array lets the anonymous Callable hand the dialog it found back out.
        final PaymentDialog[] found = new PaymentDialog[1];
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a showing latest dialog is searched, so a dialog already closed is not
                // returned.
                Dialog dialog = ShadowDialog.getLatestDialog();
                found[0] = dialog != null && dialog.isShowing() ? AppHost.find(dialog.getWindow().getDecorView(), PaymentDialog.class) : null;
                return found[0] != null;
            }
        }, 5000));
        return found[0];
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RechargeActivity.class.getName())) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches depth first and clicks every matching TextView, not just the first; AppHost.idle
     * runs at each level of the recursion.
     */
    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
        AppHost.idle();
    }

    /** Picks both days in the app's date pickers and queries. */
    private static void query(Activity records, int y1, int m1, int d1, int y2, int m2, int d2) {
        pick(records, R.id.et_begin_time, y1, m1, d1);
        pick(records, R.id.et_end_time, y2, m2, d2);
        AppHost.click(records, R.id.btn_query);
    }

    private static void pick(Activity records, int field, int year, int month, int day) {
        AppHost.click(records, field);
        // Clicking a date field is expected to open a DatePickerDialog as the latest dialog, hence
        // the cast.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static void waitForRows(final ListView list, final int rows) throws Exception {
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requires both the adapter count and the laid-out children, so rows can be read
                // once this holds.
                return list.getAdapter().getCount() == rows && list.getChildCount() == rows;
            }
        }, 5000));
    }

    private static int icon(View row) {
        // The drawable's source resource id, compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId();
    }
}
