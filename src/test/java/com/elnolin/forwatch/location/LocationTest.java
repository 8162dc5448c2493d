/*
 * Drives the watch-location features through the running app. It builds a backend account with
 * bound watches whose positions are set at chosen times, logs in from the launcher, and works the
 * location screen's position, trail, fence and history pages. Each test places the watch first,
 * acts on the screens, then runs the app until the expected text, alarm, notification, broadcast
 * or fence-database row appears. Place lookups answer from the fixed list registered in setUp.
 * Every helper relies on account or loginWithWatch having set account, watch and main first.
 */
package com.elnolin.forwatch.location;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.search.core.RunPlaces;
import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.LbsActivity;
import com.elnolin.forwatch.activity.SetRailActivity;
import com.elnolin.forwatch.activity.WatchListenActivity;
import com.elnolin.forwatch.data.Rail;
import com.elnolin.forwatch.fragment.AttentionFragment;
import com.elnolin.forwatch.fragment.LocationFragment;
import com.elnolin.forwatch.fragment.RailFragment;
import com.elnolin.forwatch.fragment.TrailFragment;
import com.elnolin.forwatch.history.NewRail;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.leaking.slideswitch.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch's position, its trail, fences with their alerts and the arrival history. */
@RunWith(AppTestRunner.class)
public class LocationTest {

    /**
     * The watch's default position; the first test expects the position line to name the place
     * registered at 30.2760, 120.1560 for it.
     */
    private static final double HOME_LAT = 30.2741, HOME_LNG = 120.1551;
    /** Degrees of latitude for a metre on the app's sphere (radius 6378137 m). */
    private static final double DEG_PER_M = Math.toDegrees(1 / 6378137.0);

    private Backend backend;
    private State.Account account;
    /**
     * Kept in binding order; watch is always the first of them.
     */
    private final List<State.Watch> watches = new ArrayList<State.Watch>();
    private State.Watch watch;
    private Activity main;
    /**
     * Time of the latest position set, used to build the expected "yyyy-MM-dd HH:mm:ss -- " time
     * strings.
     */
    private long fixTime;

    @Before
    public void setUp() {
        backend = AppHost.start();
        RunPlaces.clear();
        // Place list and phone location are static, so both are cleared before each test to keep
        // results from carrying over.
        LocationClient.clearRunLocation();
        RunPlaces.add("西湖文化广场", "杭州市", "下城区", "中山北路", "500号", 30.2760, 120.1560);
        RunPlaces.add("浙江大学", "杭州市", "西湖区", "余杭塘路", "866号", 30.3080, 120.0860);
        RunPlaces.add("浙江图书馆", "杭州市", "西湖区", "曙光路", "73号", 30.2720, 120.1370);
        // Five parks at one longitude, 0.03° of latitude apart: 0.03 / DEG_PER_M ≈ 0.03 /
        // 0.0000089832 ≈ 3340 m. 1000 m fences on neighbouring parks therefore never overlap.
        for (int i = 1; i <= 5; i++) {
            RunPlaces.add("公园" + i, "杭州市", "余杭区", "文一西路", i + "号", 30.40 + 0.03 * i, 120.00);
        }
    }

