package com.elnolin.forwatch;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jauker.widget.BadgeView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import io.netty.channel.Channel;

import backend.Backend;

import com.elnolin.forwatch.activity.SplashActivity;
import com.elnolin.forwatch.proxy.LiteHttpSingleton;
import com.litesuits.http.LiteHttp;
import com.elnolin.forwatch.socket.SocketConnectManger;
import com.elnolin.forwatch.socket.SocketMessageReceiver;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.service.LocationService;
import com.elnolin.forwatch.utils.EvleTixUtil;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests and in the start: it runs the stand-in backend, starts the activities
 * the app asks for (as Android would), runs the main looper and reads the screen.
 */
public final class AppHost {

    /** Singletons the app keeps in static fields; a new run of the app starts without them. */
    private static final String[][] SINGLETONS = {
            {"com.elnolin.forwatch.user.UserManager", "instance"},
            {"com.elnolin.forwatch.utils.AppManager", "instance"},
            {"com.elnolin.forwatch.talk.ChatDbOperationManager", "mInstance"},
            {"com.elnolin.forwatch.talk.ChatDbOperationManager", "mReceiver"},
            {"com.elnolin.forwatch.talk.ChatDbOperationManager", "mNetStatusReceiver"},
            {"com.elnolin.forwatch.talk.DbManager", "mDbMgr"},
            {"com.elnolin.forwatch.talk.WatchFriendManger", "mIntance"},
            {"com.elnolin.forwatch.socket.SocketGlobal", "mIntance"},
            {"com.elnolin.forwatch.socket.SocketReceiverManager", "mIntance"},
            {"com.elnolin.forwatch.activity.ChatActivity", "instance"},
            {"com.elnolin.forwatch.watch.WatchManager", "instance"},
            {"com.elnolin.forwatch.soft.MiGuManager", "instance"},
            {"com.elnolin.forwatch.fragment.WatchFragment2", "mWatchUserid"},
            {"com.elnolin.forwatch.fragment.WatchFragment2", "watchLocationList"},
            {"com.elnolin.forwatch.proxy.LiteHttpSingleton", "liteHttp"},
            {"com.elnolin.forwatch.proxy.LiteHttpSingleton", "trailLiteHttp"},
            {"com.evletix.sdk.EvletixSDK", "sdk"},
            {"com.elnolin.download.core.service.DownloadService", "DOWNLOAD_DB"},
            {"com.elnolin.download.core.service.DownloadService", "THREAD_POOL"},
            {"com.elnolin.forwatch.user.UpdateManager", "instance"},
            {"app.analytics.SessionProvider", "instance"},
            {"app.analytics.Counters", "instance"},
            {"app.analytics.LocationProvider", "instance"},
    };

    private AppHost() {
    }

    /**
     * The running stand-in backend (started once per JVM), on a device whose storage is mounted,
     * with the app's static state cleared.
     */
    public static Backend start() {
        // A new device: its storage holds nothing of the app yet (the app's download folder is
        // the literal /sdcard/forwatch/download/ on this host).
        delete(new File("/sdcard/forwatch"));
        return restart();
    }

