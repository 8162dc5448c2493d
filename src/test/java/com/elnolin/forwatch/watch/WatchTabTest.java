/*
 * These tests cover the watch tab of the main screen, driven against the test backend. They cover
 * the bind entry for an account without watches, the names and position shown for bound watches,
 * and the function grid and its cells. They also check that coming back from a watch's screen
 * keeps the selection without reloading, that pull-to-refresh refetches the list and every watch,
 * and that a list stored earlier shows at the next start before the server answers. Reloads are
 * checked by counting backend calls such as get_bind_watch_list and get_watch_dev_info.
 */
package com.elnolin.forwatch.watch;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.search.core.RunPlaces;
import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.LbsActivity;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch tab (WatchFragment2): the bind entry, the watches with their names, position and functions, reloading. */
@RunWith(AppTestRunner.class)
public class WatchTabTest {

    private Backend backend;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the backend that this call returns.
        backend = AppHost.start();
    }

    @Test
    public void withoutWatchTheTabOffersTheBindEntry() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        Activity main = Watches.login(backend, account);

        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_bind_watch).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_watchlist).getVisibility());
        // Without watches, the tab's own title-bar bind button is hidden as well.
        // Watches.bindButton takes the last child of the tab's title-right area.
        assertEquals(View.GONE, Watches.bindButton(main).getVisibility());
    }

    @Test
    public void theTabShowsEachWatchWithItsNamePositionAndFunctions() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch son = Watches.watch(backend, "小明", true);
        State.Watch daughter = Watches.watch(backend, "小红", true);
        // An empty name makes the tab fall back to the watch's userid.
        State.Watch unnamed = Watches.watch(backend, "", true);
        backend.state.bind(son.userid, account.userid);
        backend.state.bind(daughter.userid, account.userid);
        backend.state.bind(unnamed.userid, account.userid);
        // The mark name is set for this account only.
        son.setMarkName(account.userid, "儿子");
        // Registers a named place. The watch's report below lies one ten-thousandth of a degree
        // away from it, so the lookup resolves to this place.
        RunPlaces.add("实验小学", "北京市", "海淀区", "中关村大街", "1号", 39.9800, 116.3100);
        // The report is stamped one minute (60000 ms) in the past.
        son.at(System.currentTimeMillis() - 60000, 39.9801, 116.3101, 30, "gps");

        final Activity main = Watches.login(backend, account);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_watchlist).getVisibility());
        // a mark name wins over the name, which wins over the watch's id
        assertEquals("儿子\n小红\n" + unnamed.userid + "\n", Watches.names(main));
        // The function grid has ten cells. Watches.grid takes the first child of the grid's
        // container.
        assertEquals(10, Watches.grid(main).getAdapter().getCount());

        // the selected watch's last position, found by the location service the tab starts
        final TextView position = (TextView) main.findViewById(R.id.tv_lbs_info);
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Started services are run again on each poll, because the position text comes
                // from the location service that the tab starts.
                AppHost.startServices();
                // The expected text is the city and the place name from the registration above,
                // joined by "·".
                return position.getText().toString().equals("北京市·实验小学");
            }
        });

        // The first watch, the one with the mark name, is selected, so cell 0 opens the map screen
        // for that watch's userid.
        Watches.cell(main, 0);
        Intent lbs = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LbsActivity.class.getName(), lbs.getComponent().getClassName());
        assertEquals(String.valueOf(son.userid), lbs.getStringExtra("watch_userid"));
    }

    @Test
    public void backFromAWatchsTimetableTheTabStaysOnThatWatchAndLoadsNothingAgain() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        backend.state.bind(Watches.watch(backend, "小明", true).userid, account.userid);
        backend.state.bind(Watches.watch(backend, "小红", true).userid, account.userid);
        Activity main = Watches.login(backend, account);
        // The second watch is selected and AppHost.idle lets the selection listener update
        // MainActivity.position.
        Watches.cover(main).setSelection(1);
        AppHost.idle();
        assertEquals(1, ((MainActivity) main).position);
        // List requests are counted here, so the check after coming back shows whether any reload
        // happened.
        int lists = backend.calls("get_bind_watch_list");

        Watches.cell(main, 6);
        // Opens the screen behind cell 6 and goes back from it to the main screen.
        AppHost.back(AppHost.next(), main);
        assertEquals(1, ((MainActivity) main).position);
        assertEquals(1, Watches.cover(main).getSelectedItemPosition());
        assertEquals(lists, backend.calls("get_bind_watch_list"));
    }

    @Test
    public void pullToRefreshReloadsTheListAndEachWatch() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch son = Watches.watch(backend, "小明", true);
        backend.state.bind(son.userid, account.userid);
        final Activity main = Watches.login(backend, account);
        // At login the account has only one watch.
        assertEquals("小明\n", Watches.names(main));

        // meanwhile another guardian shares a second watch with this account
        State.Watch daughter = Watches.watch(backend, "小红", true);
        // The second binding is made after login, so only a reload can show it.
        backend.state.bind(daughter.userid, account.userid);
        int lists = backend.calls("get_bind_watch_list");
        int infos = backend.calls("get_watch_dev_info");
        pull((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout));

        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Watches.names(main).equals("小明\n小红\n");
            }
        });
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        // One pull gives one list request and one info request per watch: two watches make infos +
        // 2.
        assertEquals(lists + 1, backend.calls("get_bind_watch_list"));
        assertEquals(infos + 2, backend.calls("get_watch_dev_info"));
    }

    @Test
    public void theKeptListShowsAtTheNextStartBeforeTheServerAnswers() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch son = Watches.watch(backend, "小明", true);
        backend.state.bind(son.userid, account.userid);
        Activity first = Watches.login(backend, account);
        assertEquals("小明\n", Watches.names(first));
        // The first session is closed before the restart, so the next start goes through the
        // splash screen.
        AppHost.close(first);

        // the watch was renamed on another phone; the app starts again with its stored account
        son.rename("小明的手表");
        AppHost.restart();
        final int lists = backend.calls("get_bind_watch_list");
        // Holding the list request keeps the server's answer back, so the list seen meanwhile can
        // only be the stored one.
        backend.hold("get_bind_watch_list");
        try {
            AppHost.launch(SplashActivity.class);
            final Activity main = AppHost.next();
            assertTrue(main instanceof MainActivity);
            Watches.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Waits until the held request has arrived, so the stored list has had its
                    // chance to show.
                    return backend.calls("get_bind_watch_list") > lists;
                }
            });
            assertEquals("小明\n", Watches.names(main));
            // Releasing the request lets the server's answer through, and the renamed watch must
            // replace the stored name.
            backend.release("get_bind_watch_list");
            Watches.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Watches.names(main).equals("小明的手表\n");
                }
            });
        } finally {
            // Also released in finally, so that a failed assertion above does not leave the
            // request held.
            backend.release("get_bind_watch_list");
        }
    }

    /**
     * A person's pull-down on the list: press, drag far down, release. The layout starts its
     * refresh animation, whose end tells the listener; Robolectric draws no frames, so the end is
     * handed on here.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        long down = SystemClock.uptimeMillis();
        // The touches run down the middle of the layout.
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Ten moves, 20 ms and 60 px apart, drag from y = 10 to y = 610.
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        // The release comes 40 ms after the last move, at the end of the drag.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_UP, x, 610, 0));
        // After the release, the layout must be refreshing; otherwise the drag was not taken as a
        // pull.
        assertTrue(layout.isRefreshing());
        // The refresh listener is held in the private field mListener, so it is read through
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Lets the reload that onRefresh starts run on the main looper.
        AppHost.idle();
    }
}
