package com.elnolin.forwatch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import backend.Backend;

import com.elnolin.forwatch.activity.SplashActivity;
import com.elnolin.forwatch.service.LocationService;
import com.elnolin.forwatch.utils.EvleTixUtil;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;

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
            {"com.elnolin.forwatch.proxy.LiteHttpSingleton", "liteHttp"},
            {"com.elnolin.forwatch.proxy.LiteHttpSingleton", "trailLiteHttp"},
    };

    private AppHost() {
    }

    /**
     * The running stand-in backend (started once per JVM), on a device whose storage is mounted,
     * with the app's static state cleared.
     */
    public static Backend start() {
        for (String[] singleton : SINGLETONS) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (Exception e) {
                throw new IllegalStateException(singleton[0], e);
            }
        }
        // The device: its storage is mounted, as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Android's part of bindService(BIND_AUTO_CREATE): it creates the service and hands its
        // onBind binder to the connection (Robolectric hands on only a binder registered here).
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(LocationService.class, bind).create().get().onBind(bind));
        return Backend.start();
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
     * From the launcher to the main screen, as a person who has seen the intro pages and logs in
     * on the login screen; returns the main screen.
     */
    public static Activity login(String mobile, String password) throws Exception {
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("version_name", EvleTixUtil.getVersionName(RuntimeEnvironment.getApplication()));
        prefs.putString("version_code", String.valueOf(EvleTixUtil.getVersionCode(RuntimeEnvironment.getApplication())));
        prefs.putBoolean("splash", false);
        launch(SplashActivity.class);
        Activity login = next();
        type(login, R.id.et_number, mobile);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        return next();
    }

    public static <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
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
