/*
 * These tests drive the watch settings screen through the real activities against the test
 * backend, which records the calls it receives and holds the accounts, watches and bindings. Each
 * test creates accounts and watches on the backend, binds them, logs in and taps the selected
 * watch's head to reach the settings screen. They check the screen through its views, the toasts
 * it shows and the intents it starts. They then check the result in the backend state: guardians,
 * profile fields, head URL and mark names. Answers from the server arrive asynchronously, so the
 * checks wait on polled conditions rather than asserting at once.
 */
package com.elnolin.forwatch.watch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.EditMarkNameActivity;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.activity.WatchBindToContactActivity;
import com.elnolin.forwatch.activity.WatchSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch settings screen: profile, avatar, guardians and unbinding. */
@RunWith(AppTestRunner.class)
public class WatchSettingsTest {

    /**
     * Set again before every test, so each test builds its accounts and watches on the backend
     * that AppHost.start returned for it.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = AppHost.start();
    }

    /** Logs in as this account and taps the selected watch's head. */
    private Activity openSettings(State.Account account) throws Exception {
        // Watches.login returns only after the watch tab's gallery holds as many items as the
        // account has watches and the loading view is gone, so the head tapped next is already
        // there.
        Activity main = Watches.login(backend, account);
        Watches.tapSelectedHead(main);
        Activity settings = AppHost.next();
        // Fails early with a plain assertion if the tap opened some other screen, rather than at a
        // later cast or view lookup.
        assertTrue(settings instanceof WatchSettingsActivity);
        return settings;
    }

