/*
 * Drives watch binding end to end against the test backend: a logged-in account opens the watch
 * tab's bind entry, passes CaptureActivity to WatchBindActivity, types a watch id and bind code
 * and submits. The tests check the bind on the server through the watch's guardians and on the
 * tab's lists. They also cover the refusal toasts for an unknown id or a wrong code, the second
 * screen WatchBindActivity2 for a watch without a number, and the five-watch limit. AppHost.next()
 * hands out started screens in order, so the helpers must consume them in the sequence the app
 * starts them.
 */
package com.elnolin.forwatch.watch;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.WatchBindActivity;
import com.elnolin.forwatch.activity.WatchBindActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.State;
import com.zbar.lib.CaptureActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding a watch: from the watch tab through the scanner stand-in to the bind screens. */
@RunWith(AppTestRunner.class)
public class WatchBindTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = AppHost.start();
    }

    /** From the tab's bind entry through the scanner stand-in to the bind screen. */
    private Activity openBindScreen(Activity main) throws Exception {
        // The first started screen must be the capture screen and the second the bind screen; any
        // other order fails here.
        AppHost.click(main, R.id.btn_bind_watch);
        assertTrue(AppHost.next() instanceof CaptureActivity);
        Activity bind = AppHost.next();
        assertTrue(bind instanceof WatchBindActivity);
        return bind;
    }

    /**
     * Fills the watch id, then the code, then presses bind, all on the screen openBindScreen
     * returned.
     */
    private static void typePair(Activity bind, String watchUserid, String code) {
        AppHost.type(bind, R.id.et_watch_userid, watchUserid);
        AppHost.type(bind, R.id.et_verify_code, code);
        AppHost.click(bind, R.id.btn_bind);
    }

    @Test
    public void aKnownPairBindsTheWatchAndTheTabShowsIt() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        // true gives the watch a number, so the bind ends on the first screen; passing false leads
        // to WatchBindActivity2.
        State.Watch watch = Watches.watch(backend, "小明", true);
        final Activity main = Watches.login(backend, account);
        Activity bind = openBindScreen(main);

        typePair(bind, String.valueOf(watch.userid), watch.bindCode);
        // The bind request finishes asynchronously, so the test waits for the success toast
        // instead of checking at once.
        Watches.waitFor(Watches.toastIs("绑定成功！"));
        assertTrue(bind.isFinishing());
        // A single guardian, the logged-in account, shows the server recorded the bind.
        assertEquals(Collections.singletonList(account.userid), watch.guardians());

        // Back on the main screen the tab reloads; the wait polls until its list text is the one
        // watch name with its trailing newline.
        AppHost.back(bind, main);
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Watches.names(main).equals("小明\n");
            }
        });
        // With a watch bound, the watch list shows and the bind prompt hides.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_watchlist).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_bind_watch).getVisibility());
        // The address book gains a watch-friends section with count 1 listing the watch.
        Watches.waitForAddressBook(main, "小明");
        assertTrue(Watches.addressBook(main).startsWith("手表好友 1\n  小明\n"));
    }

    @Test
    public void aWrongCodeOrAnUnknownWatchIsRefused() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch watch = Watches.watch(backend, "小明", true);
        Activity bind = openBindScreen(Watches.login(backend, account));

        // an id no watch has: the server knows no number for it
        typePair(bind, String.valueOf(backend.state.newWatchUserid()), watch.bindCode);
        Watches.waitFor(Watches.toastIs("你输入的验证码与手表编号不匹配"));

        // Right watch, code with an extra digit: this refusal wraps the mismatch text in the
        // bind-failed message, unlike the unknown id.
        typePair(bind, String.valueOf(watch.userid), watch.bindCode + "9");
        Watches.waitFor(Watches.toastIs("绑定失败！[你输入的验证码与手表编号不匹配]"));

        // Neither attempt bound anything on either side of the relation, and the bind screen stays
        // open for another try.
        assertTrue(watch.guardians().isEmpty());
        assertTrue(backend.state.watchesOf(account.userid).isEmpty());
        assertTrue(!bind.isFinishing());
    }

    @Test
    public void aWatchWithoutNumberTakesTheTypedOneOnTheSecondScreen() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch watch = Watches.watch(backend, "小明", false);
        Activity bind = openBindScreen(Watches.login(backend, account));

        typePair(bind, String.valueOf(watch.userid), watch.bindCode);
        Activity second = AppHost.next();
        assertTrue(second instanceof WatchBindActivity2);
        // a refused number is corrected: the corrected one is bound
        AppHost.type(second, R.id.et_phone_number, "1234567");
        AppHost.click(second, R.id.btn_bind);
        // The field error is read right after the click, without waiting, so the seven-digit
        // number is refused on the spot.
        assertEquals("请输入有效的电话号码", ((EditText) second.findViewById(R.id.et_phone_number)).getError().toString());
        String number = backend.newMobile();
        AppHost.type(second, R.id.et_phone_number, number);
        AppHost.click(second, R.id.btn_bind);

        Watches.waitFor(Watches.toastIs("绑定成功！"));
        // Success closes both bind screens, the second and the one beneath it.
        assertTrue(second.isFinishing());
        assertTrue(bind.isFinishing());
        // The typed number became the watch's number on the server.
        assertEquals(number, watch.mobile());
        assertEquals(Arrays.asList(account.userid), watch.guardians());
    }

    @Test
    public void aSixthWatchIsRefusedWithTheLimitMessage() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        // Four watches are bound straight in backend state, skipping the screens.
        for (int i = 1; i <= 4; i++) {
            backend.state.bind(Watches.watch(backend, "手表" + i, true).userid, account.userid);
        }
        final Activity main = Watches.login(backend, account);

        // with four, the title's bind button binds a fifth
        Watches.bindButton(main).performClick();
        assertTrue(AppHost.next() instanceof CaptureActivity);
        Activity bind = AppHost.next();
        // The fifth watch is created only once the bind screen is open, just before its id and
        // code are typed.
        State.Watch fifth = Watches.watch(backend, "手表5", true);
        typePair(bind, String.valueOf(fifth.userid), fifth.bindCode);
        Watches.waitFor(Watches.toastIs("绑定成功！"));
        AppHost.back(bind, main);
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five entries in the cover adapter show the tab has loaded every bound watch.
                return Watches.cover(main).getAdapter().getCount() == 5;
            }
        });

        // At five the same button only shows the limit toast; a null next started activity shows
        // no capture screen was opened.
        Watches.bindButton(main).performClick();
        AppHost.idle();
        assertEquals("已达到绑定人数上限5人！", AppHost.toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