    /** The app's process ends and starts again on the same device: its storage stays. */
    public static Backend restart() {
        end();
        idle(); // the answers that came in run against the old state
        closeSocket();
        dropReceivers();
        for (String[] singleton : SINGLETONS) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (Exception e) {
                throw new IllegalStateException(singleton[0], e);
            }
        }
        SERVICES.clear();
        ACTIVITIES.clear();
        COVERED.clear();
        // The device: its storage is mounted, as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Android's part of bindService(BIND_AUTO_CREATE): it creates the service and hands its
        // onBind binder to the connection (Robolectric hands on only a binder registered here).
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, LocationService.class);
        // The same instance then takes the app's startService commands (startServices).
        ServiceController<LocationService> location = Robolectric.buildService(LocationService.class, bind).create();
        SERVICES.put(LocationService.class.getName(), location);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), location.get().onBind(bind));
        return Backend.start();
    }

    /**
     * The app's process ends (also when a test ends, from AppTestRunner, before Robolectric clears
     * the main looper): its HTTP requests in flight finish, so that no answer reaches the next run.
     */
    public static void end() {
        for (String name : new String[] {"liteHttp", "trailLiteHttp"}) {
            try {
                Object http = field(LiteHttpSingleton.class, name).get(null);
                if (http != null) {
                    ExecutorService requests = (ExecutorService) field(LiteHttp.class, "executor").get(http);
                    requests.shutdown();
                    requests.awaitTermination(10, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The app's process ends and starts again, and the person opens it from the launcher: its first screen. */
    public static Activity relaunch() throws Exception {
        restart();
        launch(SplashActivity.class);
        return next();
    }

    /**
     * The previous run's connection to the stand-in chat server ends, with its events and its
     * reconnect timer, before a new run starts (Robolectric hands broadcasts of an old context to
     * the receivers of the new run).
     */
    private static void closeSocket() {
        try {
            SocketConnectManger old = SocketConnectManger.manager;
            if (old == null) {
                return;
            }
            SocketMessageReceiver receiver = (SocketMessageReceiver) field(ChatDbOperationManager.class, "mReceiver").get(null);
            Timer timer = receiver == null ? null : (Timer) field(SocketMessageReceiver.class, "mTimer").get(receiver);
            if (timer != null) {
                timer.cancel();
            }
            ((ExecutorService) field(SocketConnectManger.class, "executor").get(old)).shutdownNow();
            Channel channel = (Channel) field(SocketConnectManger.class, "channel").get(old);
            if (channel != null) {
                channel.close().awaitUninterruptibly(5000);
                // its close events run on its loop before this task
                channel.eventLoop().submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).awaitUninterruptibly(5000);
            }
            old.destroy();
            Global.setChangeServerSuccess(false);
            idle();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The receivers the previous run registered go with its process; the host's application
     * object stays, so they are unregistered here (the run's own start registers them again).
     */
    private static void dropReceivers() {
        for (String name : new String[] {"mReceiver", "mNetStatusReceiver"}) {
            try {
                android.content.BroadcastReceiver receiver =
                        (android.content.BroadcastReceiver) field(ChatDbOperationManager.class, name).get(null);
                if (receiver != null) {
                    RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
                }
            } catch (IllegalArgumentException e) {
                // registered with an earlier test's application
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The MD5 hex of a password, as the app stores and sends it. */
    public static String md5(String password) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * From the launcher to the screen a later start (intro pages seen) leads to without a stored
     * account: the login screen.
     */
    public static Activity loginScreen() throws Exception {
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("version_name", EvleTixUtil.getVersionName(RuntimeEnvironment.getApplication()));
        prefs.putString("version_code", String.valueOf(EvleTixUtil.getVersionCode(RuntimeEnvironment.getApplication())));
        prefs.putBoolean("splash", false);
        launch(SplashActivity.class);
        return next();
    }

    /**
     * From the launcher to the main screen, as a person who has seen the intro pages and logs in
     * on the login screen; returns the main screen.
     */
    public static Activity login(String mobile, String password) throws Exception {
        Activity login = loginScreen();
        type(login, R.id.et_number, mobile);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        return next();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // Android pauses and stops the activity the new one covers.
        Activity top = top();
        if (top != null && COVERED.add(top)) {
            ACTIVITIES.get(top).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        ACTIVITIES.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The activities the host started, in order, with their controllers, for Android's part when they go. */
    private static final Map<Activity, ActivityController<? extends Activity>> ACTIVITIES =
            new LinkedHashMap<Activity, ActivityController<? extends Activity>>();
    /** Those of them that a later one covers: paused and stopped. */
    private static final Set<Activity> COVERED = new HashSet<Activity>();

    /** The last started activity that is not going: the one the person sees. */
    private static Activity top() {
        Activity top = null;
        for (Activity started : ACTIVITIES.keySet()) {
            if (!started.isFinishing()) {
                top = started;
            }
        }
        return top;
    }

    /**
     * Android's part when an activity goes (it finished, or its task was closed): pause, the one it
     * covered comes back (onRestart, onStart, onResume), stop, destroy.
     */
    public static void close(Activity activity) {
        ActivityController<? extends Activity> controller = ACTIVITIES.remove(activity);
        boolean shown = !COVERED.remove(activity);
        if (shown) {
            controller.pause();
        }
        Activity below = top();
        if (below != null && COVERED.remove(below)) {
            ACTIVITIES.get(below).restart().resume();
        }
        if (shown) {
            controller.stop();
        }
        controller.destroy();
        idle();
    }

    /** Android's part when {@code top} has finished over {@code below}: top goes and below comes back. */
    public static void back(Activity top, Activity below) {
        close(top);
        if (COVERED.remove(below)) {
            ACTIVITIES.get(below).restart().resume();
        }
        idle();
    }

    /** Starts the activity the app asked for last (waiting up to 5 s for it), or returns null. */
    @SuppressWarnings("unchecked")
    public static Activity next() throws Exception {
        final Intent[] intent = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return intent[0] != null;
            }
        }, 5000);
        if (intent[0] == null) {
            return null;
        }
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent[0].getComponent().getClassName());
        return launch(activity, intent[0]);
    }

    /** The services the host created, by class: Android creates a service once and hands it every start. */
    private static final Map<String, ServiceController<? extends Service>> SERVICES =
            new HashMap<String, ServiceController<? extends Service>>();

    /**
     * Android's part of startService: creates (once) and starts each service the app asked for since
     * the last call. What the services post to the main looper runs when the caller idles. Then
     * that of stopService: a service the app stopped goes (the bound LocationService stays), and
     * ActivityManager lists those that run.
     */
    @SuppressWarnings("unchecked")
    public static void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!name.equals(LocationService.class.getName()) && SERVICES.containsKey(name)) {
                SERVICES.remove(name).destroy();
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(LocationService.class.getName()) && intent.getAction() == null && intent.getExtras() == null) {
                continue; // MainActivity's bindService, which Robolectric lists among the starts: no start command
            }
            ServiceController<? extends Service> service = SERVICES.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                SERVICES.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        java.util.List<android.app.ActivityManager.RunningServiceInfo> running =
                new java.util.ArrayList<android.app.ActivityManager.RunningServiceInfo>();
        for (String name : SERVICES.keySet()) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = new android.content.ComponentName(RuntimeEnvironment.getApplication(), name);
            info.started = true;
            running.add(info);
        }
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The running instance of a service the host created, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = SERVICES.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (answers of servers come from other threads). */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds (10 s at most) and fails otherwise. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        assertTrue(what, idleUntil(condition, 10000));
    }

    /** Waits until the latest toast says this. */
    public static void untilToast(final String text) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(toast());
            }
        }, 10000);
        assertEquals(text, toast());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown TextView under root with exactly this text, or null. */
    public static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of this type under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The red dot the app put on this view. */
    public static TextView badge(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof BadgeView) {
                return (TextView) parent.getChildAt(i);
            }
        }
        throw new AssertionError("no red dot on the view");
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lays the window's views out on a 1080x1920 screen, as the phone draws them (lists make their rows). */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The texts a person sees on this view and its visible children, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
