/*
 * Tests the commands the app sends to a bound watch: the contact firewall switch, app permissions,
 * the SMS settings, one-key dial and one-key listen. Each change goes to the server through the
 * backend and, when the watch has a number, is also texted to it; Robolectric's ShadowSmsManager
 * records that text and lastSms reads it as "number: text". Shared steps sit in helpers: confirm
 * answers the titled alert, settle waits out the loading dialog, and answerSmsPrompt answers the
 * popup asking whether to text the watch. The SMS settings screen decides whether that popup
 * appears at all, and each kind of command keeps its own answer.
 */
package com.elnolin.forwatch.watch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.account.AccountTab;
import com.elnolin.forwatch.activity.WatchAppManageActivity;
import com.elnolin.forwatch.activity.WatchCmdSettingActivity;
import com.elnolin.forwatch.activity.WatchListenActivity;
import com.elnolin.forwatch.activity.WatchSettingsActivity;
import com.elnolin.forwatch.fragment.LocationFragment;
import com.elnolin.forwatch.fragment.TrailFragment;
import com.leaking.slideswitch.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.Backend;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch's commands: contact firewall, app permissions, the SMS settings, one-key dial and listen. */
@RunWith(AppTestRunner.class)
public class WatchCommandTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = AppHost.start();
        // The shadow keeps the last sent message on the default SmsManager; clearing it here makes
        // a null lastSms mean nothing was sent during this test.
        sms().clearLastSentTextMessageParams();
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** The last SMS the phone sent, as "number: text", or null. */
    private static String lastSms() {
        // Only the most recent message is kept, so a test sees just the last command sent.
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        return sent == null ? null : sent.getDestinationAddress() + ": " + sent.getText();
    }

    private static void waitForSms(final String expected) throws Exception {
        // Polls until the expected text is the last SMS; the assertion after the wait repeats the
        // check so the test fails here if it never matched.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(lastSms());
            }
        }, 5000);
        assertEquals(expected, lastSms());
    }

    private State.Watch boundWatch(State.Account account) {
        // true gives the watch a number, so SMS commands can reach it; the bind goes straight into
        // backend state.
        State.Watch watch = Watches.watch(backend, "小明", true);
        backend.state.bind(watch.userid, account.userid);
        return watch;
    }

    /** Waits until the screen's progress dialog (its request running) has gone. */
    private static void settle() throws Exception {
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes when no dialog has been shown at all or the latest one is closed, so
                // screens without a request pass at once.
                return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    private static void confirm(String title) {
        // The title check makes sure the alert being confirmed is the one the step expects.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // Idling after the positive click lets the work it starts run before the caller goes on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static PopupWindow popup() {
        // Only the latest popup is tracked, so callers compare references to tell whether a new
        // one appeared.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The app's "send the watch its SMS now?" prompt (once it shows): answers it. */
    private static void answerSmsPrompt(boolean send) throws Exception {
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The checkbox picks out the SMS prompt from any other popup the screen shows.
                return popup() != null && popup().isShowing() && popup().getContentView().findViewById(R.id.checkbox) != null;
            }
        });
        View view = popup().getContentView();
        // The prompt text is compared with the app's dialog_watch_cmd string resource, so the
        // check follows that resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_watch_cmd),
                ((TextView) view.findViewById(R.id.tv_dialog)).getText().toString());
        // btn_ok sends the SMS, btn_cancel declines; later tests show the answer is remembered per
        // command.
        view.findViewById(send ? R.id.btn_ok : R.id.btn_cancel).performClick();
        AppHost.idle();
    }

    private Activity openSettings(Activity main) throws Exception {
        // Opens the selected watch's settings; settle waits for the load so the switch shows the
        // server's state.
        Watches.tapSelectedHead(main);
        Activity settings = AppHost.next();
        assertTrue(settings instanceof WatchSettingsActivity);
        settle();
        return settings;
    }

    @Test
    public void theContactFirewallIsSetAndTheWatchToldBySms() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        final State.Watch watch = boundWatch(account);
        Activity main = Watches.login(backend, account);
        Activity settings = openSettings(main);
        ToggleButton slide = (ToggleButton) settings.findViewById(R.id.btn_slide);
        // The firewall starts off on a new watch.
        assertFalse(slide.getToggleState());

        // Order matters: switch, confirm alert, then SMS prompt, each appearing only after the
        // previous step.
        slide.performClick();
        confirm("手表防火墙开启关闭");
        answerSmsPrompt(true);
        // The server update is asynchronous, so the test polls the watch's firewall flag.
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watch.firewall();
            }
        });
        // The firewall command is #zmwf# followed by account id, watch id and 1 for on; account 7
        // and watch 9 give "#zmwf#7,9,1" to the watch's number.
        assertEquals(watch.mobile() + ": #zmwf#" + account.userid + "," + watch.userid + ",1", lastSms());
        // Called directly rather than waited for, since the success toast must already be shown by
        // now.
        assertTrue(Watches.toastIs("打开成功！").call());

        // opened again, the switch reads the server's state
        AppHost.close(settings);
        settings = openSettings(main);
        assertTrue(((ToggleButton) settings.findViewById(R.id.btn_slide)).getToggleState());
    }

    /** A watch without a number can't be told by SMS: only the failure shows and the switch goes back. */
    @Test
    public void aFirewallChangeNoSmsCanCarryIsShownAsFailed() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch watch = Watches.watch(backend, "小明", false);
        backend.state.bind(watch.userid, account.userid);
        Activity main = Watches.login(backend, account);
        Activity settings = openSettings(main);
        ToggleButton slide = (ToggleButton) settings.findViewById(R.id.btn_slide);
        // Clears earlier toasts so showedToast below sees only this change's messages.
        ShadowToast.reset();

        slide.performClick();
        confirm("手表防火墙开启关闭");
        answerSmsPrompt(true);
        Watches.waitFor(Watches.toastIs("打开失败！"));
        assertFalse(ShadowToast.showedToast("打开成功！"));
        // The switch is back off after the failure.
        assertFalse(slide.getToggleState());
    }

    @Test
    public void appPermissionsAreChangedAndTheWatchToldBySms() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch watch = boundWatch(account);
        // Two apps installed by id and name before login so the permissions list shows both.
        watch.install("A100", "计算器");
        watch.install("A200", "打地鼠");
        Activity main = Watches.login(backend, account);
        // Cell 8 of the main grid opens the app permissions screen.
        Watches.cell(main, 8);
        Activity apps = AppHost.next();
        assertTrue(apps instanceof WatchAppManageActivity);
        settle();
        ListView list = (ListView) apps.findViewById(R.id.app_list);
        // endsWith lets other rows come before the two installed apps.
        assertTrue(Watches.rows(list).endsWith("计算器\n打地鼠\n"));
        // Installed apps start allowed.
        assertTrue(toggleOf(list, "打地鼠").getToggleState());

        toggleOf(list, "打地鼠").performClick();
        // The save button appears only once a switch has changed.
        assertEquals(View.VISIBLE, apps.findViewById(R.id.btn_upload_course).getVisibility());
        AppHost.click(apps, R.id.btn_upload_course);
        // The alert title carries its trailing space, matched exactly.
        confirm("应用权限更新 ");
        // The save request finishes before the SMS prompt is looked for.
        settle();
        answerSmsPrompt(true);

        // Only the toggled app lost permission; the other is untouched.
        assertFalse(watch.allowed("A200"));
        assertTrue(watch.allowed("A100"));
        // The app command carries just account and watch ids, no on/off flag.
        assertEquals(watch.mobile() + ": #zmwa#" + account.userid + "," + watch.userid, lastSms());
        assertEquals("设置成功。", AppHost.toast());
        // After saving, the save button hides again.
        assertEquals(View.GONE, apps.findViewById(R.id.btn_upload_course).getVisibility());
    }

    /** The switch on the row of this app. */
    private static ToggleButton toggleOf(ListView list, String app) {
        // Only rows with created views are searched, so the app must be on screen; a missing row
        // fails the test with its name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.tv_name);
            if (name != null && name.getText().toString().equals(app)) {
                return (ToggleButton) row.findViewById(R.id.tb_onoff);
            }
        }
        throw new AssertionError("no row " + app);
    }

    /** From the account tab's row "设置". */
    private static Activity openSmsSettings(Activity main) throws Exception {
        // Taps the account tab row by its label.
        AccountTab.tap(main, "设置");
        Activity settings = AppHost.next();
        assertTrue(settings instanceof WatchCmdSettingActivity);
        return settings;
    }

    /** The switches of the SMS settings screen, by their row's name. */
    private static ToggleButton smsSwitch(Activity settings, String name) {
        // Same search as toggleOf, keyed on the itemtext label and returning the row's btn_slide
        // switch.
        ListView list = (ListView) settings.findViewById(R.id.lv_account_settings);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.itemtext);
            if (text != null && text.getText().toString().equals(name)) {
                return (ToggleButton) row.findViewById(R.id.btn_slide);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void theSmsSettingsPersistAndSendTheFirewallCommandWithoutAsking() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch watch = boundWatch(account);
        Activity main = Watches.login(backend, account);

        Activity settings = openSmsSettings(main);
        // All three SMS switches start off.
        assertFalse(smsSwitch(settings, "应用权限").getToggleState());
        assertFalse(smsSwitch(settings, "课程表").getToggleState());
        assertFalse(smsSwitch(settings, "通讯录防火墙").getToggleState());
        smsSwitch(settings, "通讯录防火墙").performClick();
        AppHost.close(settings);
        settings = openSmsSettings(main);
        // The firewall switch stays on after the screen is closed and reopened, while the others
        // stay off.
        assertTrue(smsSwitch(settings, "通讯录防火墙").getToggleState());
        assertFalse(smsSwitch(settings, "应用权限").getToggleState());
        AppHost.close(settings);

        // Returns to the watch tab so the selected watch's settings can be opened.
        AppHost.click(main, R.id.main_tab_watch);
        Activity watchSettings = openSettings(main);
        // Kept to show afterwards that no new prompt popup appeared.
        PopupWindow before = popup();
        ((ToggleButton) watchSettings.findViewById(R.id.btn_slide)).performClick();
        confirm("手表防火墙开启关闭");
        // With the switch on, the SMS goes out right after the confirm, without the prompt.
        assertEquals(watch.mobile() + ": #zmwf#" + account.userid + "," + watch.userid + ",1", lastSms());
        assertTrue(before == popup() || !popup().isShowing());
    }

    @Test
    public void oneKeyDialCallsTheWatchsNumber() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch watch = boundWatch(account);
        Activity main = Watches.login(backend, account);

        // Cell 2 is one-key dial: it starts an ACTION_CALL intent for tel: plus the watch's
        // number.
        Watches.cell(main, 2);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + watch.mobile(), call.getDataString());
    }

    @Test
    public void oneKeyListenSendsTheWatchItsCommand() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch watch = boundWatch(account);
        Activity main = Watches.login(backend, account);

        // Cell 3 opens the listen screen.
        Watches.cell(main, 3);
        Activity listen = AppHost.next();
        assertTrue(listen instanceof WatchListenActivity);
        AppHost.click(listen, R.id.btn_listen);
        // The listen command ends with the account's own mobile, the number the toast says the
        // watch will call back.
        assertEquals(watch.mobile() + ": #zmwl#" + account.userid + "," + watch.userid + "," + account.mobile, lastSms());
        assertEquals("监听指令已发送，请注意接听手表的回拨电话。", AppHost.toast());
    }

    @Test
    public void theListenScreenAlsoOpensFromTheLocationAndTrailScreens() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch watch = boundWatch(account);
        Activity main = Watches.login(backend, account);
        // Cell 0 opens the location screen, a FragmentActivity holding the location and trail
        // fragments.
        Watches.cell(main, 0);
        FragmentActivity lbs = (FragmentActivity) AppHost.next();

        listenButton(lbs, LocationFragment.class).performClick();
        assertListenFor(watch);
        // Switching to the trail tab brings up TrailFragment, whose button is tested the same way.
        AppHost.click(lbs, R.id.lbs_tab_trail);
        listenButton(lbs, TrailFragment.class).performClick();
        assertListenFor(watch);
    }

    private static View listenButton(FragmentActivity lbs, Class<? extends Fragment> screen) {
        // Searches the attached fragments for the one of the wanted class and takes its btn_call
        // view.
        for (Fragment fragment : lbs.getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.btn_call);
            }
        }
        throw new AssertionError("no " + screen.getSimpleName());
    }

    private static void assertListenFor(State.Watch watch) {
        Intent listen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Checks the started intent, not a running screen: target class and the watch_number and
        // watchUserid extras.
        assertEquals(WatchListenActivity.class.getName(), listen.getComponent().getClassName());
        assertEquals(watch.mobile(), listen.getStringExtra("watch_number"));
        assertEquals(String.valueOf(watch.userid), listen.getStringExtra("watchUserid"));
    }

    /** Toggles the row of this app on the permissions screen, saves and confirms. */
    private void changeAndSave(Activity apps, String app) throws Exception {
        // Toggle, save, confirm the alert, then wait out the request; the caller decides how the
        // SMS prompt is handled.
        toggleOf((ListView) apps.findViewById(R.id.app_list), app).performClick();
        AppHost.click(apps, R.id.btn_upload_course);
        confirm("应用权限更新 ");
        settle();
    }

    @Test
    public void eachSmsPromptAnswerIsKeptUnderItsOwnSwitch() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        final State.Watch watch = boundWatch(account);
        watch.install("A100", "计算器");
        Activity main = Watches.login(backend, account);
        // Built once and reused to check both permission saves.
        String appCommand = watch.mobile() + ": #zmwa#" + account.userid + "," + watch.userid;

        // permissions: the first save asks; "send" keeps sending
        Watches.cell(main, 8);
        Activity apps = AppHost.next();
        settle();
        changeAndSave(apps, "计算器");
        answerSmsPrompt(true);
        assertEquals(appCommand, lastSms());
        AppHost.close(apps);

        // the firewall asks on its own; "don't send" keeps the watch uninformed
        sms().clearLastSentTextMessageParams();
        Activity settings = openSettings(main);
        ToggleButton slide = (ToggleButton) settings.findViewById(R.id.btn_slide);
        slide.performClick();
        confirm("手表防火墙开启关闭");
        // Declining still lets the server change go through, as the wait on the firewall flag
        // shows.
        answerSmsPrompt(false);
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watch.firewall();
            }
        });
        // Kept to show the second firewall change opens no new prompt.
        PopupWindow answered = popup();
        slide.performClick();
        confirm("手表防火墙开启关闭");
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !watch.firewall();
            }
        });
        // Same popup object and hidden: the declined answer was reused without asking again.
        assertTrue(answered == popup() && !answered.isShowing());
        assertNull(lastSms());
        AppHost.close(settings);

        // permissions still send, without asking
        Watches.cell(main, 8);
        apps = AppHost.next();
        settle();
        // The permissions answer from earlier still applies: the SMS goes out with no prompt,
        // apart from the firewall's.
        changeAndSave(apps, "计算器");
        waitForSms(appCommand);
        assertTrue(watch.allowed("A100"));
    }

    @Test
    public void aWatchWithoutNumberIsNeitherCalledNorSentCommands() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch watch = Watches.watch(backend, "小明", false);
        backend.state.bind(watch.userid, account.userid);
        Activity main = Watches.login(backend, account);

        // Without a number, dialing only shows the empty-number toast and starts nothing.
        Watches.cell(main, 2);
        assertEquals("手表电话号码为空！", AppHost.toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        Watches.cell(main, 3);
        Activity listen = AppHost.next();
        // Listening likewise stops at the same toast.
        AppHost.click(listen, R.id.btn_listen);
        assertEquals("手表电话号码为空！", AppHost.toast());
        AppHost.close(listen);

        // the firewall is set on the server, but the switch rolls back as the watch cannot be told
        Activity settings = openSettings(main);
        ToggleButton slide = (ToggleButton) settings.findViewById(R.id.btn_slide);
        slide.performClick();
        confirm("手表防火墙开启关闭");
        answerSmsPrompt(true);
        // The failure toast shows, the switch is off again, and no SMS was sent.
        assertEquals("打开失败！", AppHost.toast());
        assertFalse(slide.getToggleState());
        assertNull(lastSms());
    }
}