    /**
     * The confirmation dialogs in these tests are PopupWindows rather than Dialogs, so they are
     * read through the application shadow's latest popup.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void unbindingDropsTheWatchAndReturnsToTheWatchTab() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Watch watch = Watches.watch(backend, "小明", true);
        // The binding is made before login, so the first watch list the app loads already holds
        // this watch.
        backend.state.bind(watch.userid, account.userid);
        Activity main = Watches.login(backend, account);
        Watches.tapSelectedHead(main);
        Activity settings = AppHost.next();

        AppHost.click(settings, R.id.btn_unbind);
        View dialog = popup().getContentView();
        // The confirmation text must carry the watch's name, taken from the name given to
        // Watches.watch.
        assertEquals("解除绑定后，将无法对小明实时监护。", ((TextView) dialog.findViewById(R.id.tv_dialog)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        // Watches.waitFor polls for up to 5000 ms and throws "timed out" if the toast never
        // appears.
        Watches.waitFor(Watches.toastIs("解绑成功!"));
        // This account was the watch's only guardian, so after a successful unbind the watch has
        // none left.
        assertTrue(watch.guardians().isEmpty());

        // MainActivity with FLAG_ACTIVITY_CLEAR_TOP: Android closes the screens above and starts it anew
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The default of -1 makes a missing "type" extra fail instead of reading as 0.
        assertEquals(0, back.getIntExtra("type", -1));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The test closes both screens itself, as the clearing flag would, and only then takes the
        // freshly started MainActivity.
        AppHost.close(settings);
        AppHost.close(main);
        final Activity tab = AppHost.next();
        assertTrue(tab instanceof MainActivity);
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The new tab loads its list asynchronously, so the test waits for the bind entry
                // before checking that the list is hidden.
                return tab.findViewById(R.id.ll_bind_watch).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, tab.findViewById(R.id.ll_watchlist).getVisibility());
    }

    @Test
    public void theProfileIsEditedAndSavedAndTheGuardiansShown() throws Exception {
        final State.Account account = Watches.account(backend, "妈妈");
        final State.Account father = Watches.account(backend, "爸爸");
        State.Watch watch = Watches.watch(backend, "小明", true);
        backend.state.bind(watch.userid, account.userid);
        // Two guardians are bound, so the guardian list must show two rows in binding order.
        backend.state.bind(watch.userid, father.userid);
        final Activity settings = openSettings(account);

        // Each row gives the nickname and then the mobile, one per line. The comparison is exact,
        // so the order and the trailing newline both count.
        final String guardians = "妈妈\n" + account.mobile + "\n爸爸\n" + father.mobile + "\n";
        // The result of idleUntil is ignored, so the assertEquals below fails with the list's
        // actual text.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Watches.rows((ListView) settings.findViewById(R.id.guardian_list)).equals(guardians);
            }
        }, 5000);
        assertEquals(guardians, Watches.rows((ListView) settings.findViewById(R.id.guardian_list)));
        assertEquals("小明", AppHost.text(settings, R.id.et_name));
        assertEquals(watch.mobile(), AppHost.text(settings, R.id.et_phone_number));
        // The name field stays read-only until the edit button switches the form into edit mode.
        assertFalse(settings.findViewById(R.id.et_name).isEnabled());

        // The same button toggles the mode. Its label changes here and changes back after a
        // successful save.
        AppHost.click(settings, R.id.btn_upload_course);
        assertEquals("完成", AppHost.text(settings, R.id.btn_upload_course));
        AppHost.type(settings, R.id.et_name, "小明明");
        AppHost.type(settings, R.id.et_age, "8");
        ((Spinner) settings.findViewById(R.id.spinner)).setSelection(1);
        // Lets the spinner's selection listener run before the count is taken.
        AppHost.idle();
        // The count is taken before the invalid save, so the check below proves that the rejected
        // number sent no request.
        int saves = backend.calls("set_watch_dev_info");
        // A ten-digit number fails the app's phone check. The app shows a toast and sends nothing.
        AppHost.type(settings, R.id.et_phone_number, "1390000123");
        AppHost.click(settings, R.id.btn_upload_course);
        assertEquals("请输入正确的手机号。", AppHost.toast());
        assertEquals(saves, backend.calls("set_watch_dev_info"));

        // The backend hands out a number that the app's phone check accepts.
        String number = backend.newMobile();
        AppHost.type(settings, R.id.et_phone_number, number);
        AppHost.click(settings, R.id.btn_upload_course);
        Watches.waitFor(Watches.toastIs("设置手表信息成功！"));
        // Once the save succeeds, the label returns to its edit text, which means the form left
        // edit mode.
        assertEquals("编辑", AppHost.text(settings, R.id.btn_upload_course));
        assertEquals("小明明", watch.name());
        assertEquals(number, watch.mobile());
        assertEquals("8", watch.age());
        assertEquals("1", watch.sex());
    }

    @Test
    public void theAvatarPickedAndCroppedBecomesTheWatchsHead() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        final State.Watch watch = Watches.watch(backend, "小明", true);
        backend.state.bind(watch.userid, account.userid);
        Activity settings = openSettings(account);

        // Tapping the head starts a gallery pick for a result; the test plays the gallery's part.
        AppHost.click(settings, R.id.iv_head);
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the gallery hands back a picture on the device
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        // A real JPEG is written because the app goes on to hand this file to the crop step.
        writePicture(picture, Color.RED);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // the system crop writes the square it cut to the file the app named
        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request must point at the picked file itself.
        assertEquals(picture.getPath(), crop.getData().getPath());
        // The app names the output file in EXTRA_OUTPUT. The test writes a blue picture there, as
        // the system crop would.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(output.getPath()), Color.BLUE);
        // The result intent is empty, so the app must read the cropped picture from the file it
        // named and not from the intent.
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent());

        Watches.waitFor(Watches.toastIs("上传头像成功！"));
        String url = watch.headUrl();
        // The URL must start with the backend's head path followed by "watch", the watch's userid
        // and "_". The assertion message shows the actual URL.
        assertTrue(url, url.startsWith("http://appdev.example:9029/head/watch" + watch.userid + "_"));
        // Fetching the URL and reading at least one byte shows that the uploaded picture is really
        // stored and can be served.
        InputStream in = new URL(url).openStream();
        assertTrue(in.read() >= 0);
        in.close();
    }

    @Test
    public void theWatchIsSharedWithAnotherGuardianFoundByPhone() throws Exception {
        State.Account account = Watches.account(backend, "妈妈");
        State.Account grandpa = Watches.account(backend, "爷爷");
        State.Account father = Watches.account(backend, "爸爸");
        // Grandma is no friend of this account, so she can only be found by her phone number.
        final State.Account grandma = Watches.account(backend, "奶奶");
        final State.Watch watch = Watches.watch(backend, "小明", true);
        backend.state.bind(watch.userid, account.userid);
        // Grandpa already guards the watch, so his row must be marked as bound.
        backend.state.bind(watch.userid, grandpa.userid);
        backend.contacts.befriend(account.userid, grandpa.userid);
        backend.contacts.befriend(account.userid, father.userid);
        Activity main = Watches.login(backend, account);
        // Waits until both friends are in the address book before opening the share screen, whose
        // list is expected to hold exactly them.
        Watches.waitForAddressBook(main, "爸爸");
        Watches.waitForAddressBook(main, "爷爷");
        Watches.tapSelectedHead(main);
        Activity settings = AppHost.next();

        AppHost.click(settings, R.id.btn_bind_to_user);
        final Activity share = AppHost.next();
        assertTrue(share instanceof WatchBindToContactActivity);
        final ListView contacts = (ListView) share.findViewById(R.id.contact_list);
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows means the two friends and not Grandma.
                return contacts.getAdapter().getCount() == 2;
            }
        });
        // my friends, those already guarding the watch marked
        assertEquals("爸爸\n绑定\n", bindRow(contacts, 0, "爸爸"));
        assertEquals("爷爷\n已绑定\n", bindRow(contacts, 1, "爷爷"));

        // This entry opens the popup for binding someone by phone number.
        AppHost.click(share, R.id.ll_bind);
        View dialog = popup().getContentView();
        ((EditText) dialog.findViewById(R.id.valitate)).setText(grandma.mobile);
        dialog.findViewById(R.id.btn_confirm).performClick();
        Watches.waitFor(Watches.toastIs("绑定成功！"));
        assertTrue(backend.state.watchesOf(grandma.userid).contains(watch));
        // Three guardians: this account, Grandpa and now Grandma.
        assertEquals(3, watch.guardians().size());
    }

    /** The texts of a row of the share list (its name and its bind button). */
    private static String bindRow(ListView list, int position, String name) {
        // A null convertView makes the adapter build a fresh row, which works even for rows that
        // are not on the screen.
        View row = list.getAdapter().getView(position, null, list);
        // Checking the name at this position pins down the order of the list.
        assertEquals(name, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        return AppHost.texts(row);
    }

    @Test
    public void theMarkNameIsSavedToTheServerAndShownInTheWatchTab() throws Exception {
        final State.Account account = Watches.account(backend, "妈妈");
        final State.Watch watch = Watches.watch(backend, "小明", true);
        backend.state.bind(watch.userid, account.userid);
        final Activity main = Watches.login(backend, account);
        // Waits until the watch appears in the address book, so the later refetch has a list to
        // change.
        Watches.waitForAddressBook(main, "小明");
        Watches.tapSelectedHead(main);
        Activity settings = AppHost.next();
        // With no mark name set yet, the watch's own name is shown.
        assertEquals("小明", AppHost.text(settings, R.id.tv_byname));

        AppHost.click(settings, R.id.ib_edit_markname);
        Activity edit = AppHost.next();
        assertTrue(edit instanceof EditMarkNameActivity);
        AppHost.type(edit, R.id.et_group_name, "儿子");
        // The count of calls named "2013" is taken before the save, so the wait below can see a
        // new one.
        final int books = backend.calls("2013");
        AppHost.click(edit, R.id.bt_complete);
        Watches.waitFor(Watches.toastIs("修改成功"));
        // After saving, the editor finishes itself.
        assertTrue(edit.isFinishing());
        // saved to the watch server, whose answer has the app fetch its address book again
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the server stored the mark name for this account, and at least
                // one new "2013" call arrived.
                return "儿子".equals(watch.markName(account.userid)) && backend.calls("2013") > books;
            }
        });

        // the editor's answer comes back to the settings screen, which shows it
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The settings screen shows the new mark name only after it receives the editor's result.
        assertEquals("儿子", AppHost.text(settings, R.id.tv_byname));
        AppHost.close(edit);
        // Goes back to the main screen, whose tab must then show the mark name in place of the
        // name.
        AppHost.back(settings, main);
        Watches.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Watches.names(main).equals("儿子\n");
            }
        });
    }

    private static void writePicture(File file, int color) throws Exception {
        // Creates the parent directories so that the output stream can open the file.
        file.getParentFile().mkdirs();
        // A 300×300 bitmap filled with one colour and compressed as a JPEG at quality 90; the
        // colours only tell the picked picture from the cropped one.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }
}
