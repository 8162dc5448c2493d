/*
 * Runs the app's chat session against the Backend: each test creates an account, logs in through
 * AppHost and waits in untilOnline until the backend's socket registry reports the user online. It
 * then acts on the backend's sockets by closing, dropping or taking them down, and checks the
 * app's response through per-code call counts, the online flag and the text of the latest popup.
 * The fields me and main are set by login, or by a test itself, before untilOnline runs, because
 * its callable reads me.userid. Two tests pass real time with Thread.sleep (41 s and 50 s) before
 * idling the app.
 */
package com.elnolin.forwatch.contacts;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.socket.SocketMessageReceiver;
import com.elnolin.forwatch.talk.ChatDbOperationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's session on the stand-in chat servers: sign-in with the login's token, change of
 * server, the address book, heartbeats, a sign-in elsewhere and a lost connection.
 */
@RunWith(AppTestRunner.class)
public class SignInTest {

    /**
     * Returned by AppHost.start before each test; every count and online check below reads it.
     */
    private Backend backend;
    /**
     * The account under test; untilOnline reads its userid, so it must be assigned first.
     */
    private State.Account me;
    private Activity main;

    @Before
    public void setUp() {
        backend = AppHost.start();
    }

    /**
     * Creates the account with the md5 of "secret1" as its stored password, logs in with the plain
     * "secret1" and blocks until the socket is online, setting both me and main.
     */
    private void login(String nickname) throws Exception {
        String mobile = backend.newMobile();
        me = backend.addAccount(mobile, AppHost.md5("secret1"), nickname);
        main = AppHost.login(mobile, "secret1");
        untilOnline();
    }

    /**
     * Polls backend.sockets.online for me.userid through AppHost.until.
     */
    private void untilOnline() throws Exception {
        AppHost.until("signed in on the chat server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.sockets.online(me.userid);
            }
        });
    }

    @Test
    public void afterLoginTheAddressBookListsWatchesGroupsAndFriendsSortedAndHeartbeatsKeepIt() throws Exception {
        // The account is built by hand instead of through login because the friends, watch and
        // groups must exist before the app signs in and fetches its book.
        String mobile = backend.newMobile();
        me = backend.addAccount(mobile, AppHost.md5("secret1"), "Ann");
        State.Account zhang = backend.addAccount(backend.newMobile(), AppHost.md5("x"), "张三");
        State.Account bob = backend.addAccount(backend.newMobile(), AppHost.md5("x"), "bob");
        backend.contacts.befriend(me.userid, zhang.userid);
        backend.contacts.befriend(me.userid, bob.userid);
        int watch = backend.state.newWatchUserid();
        backend.state.addWatch(watch, "123456", backend.newMobile(), "小明");
        // Binding the watch to this account makes it the only row of group 0.
        backend.state.bind(watch, me.userid);
        backend.contacts.group("同学", bob.userid, me.userid);
        backend.contacts.group("Band", me.userid, zhang.userid);
        // The 2013 count before login; the later check that it grew shows the book was fetched
        // after sign-in.
        int fetched = backend.calls("2013");

        main = AppHost.login(mobile, "secret1");
        untilOnline();
        ExpandableListView book = Screens.addressBook(main);
        Screens.untilRows(book, 0, Arrays.asList("小明"));
        // Groups and friends come back sorted, with Latin names ("Band", "bob") ahead of the
        // Chinese ones.
        Screens.untilRows(book, 1, Arrays.asList("Band", "同学"));
        Screens.untilRows(book, 2, Arrays.asList("bob", "张三"));
        assertTrue(backend.calls("2013") > fetched);

        // The session stays: a heartbeat every 40 s, and nothing else needs a new sign-in.
        int beats = backend.calls("2000");
        // The count of 2001 calls, read as sign-ins, must not change across the wait.
        int signIns = backend.calls("2001");
        // 41 s is just past the 40 s heartbeat period, so at least one 2000 call must have
        // happened by then.
        Thread.sleep(41000);
        AppHost.idle();
        assertTrue(backend.calls("2000") > beats);
        assertEquals(signIns, backend.calls("2001"));
        assertTrue(backend.sockets.online(me.userid));
    }

    @Test
    public void signingInOnAnotherPhoneSendsThisOneBackToTheLogin() throws Exception {
        login("Ann");
        // Closing the backend's phone session for this account is what the app must treat as a
        // sign-in on another phone.
        backend.sockets.phone(me).close();
        AppHost.until("the app closed its connection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll lets 1.1 s of delayed main-looper work run, enough for a popup posted
                // about a second later.
                Screens.later(1100);
                return backend.sockets.connections(me.userid) == 0;
            }
        });
        assertEquals("您的账号在其他设备上登录，请重新登录。", ((TextView) Screens.popup().findViewById(R.id.tv_dialog)).getText().toString());
    }

    @Test
    public void aTokenReplacedElsewhereIsRefusedAtTheNextSignIn() throws Exception {
        login("Ann");
        // Final so the callable can compare against it.
        final int signIns = backend.calls("2001");
        // The token is replaced on the server first, then the connection is dropped, so the app's
        // automatic re-sign-in uses the old token.
        backend.sockets.loginElsewhere(me);
        backend.sockets.drop(me.userid);
        AppHost.until("the app signed in again and was refused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Screens.later(1100);
                // Both conditions are needed: a new sign-in was sent, and the refusal popup
                // exists.
                return backend.calls("2001") > signIns
                        && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
            }
        });
        assertEquals("您的账户存在异常，请检查您的账户安全!", ((TextView) Screens.popup().findViewById(R.id.tv_dialog)).getText().toString());
        assertFalse(backend.sockets.online(me.userid));
    }

    @Test
    public void aLostConnectionComesBackAtOnceOrOnTheTimerAfterThreeFailures() throws Exception {
        login("Ann");
        // The connection breaks while the servers are there: the app signs in again at once.
        final int fetched = backend.calls("2013");
        backend.sockets.drop(me.userid);
        AppHost.until("signed in again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.sockets.online(me.userid) && backend.calls("2013") > fetched;
            }
        });
        // The network goes: three immediate tries fail, the next one comes on the 60 s timer.
        final SocketMessageReceiver receiver = ChatDbOperationManager.getInstance().getSocketMessageReceiver();
        backend.sockets.down();
        // The finally brings the sockets back up even if the wait times out, so the timer-driven
        // try can succeed.
        try {
            AppHost.until("three tries", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return receiver.getConnectCount() == 0;
                }
            });
        } finally {
            backend.sockets.up();
        }
        // After 50 s the account must still be offline; the following 15 s window then covers the
        // 60 s retry timer.
        Thread.sleep(50000);
        AppHost.idle();
        assertFalse(backend.sockets.online(me.userid));
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.sockets.online(me.userid);
            }
        }, 15000));
    }
}
