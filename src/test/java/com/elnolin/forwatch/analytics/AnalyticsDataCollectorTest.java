/*
 * Checks AnalyticsDataCollector from the caller's side. Events and one callback are queued, and
 * reportTo hands them to a Reporter together with snapshots of the app, device, network, ids,
 * session, location, user identity and counters. Here the Reporter is a Recorder that only stores
 * what it receives. The first test first sets what the snapshots read: the phone permission, the
 * Android id, a simulated GPS fix, a stored user identity and a launch counter. It then expects
 * exactly one report of each kind and an empty queue. The second test shows the order the
 * collector needs: nothing leaves before the splash starts a session, events then go out once, and
 * the callback waits for READ_PHONE_STATE.
 */
package com.elnolin.forwatch.analytics;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.analytics.AccessType;
import app.analytics.AnalyticsDataCollector;
import app.analytics.AppInfo2;
import app.analytics.Callback;
import app.analytics.DeviceInfo;
import app.analytics.Event;
import app.analytics.IdInfo;
import app.analytics.LocationInfo;
import app.analytics.NetworkInfo2;
import app.analytics.Reporter;
import app.analytics.SessionInfo;
import app.analytics.UserIdentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The analytics collector, as a caller uses it: it queues events and a callback and reports them to its Reporter. */
@RunWith(AppTestRunner.class)
public class AnalyticsDataCollectorTest {

    /**
     * Set in setUp after AppHost.start(); each collector in these tests is built on it.
     */
    private Application app;

