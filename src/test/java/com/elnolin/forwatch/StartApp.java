package com.elnolin.forwatch;

import android.app.Activity;

import com.elnolin.forwatch.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The app's start on its host: the stand-in backend runs, Android (Robolectric) starts the
 * launcher activity and every activity the app starts next, and each screen's texts are printed.
 * Run with {@code mvn -q test -Dtest=StartApp}; the normal test run leaves it out.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.start();
        Activity screen = AppHost.launch(SplashActivity.class);
        while (screen != null) {
            System.out.println("=== " + screen.getClass().getSimpleName());
            System.out.print(AppHost.texts(screen.getWindow().getDecorView()));
            screen = AppHost.next();
        }
    }
}