    @Test
    public void watchTabAndMapShowTheWatchPositionAndFollowThePolls() throws Exception {
        loginWithWatch(HOME_LAT, HOME_LNG);
        TextView line = (TextView) main.findViewById(R.id.tv_lbs_info);
        until(line, "杭州市·西湖文化广场");
        // With no interval set on the server, the watch tab schedules one repeating RTC_WAKEUP
        // alarm at 5 minutes.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(5 * 60000, alarm.getIntervalMs());

        LbsActivity lbs = openLbs();
        View page = page(lbs, LocationFragment.class);
        assertEquals("杭州市·下城区", AppHost.text(page, R.id.txt_location));
        assertEquals("中山北路500号  西湖文化广场附近", AppHost.text(page, R.id.txt_location2));
        assertEquals("GPS定位模式", AppHost.text(page, R.id.txt_precision));
        // Only the start of the time line is fixed; what follows " -- " is not checked.
        assertTrue(AppHost.text(page, R.id.txt_location_time).startsWith(time(fixTime) + " -- "));
        // The fix's accuracy of 35 set in loginWithWatch becomes the circle's radius.
        assertMapShows(page, HOME_LAT, HOME_LNG, 35);

        // The watch moves; at the next alarm the service polls and both screens follow.
        fixTime = System.currentTimeMillis() - 1000;
        watch.at(fixTime, 30.3081, 120.0862, 20, "wifi");
        // Fires the alarm's PendingIntent directly instead of waiting five minutes.
        alarm.operation.send();
        until(line, "杭州市·浙江大学");
        until((TextView) page.findViewById(R.id.txt_location), "杭州市·西湖区");
        assertEquals("WIFI定位模式", AppHost.text(page, R.id.txt_precision));
        assertMapShows(page, 30.3081, 120.0862, 20);

        // Then where no place is near: both say so rather than keep the last place.
        watch.at(System.currentTimeMillis() - 500, 31.5, 121.5, 20, "gps");
        alarm.operation.send();
        until(line, "查询不到该地地址信息");
        until((TextView) page.findViewById(R.id.txt_location2), "查询不到该地地址信息");

        // Leaving the app cancels the poll that the watch tab set.
        AppHost.close(lbs);
        AppHost.close(main);
        // No scheduled alarms are left once both screens are closed.
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void trailOfAChosenDayAndTimeIsDrawnAndSteppedThrough() throws Exception {
        loginWithWatch(HOME_LAT, HOME_LNG);
        Calendar day = yesterdayAt(8, 0);
        long eight = day.getTimeInMillis();
        watch.at(eight - 3600000, 30.20, 120.20, 30, "gps");           // 07:00, before the range
        watch.at(eight, 30.2741, 120.1551, 30, "gps");                // 08:00
        watch.at(eight + 2 * 60000, 30.2745, 120.1553, 40, "gps");    // 08:02, within 5 minutes of 08:00
        watch.at(eight + 10 * 60000, 30.2760, 120.1560, 50, "wifi");  // 08:10
        watch.at(eight + 20 * 60000, 30.3080, 120.0860, 500, "lbs");  // 08:20
        LbsActivity lbs = openLbs();
        AppHost.click(lbs, R.id.lbs_tab_trail);
        View page = page(lbs, TrailFragment.class);

        // The query covers 07:30–09:00 at one point per 5 minutes. The 07:00 point is out of range
        // and 08:02 is within 5 minutes of 08:00, leaving 08:00, 08:10 and 08:20: three.
        pickDate(page, day);
        pickTime(page, R.id.et_starttime, 7, 30);
        pickTime(page, R.id.et_endtime, 9, 0);
        page.findViewById(R.id.radioButton2).performClick(); // a point every 5 minutes
        page.findViewById(R.id.btn_showtrail).performClick();
        until((TextView) page.findViewById(R.id.tv_trail_size), "3");

        String d = new SimpleDateFormat("yyyy-MM-dd").format(eight);
        assertEquals(3, trailMarkers(page));
        assertEquals("1", AppHost.text(page, R.id.tv_trail_choose));
        // Each point's time reads as its own time to the next point's time.
        assertEquals("(01)" + d + " 08:00:00 -- " + d + " 08:10:00", AppHost.text(page, R.id.txt_location_time));
        page.findViewById(R.id.btn_end_trail).performClick();
        // Jumping to the end and back to the start lands on point 1 again.
        page.findViewById(R.id.btn_start_trail).performClick();
        assertEquals("1", AppHost.text(page, R.id.tv_trail_choose));
        assertEquals("(01)" + d + " 08:00:00 -- " + d + " 08:10:00", AppHost.text(page, R.id.txt_location_time));
        assertEquals("GPS定位模式", AppHost.text(page, R.id.txt_precision));
        until((TextView) page.findViewById(R.id.txt_location_city), "杭州市·下城区");
        page.findViewById(R.id.btn_next_trail).performClick();
        assertEquals("(02)" + d + " 08:10:00 -- " + d + " 08:20:00", AppHost.text(page, R.id.txt_location_time));
        assertEquals("WIFI定位模式", AppHost.text(page, R.id.txt_precision));
        page.findViewById(R.id.btn_end_trail).performClick();
        assertEquals("3", AppHost.text(page, R.id.tv_trail_choose));
        assertEquals("LBS定位模式", AppHost.text(page, R.id.txt_precision));
        until((TextView) page.findViewById(R.id.txt_location_city), "杭州市·西湖区");
        // Selecting a point centres the map on it.
        assertEquals(30.3080, map(page).getMapStatus().target.latitude, 1e-9);
        page.findViewById(R.id.btn_last_trail).performClick();
        assertEquals("2", AppHost.text(page, R.id.tv_trail_choose));

        // A day without points.
        page.findViewById(R.id.trail_toshow).performClick();
        // Two days back has no positions at all.
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(page, day);
        page.findViewById(R.id.btn_showtrail).performClick();
        untilToast("查询不到轨迹数据。");
        assertEquals(0, trailMarkers(page));
    }

    @Test
    public void fencesAreAddedBySearchOrMapEditedDeletedSwitchedAndKept() throws Exception {
        LocationClient.setRunLocation(30.2745, 120.1553, 40); // the phone, in 杭州市
        loginWithWatch(HOME_LAT, HOME_LNG);
        LbsActivity lbs = openLbs();
        AppHost.click(lbs, R.id.lbs_tab_rail);

        SetRailActivity set = openFenceEditor(lbs, R.id.add_rail);
        AppHost.type(set, R.id.et_address, "浙江");
        AppHost.idle();
        ListView suggestions = (ListView) set.findViewById(R.id.listview_suggestions);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        // Both registered names containing the typed text are listed in registration order,
        // formatted as city, district and name joined by two spaces.
        assertEquals("杭州市  西湖区  浙江大学", suggestions.getAdapter().getItem(0));
        assertEquals("杭州市  西湖区  浙江图书馆", suggestions.getAdapter().getItem(1));
        AppHost.type(set, R.id.et_address, "浙江大学"); // one match: listed alone
        AppHost.idle();
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("杭州市  西湖区  浙江大学", suggestions.getAdapter().getItem(0));
        // Picking the suggestion sets the fence centre to that place.
        suggestions.performItemClick(null, 0, 0);
        // radioButton2 is the 1500 m radius, as the row text below shows.
        saveFence(lbs, set, "学校", R.id.radioButton2);

        set = openFenceEditor(lbs, R.id.add_rail);
        tapMapCentre(set); // the map opens on the watch
        saveFence(lbs, set, "家", R.id.radioButton1);

        // Rows follow the order the fences were added; radioButton1 gives 1000 m and radioButton3
        // gives 2000 m.
        assertEquals("学校 半径  1500米\n家 半径  1000米\n", fenceRows(lbs));
        Rail school = NewRail.getRail(id(), "学校");
        assertEquals("杭州市  西湖区  浙江大学", school.getRailAddress());
        assertEquals(30.3080, Double.parseDouble(school.getLat()), 1e-9);
        assertEquals(120.0860, Double.parseDouble(school.getLgp()), 1e-9);
        Rail home = NewRail.getRail(id(), "家");
        // Looser tolerance than for the school, since the centre comes from a tap on the map
        // rather than a place's exact coordinates.
        assertEquals(HOME_LAT, Double.parseDouble(home.getLat()), 1e-4);
        assertEquals(HOME_LNG, Double.parseDouble(home.getLgp()), 1e-4);

        // Edit: the row opens the editor on that fence.
        set = openFenceEditor(lbs, 0);
        assertEquals("学校", ((TextView) set.findViewById(R.id.et_rail_name)).getText().toString());
        saveFence(lbs, set, "学校", R.id.radioButton3);
        // Delete.
        fenceRow(lbs, 1).findViewById(R.id.ib_delete_rail).performClick();
        assertEquals("学校 半径  2000米\n", fenceRows(lbs));

        // The fence check: on sends the service after the watch's recent positions; off stops it.
        final int backTrails = backend.calls("get_back_trail");
        View slide = page(lbs, RailFragment.class).findViewById(R.id.btn_slide);
        slide.performClick();
        // The switch only asks for the service; startServices runs it.
        AppHost.startServices();
        assertTrue(fenceCheckOn());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.calls("get_back_trail") > backTrails;
            }
        });
        assertEquals(backTrails + 1, backend.calls("get_back_trail"));
        slide.performClick();
        assertFalse(fenceCheckOn());

        // The fences are kept: the screen opened again lists them.
        AppHost.close(lbs);
        lbs = openLbs();
        AppHost.click(lbs, R.id.lbs_tab_rail);
        assertEquals("学校 半径  2000米\n", fenceRows(lbs));

        // Deleting the last fence while the check is on turns the check off.
        slide = page(lbs, RailFragment.class).findViewById(R.id.btn_slide);
        slide.performClick();
        assertTrue(fenceCheckOn());
        fenceRow(lbs, 0).findViewById(R.id.ib_delete_rail).performClick();
        assertFalse(fenceCheckOn());
        assertFalse(((ToggleButton) slide).getToggleState());
    }

    @Test
    public void leavingAFenceIsNotifiedAndTheNotificationOpensTheHistory() throws Exception {
        loginWithWatch(HOME_LAT, HOME_LNG);
        LbsActivity lbs = openLbs();
        fenceAroundTheWatch(lbs, "家");
        checkFences(lbs);
        assertNull(notification()); // first seen inside: no news yet

        fixTime = System.currentTimeMillis() - 1000;
        // 1500 m north is 1500 × 0.0000089832 ≈ 0.01347° of latitude, outside the 1000 m fence.
        watch.at(fixTime, HOME_LAT + 1500 * DEG_PER_M, HOME_LNG, 30, "gps");
        Notification notification = pollUntilNotified();
        assertEquals("小明离开了围栏", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Opening it shows the watch's fence history.
        AppHost.close(lbs);
        // The notification's intent opens a stack of activities; the location screen is the
        // second.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(LbsActivity.class.getName(), opens[1].getComponent().getClassName());
        lbs = AppHost.launch(LbsActivity.class, opens[1]);
        // Page 3 of the pager is the history page.
        assertEquals(3, ((android.support.v4.view.ViewPager) lbs.findViewById(R.id.viewpager)).getCurrentItem());
        // The newest leave has no end yet, so only the start of the row is compared.
        assertTrue(historyRow(lbs, 0).startsWith("离开提醒\n小明从家离开\n" + time(fixTime) + " -- "));
    }

    @Test
    public void arrivalHistoryListsTheRecordedEventsNewestFirst() throws Exception {
        // The first fix is 10 minutes old, so the four points below are all newer.
        loginWithWatch(HOME_LAT, HOME_LNG, 10 * 60000);
        LbsActivity lbs = openLbs();
        fenceAroundTheWatch(lbs, "家");
        long now = System.currentTimeMillis();
        // In at 200 m (first seen, not listed), out at 3000 m north, in at 100 m south, out at
        // 3000 m east: three listed events.
        watch.at(now - 240000, HOME_LAT + 200 * DEG_PER_M, HOME_LNG, 30, "gps");
        watch.at(now - 180000, HOME_LAT + 3000 * DEG_PER_M, HOME_LNG, 30, "gps");
        watch.at(now - 120000, HOME_LAT - 100 * DEG_PER_M, HOME_LNG, 30, "gps");
        watch.at(now - 60000, HOME_LAT, HOME_LNG + 3000 * DEG_PER_M, 30, "gps");
        checkFences(lbs);
        // Several events produce a different title from the single-leave notification.
        assertEquals("有小明的围栏进出消息", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        lbs = reopenOnHistory(lbs);
        assertEquals(3, historyRows(lbs));
        assertTrue(historyRow(lbs, 0).startsWith("离开提醒\n小明从家离开\n" + time(now - 60000) + " -- "));
        // Each row ends at the time of the next event.
        assertEquals("到达提醒\n小明到达家\n" + time(now - 120000) + " -- " + time(now - 60000) + "\n", historyRow(lbs, 1));
        assertEquals("离开提醒\n小明从家离开\n" + time(now - 180000) + " -- " + time(now - 120000) + "\n", historyRow(lbs, 2));
    }

    @Test
    public void theMapOpensChatAndOneKeyListenForTheWatch() throws Exception {
        loginWithWatch(HOME_LAT, HOME_LNG);
        LbsActivity lbs = openLbs();
        View page = page(lbs, LocationFragment.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDbOperationManager.getInstance().getPhoneFriend(watch.userid) != null;
            }
        }); // the address book from the chat server names the watch

        page.findViewById(R.id.btn_chat).performClick();
        Activity chat = AppHost.next();
        assertTrue(chat instanceof ChatActivity);
        assertEquals(watch.userid, chat.getIntent().getIntExtra("user_id", 0));
        AppHost.back(chat, lbs);

        page.findViewById(R.id.btn_call).performClick();
        Activity listen = AppHost.next();
        assertTrue(listen instanceof WatchListenActivity);
        assertEquals(watch.mobile(), listen.getIntent().getStringExtra("watch_number"));
        AppHost.click(listen, R.id.btn_listen);
        assertEquals(watch.mobile(), shadowOf(android.telephony.SmsManager.getDefault())
                .getLastSentTextMessageParams().getDestinationAddress());
    }

    // ---- rules ----

    @Test
    public void enterAndLeaveAreDecidedAtTheFenceEdge() throws Exception {
        loginWithWatch(HOME_LAT, HOME_LNG, 10 * 60000);
        LbsActivity lbs = openLbs();
        fenceAroundTheWatch(lbs, "家");
        // The first point is inside, so it is stored as first seen and not listed.
        long now = System.currentTimeMillis();
        // North of the centre: 995 m is inside the 1000 m fence, 1005 m outside, 1000 m on its edge.
        watch.at(now - 290000, HOME_LAT + 995 * DEG_PER_M, HOME_LNG, 30, "gps");
        watch.at(now - 240000, HOME_LAT + 1000 * DEG_PER_M, HOME_LNG, 30, "gps");
        watch.at(now - 180000, HOME_LAT + 1005 * DEG_PER_M, HOME_LNG, 30, "gps");
        watch.at(now - 120000, HOME_LAT + 1000 * DEG_PER_M, HOME_LNG, 30, "gps");
        watch.at(now - 60000, HOME_LAT + 995 * DEG_PER_M, HOME_LNG, 30, "gps");
        checkFences(lbs);

        // The edge keeps the state before it: one leave (lasting until the next point) and one arrival.
        lbs = reopenOnHistory(lbs);
        assertEquals(2, historyRows(lbs));
        assertTrue(historyRow(lbs, 0).startsWith("到达提醒\n小明到达家\n" + time(now - 60000) + " -- "));
        assertEquals("离开提醒\n小明从家离开\n" + time(now - 180000) + " -- " + time(now - 120000) + "\n", historyRow(lbs, 1));
    }

    @Test
    public void pollsFollowTheServerIntervalAndCoverEveryWatch() throws Exception {
        // Two watches bound to one account.
        account("小明", "小红");
        // The server interval of 2 minutes replaces the default 5.
        backend.lbs.setRefreshMinutes(account.userid, 2);
        for (State.Watch w : watches) {
            w.at(System.currentTimeMillis() - 60000, 30.3080, 120.0860, 30, "gps");
        }
        long before = System.currentTimeMillis();
        main = AppHost.login(account.mobile, "secret1");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alarms().getScheduledAlarms().size() > 0;
            }
        });
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(2 * 60000, alarm.getIntervalMs());
        // The first trigger is one interval after the alarm was set: no earlier than before +
        // 120000, no later than now + 120000.
        assertTrue(alarm.getTriggerAtMs() >= before + 2 * 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 2 * 60000);

        // Each alarm polls every bound watch: the service reports each one's position.
        LbsActivity lbs = openLbs();
        // Earlier broadcasts are cleared so only those caused by this alarm count.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        alarm.operation.send();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The alarm starts the service, which runs only through startServices, so it is
                // called on each round.
                AppHost.startServices();
                List<String> reported = new ArrayList<String>();
                for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    // Each polled watch is reported by an ACTION_LOCATION broadcast carrying its
                    // userid as a string.
                    if ("com.elnolin.forwatch.ACTION_LOCATION".equals(sent.getAction())) {
                        reported.add(sent.getStringExtra("watchUseridFromService"));
                    }
                }
                return reported.contains(String.valueOf(watches.get(0).userid))
                        && reported.contains(String.valueOf(watches.get(1).userid));
            }
        });

        // The map's refresh reads the interval again and replaces the alarm.
        backend.lbs.setRefreshMinutes(account.userid, 3);
        // Refreshing re-reads the interval; the alarm is replaced, so exactly one is left at 3
        // minutes.
        page(lbs, LocationFragment.class).findViewById(R.id.btn_focuse).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alarms().getScheduledAlarms().get(0).getIntervalMs() == 3 * 60000;
            }
        });
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aWatchWithoutPositionReadsAsFailed() throws Exception {
        // The watch is bound but has no position.
        account("小明");
        main = AppHost.login(account.mobile, "secret1");
        until((TextView) main.findViewById(R.id.tv_lbs_info), "定位失败");
    }

    @Test
    public void trailQueryRefusesTheFutureAndAnEndBeforeTheStartAndCountsTheEndMinute() throws Exception {
        loginWithWatch(HOME_LAT, HOME_LNG);
        Calendar day = yesterdayAt(8, 58);
        long start = day.getTimeInMillis();
        watch.at(start, 30.2741, 120.1551, 30, "gps");
        watch.at(start + 60000, 30.2760, 120.1560, 30, "gps");
        watch.at(start + 150000, 30.3080, 120.0860, 30, "gps"); // 09:00:30
        LbsActivity lbs = openLbs();
        AppHost.click(lbs, R.id.lbs_tab_trail);
        View page = page(lbs, TrailFragment.class);
        // The start-date field's text before any pick, used to show a refused date leaves it
        // unchanged.
        String today = AppHost.text(page, R.id.txt_startTime);

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(page, tomorrow);
        // A future date is refused with a toast and the field keeps its old text.
        assertEquals("不能查询将来的轨迹数据。", AppHost.toast());
        assertEquals(today, AppHost.text(page, R.id.txt_startTime));

        pickDate(page, day);
        pickTime(page, R.id.et_starttime, 9, 1);
        // Start 09:01 is after end 09:00.
        pickTime(page, R.id.et_endtime, 9, 0);
        int queries = backend.calls("get_trail");
        page.findViewById(R.id.btn_showtrail).performClick();
        assertEquals("起始时间需在结束时间之前。", AppHost.toast());
        // A refused query never reaches the backend: the get_trail count is unchanged.
        assertEquals(queries, backend.calls("get_trail"));

        // From 08:58 to 09:00 takes in 09:00:30; stepping wraps around at both ends.
        pickTime(page, R.id.et_starttime, 8, 58);
        page.findViewById(R.id.btn_showtrail).performClick();
        until((TextView) page.findViewById(R.id.tv_trail_size), "3");
        page.findViewById(R.id.btn_start_trail).performClick();
        // Stepping back from point 1 wraps to 3; stepping forward from 3 below wraps to 1.
        page.findViewById(R.id.btn_last_trail).performClick();
        assertEquals("3", AppHost.text(page, R.id.tv_trail_choose));
        assertTrue(AppHost.text(page, R.id.txt_location_time).startsWith("(03)" + time(start + 150000)));
        page.findViewById(R.id.btn_next_trail).performClick();
        assertEquals("1", AppHost.text(page, R.id.tv_trail_choose));
    }

    @Test
    public void fenceRulesRefuseNoFenceCheckOverlapNamesAndASixthFence() throws Exception {
        loginWithWatch(HOME_LAT, HOME_LNG);
        LbsActivity lbs = openLbs();
        AppHost.click(lbs, R.id.lbs_tab_rail);
        page(lbs, RailFragment.class).findViewById(R.id.btn_slide).performClick();
        // The fence check can't be switched on without a fence.
        assertEquals("开启失败，请先添加围栏", AppHost.toast());
        assertFalse(fenceCheckOn());

        // First fence, "一", on the first park with a 1000 m radius.
        addFenceBySearch(lbs, "公园", 0, "一");
        SetRailActivity set = openFenceEditor(lbs, R.id.add_rail);
        AppHost.type(set, R.id.et_address, "公园");
        AppHost.idle();
        ((ListView) set.findViewById(R.id.listview_suggestions)).performItemClick(null, 0, 0);
        AppHost.click(set, R.id.btn_upload_course);
        assertEquals("围栏名不能为空。", AppHost.toast());
        AppHost.type(set, R.id.et_rail_name, "一");
        AppHost.click(set, R.id.btn_upload_course);
        assertEquals("围栏名字重复，无法添加。", AppHost.toast());
        AppHost.type(set, R.id.et_rail_name, "重叠");
        AppHost.click(set, R.id.btn_upload_course);
        assertEquals("围栏存在重叠，无法添加。", AppHost.toast());
        // After each refusal the editor stays open.
        assertFalse(set.isFinishing());
        AppHost.close(set);

        for (int i = 1; i < 5; i++) {
            // Parks 2 to 5 are 3340 m from their neighbours; two 1000 m radii add up to only 2000
            // m, so none overlap.
            addFenceBySearch(lbs, "公园", i, "围栏" + i);
        }
        assertEquals(5, NewRail.getAllRails(id()).size());
        page(lbs, RailFragment.class).findViewById(R.id.add_rail).performClick();
        // Five is the limit: the add button shows a toast and starts no activity.
        assertEquals("最多只能同时存在五个围栏", AppHost.toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- steps ----

    /** A new account with watches of these names bound to it (the run's setup). */
    private void account(String... names) throws Exception {
        // The backend stores AppHost.md5 of the password that AppHost.login is later given in
        // plain form.
        account = backend.addAccount(backend.newMobile(), AppHost.md5("secret1"), "妈妈");
        for (String name : names) {
            // Each watch gets a fresh userid, a client id of "c" plus that id, and its own number,
            // then is bound to the account.
            int id = backend.state.newWatchUserid();
            watches.add(backend.state.addWatch(id, "c" + id, backend.newMobile(), name));
            backend.state.bind(id, account.userid);
        }
        // Throws if no names are given, since every test needs a watch.
        watch = watches.get(0);
    }

    /** An account with one watch, last seen a minute ago at this place, logged in from the launcher. */
    private void loginWithWatch(double lat, double lng) throws Exception {
        loginWithWatch(lat, lng, 60000);
    }

    private void loginWithWatch(double lat, double lng, long ago) throws Exception {
        account("小明");
        // The fix is placed ago milliseconds in the past; the default is 60000.
        fixTime = System.currentTimeMillis() - ago;
        watch.at(fixTime, lat, lng, 35, "gps");
        main = AppHost.login(account.mobile, "secret1");
    }

    /**
     * The userid as a string, the form used in intents, preferences and the fence database.
     */
    private String id() {
        return String.valueOf(watch.userid);
    }

    /** The watch tab's first function, 定位, once the tab has the watch's position line. */
    private LbsActivity openLbs() throws Exception {
        // The tab first shows "查询中..."; waiting until that changes means the position query has
        // answered, whatever its result.
        final TextView line = (TextView) main.findViewById(R.id.tv_lbs_info);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                AppHost.startServices();
                return !"查询中...".equals(line.getText().toString());
            }
        });
        // The app grid is the first child of the list container; its first item opens the location
        // screen.
        AdapterView<?> grid = (AdapterView<?>) ((ViewGroup) main.findViewById(R.id.sv_app_list)).getChildAt(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        LbsActivity lbs = (LbsActivity) AppHost.next();
        // The screen must have been opened for this test's watch.
        assertEquals(id(), lbs.getIntent().getStringExtra("watch_userid"));
        final View page = page(lbs, LocationFragment.class);
        // A time line containing " -- " means the location page has its fix.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                AppHost.startServices();
                return AppHost.text(page, R.id.txt_location_time).contains(" -- ");
            }
        });
        return lbs;
    }

    /** On the fence page, a fence of radius 1000 m around the watch's position, added on the map. */
    private void fenceAroundTheWatch(LbsActivity lbs, String name) throws Exception {
        AppHost.click(lbs, R.id.lbs_tab_rail);
        SetRailActivity set = openFenceEditor(lbs, R.id.add_rail);
        // The map opens centred on the watch, so a tap at its centre places the fence there.
        tapMapCentre(set);
        saveFence(lbs, set, name, R.id.radioButton1);
    }

    /** Back to the watch tab, 定位 again and its history page. */
    private LbsActivity reopenOnHistory(LbsActivity lbs) throws Exception {
        AppHost.close(lbs);
        lbs = openLbs();
        AppHost.click(lbs, R.id.lbs_tab_attention);
        return lbs;
    }

    /** The fence switch on: the service fetches the watch's recent positions at once and records what they show. */
    private void checkFences(LbsActivity lbs) throws Exception {
        // The switch makes the service fetch recent positions at once.
        page(lbs, RailFragment.class).findViewById(R.id.btn_slide).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                AppHost.startServices();
                // Waiting for any stored record, first-seen ones included, shows the fetch has
                // been processed.
                return records() > 0;
            }
        });
    }

    /** The fence events the app stored for the watch (newrail.db), also those not listed (first seen). */
    private int records() {
        // One row per stored event for this watch.
        android.database.Cursor c = NewRail.getDb().rawQuery("select count(*) from attention where watch_userid = ?",
                new String[]{id()});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** In a later second, the next alarm fires (the service polls); returns the watch's notification once posted. */
    private Notification pollUntilNotified() throws Exception {
        // Without waiting for a new second, a new event could fall in the same second as the last
        // one.
        nextSecond();
        // Fires the single poll alarm by hand.
        alarms().getScheduledAlarms().get(0).operation.send();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                AppHost.startServices();
                return notification() != null;
            }
        });
        return notification();
    }

    private Notification notification() {
        // Notifications are posted under the watch's userid as id.
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(watch.userid);
    }

    /** Events are kept to the second: the next one starts in a later second. */
    private static void nextSecond() throws Exception {
        // Integer division truncates to whole seconds; the wait ends once the clock enters a later
        // second.
        final long second = System.currentTimeMillis() / 1000;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() / 1000 > second;
            }
        });
    }

    /** The fence page's add button (an id) or a fence's row (a position) opens the fence editor. */
    private SetRailActivity openFenceEditor(LbsActivity lbs, int addOrRow) throws Exception {
        // The id is tested first; a row position is a small number and won't equal a resource id.
        if (addOrRow == R.id.add_rail) {
            page(lbs, RailFragment.class).findViewById(R.id.add_rail).performClick();
        } else {
            fenceRow(lbs, addOrRow).performClick();
        }
        // The editor is the next activity the click started.
        return (SetRailActivity) AppHost.next();
    }

    private void addFenceBySearch(LbsActivity lbs, String keyword, int suggestion, String name) throws Exception {
        SetRailActivity set = openFenceEditor(lbs, R.id.add_rail);
        AppHost.type(set, R.id.et_address, keyword);
        AppHost.idle();
        ((ListView) set.findViewById(R.id.listview_suggestions)).performItemClick(null, suggestion, suggestion);
        saveFence(lbs, set, name, R.id.radioButton1);
    }

    private static void saveFence(LbsActivity lbs, SetRailActivity set, String name, int radius) {
        AppHost.type(set, R.id.et_rail_name, name);
        set.findViewById(radius).performClick();
        AppHost.click(set, R.id.btn_upload_course);
        // The toast is used as the failure message, so a refused save shows its reason.
        assertTrue(AppHost.toast(), set.isFinishing());
        // Returns from the editor to the location screen.
        AppHost.back(set, lbs);
    }

    private static void tapMapCentre(Activity activity) {
        MapView map = (MapView) activity.findViewById(R.id.mapView);
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    private static View fenceRow(LbsActivity lbs, int position) {
        ListView list = (ListView) page(lbs, RailFragment.class).findViewById(R.id.listview_rail);
        // getView with no view to reuse builds a fresh row from the adapter's data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String fenceRows(LbsActivity lbs) {
        ListView list = (ListView) page(lbs, RailFragment.class).findViewById(R.id.listview_rail);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = fenceRow(lbs, i);
            // One line per fence: name, a space, then the radius text.
            rows.append(AppHost.text(row, R.id.tv_railname)).append(' ').append(AppHost.text(row, R.id.tv_radius)).append('\n');
        }
        return rows.toString();
    }

    private static int historyRows(LbsActivity lbs) {
        return ((ListView) page(lbs, AttentionFragment.class).findViewById(R.id.lv_attention)).getAdapter().getCount();
    }

    private static String historyRow(LbsActivity lbs, int position) {
        ListView list = (ListView) page(lbs, AttentionFragment.class).findViewById(R.id.lv_attention);
        View row = list.getAdapter().getView(position, null, list);
        // Type, info and time, each followed by a newline, e.g. "到达提醒\n…\n<start> -- <end>\n".
        return AppHost.text(row, R.id.tv_attention_type) + "\n" + AppHost.text(row, R.id.tv_attention_info) + "\n"
                + AppHost.text(row, R.id.tv_attention_time) + "\n";
    }

    private boolean fenceCheckOn() {
        // The switch state is kept per account and watch under "accountUserid-watchUserid",
        // defaulting to off.
        return com.elnolin.forwatch.utils.SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication())
                .getBoolean(account.userid + "-" + watch.userid, false);
    }

    private static void pickDate(View page, Calendar day) {
        page.findViewById(R.id.txt_startTime).performClick();
        // The dialog just opened by the click is the latest one.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static void pickTime(View page, int field, int hour, int minute) {
        page.findViewById(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static int trailMarkers(View page) {
        int n = 0;
        for (Overlay overlay : map(page).getOverlays()) {
            // Markers without a loc_time extra are not counted.
            if (overlay instanceof Marker && overlay.getExtraInfo() != null && overlay.getExtraInfo().getString("loc_time") != null) {
                n++;
            }
        }
        return n;
    }

    /** The map of a location page shows one marker and one precision circle at the position, centred there. */
    private static void assertMapShows(View page, double lat, double lng, int precision) {
        List<Marker> markers = new ArrayList<Marker>();
        List<Circle> circles = new ArrayList<Circle>();
        for (Overlay overlay : map(page).getOverlays()) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            } else if (overlay instanceof Circle) {
                circles.add((Circle) overlay);
            }
        }
        // Exactly one marker and one circle are expected at the position.
        assertEquals(1, markers.size());
        assertEquals(lat, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(lng, markers.get(0).getPosition().longitude, 1e-9);
        assertEquals(1, circles.size());
        assertEquals(precision, circles.get(0).getRadius());
        assertEquals(lat, circles.get(0).getCenter().latitude, 1e-9);
        // The map must be centred on the latitude.
        assertEquals(lat, map(page).getMapStatus().target.latitude, 1e-9);
    }

    private static BaiduMap map(View page) {
        return ((MapView) page.findViewById(R.id.mapView)).getMap();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
    }

    private static String time(long ms) {
        // Local time zone, second precision: the format the screens' time texts are compared
        // against.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ms);
    }

    private static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of this type; fails if the activity has none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs the app (and the services it starts) until the view shows the text. */
    private static void until(final TextView view, final String expected) throws Exception {
        // The result of idleUntil is ignored; the assertion after it reports the text actually
        // shown.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                AppHost.startServices();
                return expected.equals(view.getText().toString());
            }
        }, 20000);
        assertEquals(expected, view.getText().toString());
    }

    /** Runs the app until the condition holds (the stand-ins answer from other threads); fails after 20 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // idleUntil reports whether the condition held within 20000 ms.
        assertTrue("timed out", AppHost.idleUntil(condition, 20000));
    }

    /** Yesterday at this time, to the minute. */
    private static Calendar yesterdayAt(int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        // Seconds and milliseconds are zeroed so the positions set from it format to exact times
        // such as 08:00:00.
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static void untilToast(final String expected) throws Exception {
        // A timeout here is reported by the following assertion with the last toast shown.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(AppHost.toast());
            }
        }, 20000);
        assertEquals(expected, AppHost.toast());
    }
}
