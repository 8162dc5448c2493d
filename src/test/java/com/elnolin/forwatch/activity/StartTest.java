/*
 * Drives the app's first and later launches and the login form's own checks, against a backend
 * that AppHost.start() brings up before every test. Each test launches an activity through AppHost
 * and then reads the activity it started from AppHost.next(), so a flow is checked by which screen
 * follows which. The second test seeds the stored version name, version code and splash flag
 * before launching. The login test counts backend "login" calls before and after, to show that
 * input the form refuses never reaches the server.
 */
package com.elnolin.forwatch.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.utils.EvleTixUtil;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's start from its launcher, up to the login screen, and the login screen's own checks. */
@RunWith(AppTestRunner.class)
public class StartTest {

    /**
     * Handle returned by AppHost.start(); only the login test reads it, to count login calls.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // Runs before each test, so every test gets the backend that this call returns.
        backend = AppHost.start();
    }

    @Test
    public void firstStartShowsTheIntroPagesThenTheLoginScreen() throws Exception {
        Activity splash = AppHost.launch(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.first_startup).getVisibility());
        ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
        // Four intro pages, so index 3 below is the last one.
        assertEquals(4, pager.getAdapter().getCount());

        // Jumps straight to the last page, then idles so the pager lays out its page views before
        // they are searched.
        pager.setCurrentItem(3);
        AppHost.idle();
        View startup = null;
        // Every page view has a start button; the loop keeps the visible one and fails if a second
        // page also shows it. If none is visible, startup stays null and the click below throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.startup);
            if (button.getVisibility() == View.VISIBLE) {
                assertNull("only the last page has the start button", startup);
                startup = button;
            }
        }
        startup.performClick();

        assertTrue(AppHost.next() instanceof LoginActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterStartWithoutAccountGoesStraightToTheLoginScreen() throws Exception {
        // These three preferences are what this test sets so that the splash treats the start as a
        // later one. It then expects the intro view gone and login next.
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("version_name", EvleTixUtil.getVersionName(RuntimeEnvironment.getApplication()));
        prefs.putString("version_code", String.valueOf(EvleTixUtil.getVersionCode(RuntimeEnvironment.getApplication())));
        prefs.putBoolean("splash", false);

        Activity splash = AppHost.launch(SplashActivity.class);
        assertEquals(View.GONE, splash.findViewById(R.id.first_startup).getVisibility());
        assertTrue(AppHost.next() instanceof LoginActivity);
    }

    @Test
    public void loginRefusesBadInputBeforeAnyRequest() throws Exception {
        Activity login = AppHost.launch(LoginActivity.class);
        EditText number = (EditText) login.findViewById(R.id.et_number);
        EditText password = (EditText) login.findViewById(R.id.et_password);
        // Baseline, so the final check compares against whatever was sent before this test's
        // clicks rather than against zero.
        int sent = backend.calls("login");

        // With an empty number, the number field gets its error.
        AppHost.click(login, R.id.btn_login);
        assertEquals("请输入有效的手机号码", number.getError().toString());

        // Seven digits get the same error. The eleven-digit number below passes, and the check
        // moves on to the empty password.
        AppHost.type(login, R.id.et_number, "1380013");
        AppHost.click(login, R.id.btn_login);
        assertEquals("请输入有效的手机号码", number.getError().toString());

        AppHost.type(login, R.id.et_number, "13800138000");
        AppHost.click(login, R.id.btn_login);
        assertEquals("请输入密码", password.getError().toString());

        // A five-character password is still refused on the form, with a different password error.
        AppHost.type(login, R.id.et_password, "12345");
        AppHost.click(login, R.id.btn_login);
        assertEquals("密码不正确", password.getError().toString());

        // The pause gives any request the clicks might have started time to reach the backend. No
        // new login calls and no next activity mean that every refusal stayed in the app.
        Thread.sleep(200);
        assertEquals(sent, backend.calls("login"));
        assertNull(AppHost.next());
    }
}