    @Before
    public void setUp() {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void queuedEventsAndCallbackAreReportedWithTheSnapshots() {
        // The phone as the run gives it: the app's permissions, a position fix, a signed-in user, a counter.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // IdInfo must return this value unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Only the longitude, 121.47, is checked, within 1e-9 from LocationInfo; the latitude and
        // time just complete the fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(1450000000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The UserIdentity report must carry the id stored here, "10001".
        app.getSharedPreferences("umeng_user_identity", Context.MODE_PRIVATE).edit()
                .putString("provider", "forwatch").putString("id", "10001").commit();
        // The counter comes back as Integer 3 under "launches" in the Map report.
        app.getSharedPreferences("analytics_counters", Context.MODE_PRIVATE).edit().putInt("launches", 3).commit();
        // Launching the splash starts the session. Without it reportTo sends nothing, as the
        // second test shows.
        AppHost.launch(SplashActivity.class);

        AnalyticsDataCollector collector = new AnalyticsDataCollector(app);
        collector.addEvent(new Event("open_map"));
        collector.addEvent(new Event("send_voice"));
        collector.setCallback(new Callback("ack-1"));
        Recorder reporter = new Recorder();
        collector.reportTo(reporter);

        // Zero pending means both events and the callback left in this single call.
        assertEquals(0, collector.getPendingCount());
        assertEquals("ack-1", reporter.one(Callback.class).getContent());
        // Each event is recorded as name@session with the session id passed beside it, so both
        // entries must use SessionInfo's id, e.g. "open_map@" followed by that id.
        String session = reporter.one(SessionInfo.class).getId();
        assertEquals("[open_map@" + session + ", send_voice@" + session + "]", reporter.events.toString());
        AppInfo2 appInfo = reporter.one(AppInfo2.class);
        assertEquals(app.getPackageName(), appInfo.getAppPackage());
        assertEquals("forwatch", appInfo.getChannel());
        // Version "1.0", code 1 and channel "forwatch" are the values expected under this test
        // runner.
        assertEquals("1.0", appInfo.getAppVersion());
        assertEquals(1, appInfo.getVersionCode());
        assertEquals("Android", reporter.one(DeviceInfo.class).getOs());
        // Under this runner the network snapshot must show the 2G/3G access type.
        assertEquals(AccessType.ACCESS_TYPE_2G_3G, reporter.one(NetworkInfo2.class).getAccessType());
        assertEquals("a1b2c3d4e5f60718", reporter.one(IdInfo.class).getAndroidId());
        assertEquals(121.47, reporter.one(LocationInfo.class).getLongitude(), 1e-9);
        assertEquals("10001", reporter.one(UserIdentity.class).getId());
        assertEquals(Integer.valueOf(3), reporter.one(Map.class).get("launches"));
    }

    @Test
    public void itKeepsItsQueueWithoutASessionAndItsCallbackWithoutThePhonePermission() {
        // No splash has been launched in this test yet, so there is no session.
        AnalyticsDataCollector collector = new AnalyticsDataCollector(app);
        collector.addEvent(new Event("open_map"));
        collector.setCallback(new Callback("ack-2"));
        Recorder reporter = new Recorder();

        collector.reportTo(reporter);
        assertTrue("nothing goes out before the app's session starts", reporter.reports.isEmpty());
        // Two pending: the event and the callback, both still queued after a call that reported
        // nothing.
        assertEquals(2, collector.getPendingCount());

        AppHost.launch(SplashActivity.class);
        // With a session, the event goes out. The callback stays queued because the permission is
        // not granted yet.
        collector.reportTo(reporter);
        assertEquals(1, reporter.events.size());
        assertEquals("the callback waits for READ_PHONE_STATE", 1, collector.getPendingCount());
        assertTrue(reporter.all(Callback.class).isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The third call sends only the callback. The event count stays at one, so the event
        // already sent was not sent again.
        collector.reportTo(reporter);
        assertEquals("ack-2", reporter.one(Callback.class).getContent());
        assertEquals(0, collector.getPendingCount());
        assertEquals("each event goes out once", 1, reporter.events.size());
    }

    /** A Reporter that keeps what it is given; events as name@session. */
    private static final class Recorder implements Reporter {
        /**
         * Every report in arrival order, events included; all() and one() search this list.
         */
        final List<Object> reports = new ArrayList<Object>();
        /**
         * Events as name@session strings, so a whole sequence can be compared with a single
         * toString.
         */
        final List<String> events = new ArrayList<String>();

        @Override
        public void report(Event event, String sessionId) {
            // Events go into both lists: into events for the string form, and into reports so that
            // the second test's emptiness check sees them too.
            events.add(event.getName() + "@" + sessionId);
            reports.add(event);
        }

        @Override
        public void report(Callback callback) {
            reports.add(callback);
        }

        @Override
        public void report(AppInfo2 appInfo) {
            reports.add(appInfo);
        }

        @Override
        public void report(DeviceInfo deviceInfo) {
            reports.add(deviceInfo);
        }

        @Override
        public void report(NetworkInfo2 networkInfo) {
            reports.add(networkInfo);
        }

        @Override
        public void report(IdInfo idInfo) {
            reports.add(idInfo);
        }

        @Override
        public void report(SessionInfo sessionInfo) {
            reports.add(sessionInfo);
        }

        @Override
        public void report(LocationInfo locationInfo) {
            reports.add(locationInfo);
        }

        @Override
        public void report(UserIdentity userIdentity) {
            reports.add(userIdentity);
        }

        @Override
        public void report(Map<String, Integer> counts) {
            // Stored as is; one(Map.class) finds it because it is the only Map the recorder
            // receives.
            reports.add(counts);
        }

        <T> List<T> all(Class<T> type) {
            // Filters by runtime type with isInstance, so the cast that follows cannot fail.
            List<T> found = new ArrayList<T>();
            for (Object report : reports) {
                if (type.isInstance(report)) {
                    found.add(type.cast(report));
                }
            }
            return found;
        }

        /** The only report of this type. */
        <T> T one(Class<T> type) {
            List<T> found = all(type);
            // Fails, naming the type, when that kind of report arrived zero times or more than
            // once; a single report is returned.
            assertEquals(type.getSimpleName() + " reports", 1, found.size());
            return found.get(0);
        }
    }
}
