package com.elnolin.forwatch.chat;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.activity.SplashActivity;
import com.elnolin.forwatch.service.SptalkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.Phone;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline poll while the screen is off (ScreenReceiver → ServiceUtil's alarm → SptalkService → talk_ask_recv). */
@RunWith(AppTestRunner.class)
public class PollTest {

    private Backend backend;
    private State.Account me;
    private State.Account bob;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        me = Chats.account(backend, "Ann");
        bob = Chats.account(backend, "Bob");
        backend.contacts.befriend(me.userid, bob.userid);
    }

    @Test
    public void aMessageWaitingWhileTheScreenIsOffIsNotifiedAndTheNotificationOpensTheApp() throws Exception {
        Phone bobs = backend.sockets.phone(bob);
        Activity main = Chats.login(backend, me);
        Chats.addressBook(main, Chats.FRIENDS, "Bob");

        // The app goes behind, the screen off, and the network with it.
        Chats.foreground(false);
        Chats.screen(false);
        Chats.drop(backend, me);
        assertEquals(4012, bobs.say(me.userid, "醒醒"));

        fire();
        AppHost.until("the new-message notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Chats.notification(1) != null;
            }
        });
        assertEquals("forwatch有新消息！\n", Chats.notificationTexts(1));
        assertEquals("FWatch App有新消息！", Chats.notification(1).tickerText.toString());
        assertNull(poll());

        // The screen comes on and the notification is tapped: the app signs in, which stops the poll.
        Chats.foreground(true);
        Chats.screen(true);
        Chats.notification(1).contentIntent.send();
        assertTrue(AppHost.next() instanceof SplashActivity);
        Activity again = AppHost.next();
        assertTrue(again instanceof MainActivity);
        Chats.untilSignedIn(backend, me);
        Chats.untilConversations(Chats.conversations(again), "Bob: 醒醒 (1)");
        AppHost.startServices();
        assertFalse(SptalkService.isRunning(again));
        bobs.close();
    }

    @Test
    public void thePollBacksOffFromAMinuteToFiveMinutesToAnHourAndASignInStopsIt() throws Exception {
        Chats.login(backend, me);
        Chats.screen(false);
        assertDelay(1000, delay());
        fire();
        assertDelay(60 * 1000, nextDelay());

        // The service has polled for half an hour, then for an hour.
        SptalkService service = AppHost.service(SptalkService.class);
        ReflectionHelpers.setField(service, "mStartDate", new Date(System.currentTimeMillis() - 31 * 60 * 1000));
        fire();
        assertDelay(5 * 60 * 1000, nextDelay());
        ReflectionHelpers.setField(service, "mStartDate", new Date(System.currentTimeMillis() - 61 * 60 * 1000));
        fire();
        assertDelay(60 * 60 * 1000, nextDelay());

        // The connection drops and the app signs in again: no poll is left.
        backend.sockets.drop(me.userid);
        AppHost.until("the poll cancelled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return poll() == null;
            }
        });
        AppHost.startServices();
        assertFalse(SptalkService.isRunning(RuntimeEnvironment.getApplication()));
        assertNull(AppHost.service(SptalkService.class));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The pending alarm of the poll, or null. */
    private static ShadowAlarmManager.ScheduledAlarm poll() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (SptalkService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The host's clock moves on with the frames it runs: a delay is as set within a tenth of a second. */
    private static void assertDelay(long expected, long delay) {
        assertTrue(expected + " ms, was " + delay, delay <= expected && delay > expected - 100);
    }

    private static long delay() {
        return poll().triggerAtTime - SystemClock.elapsedRealtime();
    }

    /** The delay of the next poll, once the last one set it. */
    private static long nextDelay() throws Exception {
        AppHost.until("the next poll set", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return poll() != null;
            }
        });
        return delay();
    }

    /** The poll's alarm goes off: Android drops the (one-shot) alarm and starts the service it names. */
    private static void fire() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = poll();
        ((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        alarm.operation.send();
        AppHost.startServices();
    }
}
