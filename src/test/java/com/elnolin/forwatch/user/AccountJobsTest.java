/*
 * Robolectric tests take each account job from the app's screens through AppHost helpers against a
 * backend from AppHost.start. They check both what the screen shows (toasts, started activities,
 * popups) and what the backend recorded (accounts, call counts, SMS codes). setUp gives each test
 * a fresh backend and a new mobile number. Screen changes are followed with AppHost.next. The
 * helpers at the end open the account tab and the settings list, click settings rows by position
 * (1 nickname, 3 cache, 4 chat history, the last row log out), answer the app's question popup and
 * build test images with ImageIO.
 */
package com.elnolin.forwatch.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.AccountSettingsActivity;
import com.elnolin.forwatch.activity.AlterNicknameActivity;
import com.elnolin.forwatch.activity.LoginActivity;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.activity.ModifyPasswordActivity;
import com.elnolin.forwatch.activity.RegisterActivity;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatMsg;
import com.elnolin.forwatch.utils.DataKeeper;
import com.elnolin.forwatch.utils.PathUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs, each from the app's start against the stand-in backend: register, log in,
 * auto-login, reset the password, nickname, avatar, clear cache and chat history, log out, and
 * the forced re-login.
 */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    /**
     * Plain password typed on screen; the backend is always given AppHost.md5 of it.
     */
    private static final String PASSWORD = "secret1";

    private Backend backend;
    private String mobile;

    @Before
    public void setUp() {
        backend = AppHost.start();
        // A new number per test, so no account exists for it until the test adds one.
        mobile = backend.newMobile();
    }

    @Test
    public void registerWithAnSmsCode() throws Exception {
        Activity register = open(AppHost.loginScreen(), R.id.tv_register);
        assertTrue(register instanceof RegisterActivity);
        AppHost.type(register, R.id.et_number, mobile);
        AppHost.click(register, R.id.btn_get_verify_code);
        AppHost.untilToast("获取验证码请求成功！");
        String code = backend.sms.lastCode(mobile);
        AppHost.type(register, R.id.et_verify_code, code);
        // pasted with a line break, which the app cuts out
        AppHost.type(register, R.id.et_nickname, "小明爸爸\n");
        AppHost.type(register, R.id.et_password, "abc123");
        AppHost.type(register, R.id.et_password2, "abc124");
        // Counted before the click so the next assert proves no register request left when the
        // passwords differ.
        int sent = backend.calls("register");
        AppHost.click(register, R.id.btn_register);
        assertEquals("密码不一致", ((EditText) register.findViewById(R.id.et_password2)).getError().toString().trim());
        assertEquals(sent, backend.calls("register"));

        AppHost.type(register, R.id.et_password2, "abc123");
        // A wrong code that always differs from the real one: code + 1 modulo 1000000, padded to
        // six digits, so "123456" becomes "123457" and "999999" becomes "000000".
        AppHost.type(register, R.id.et_verify_code, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        AppHost.click(register, R.id.btn_register);
        AppHost.untilToast("注册失败[验证码错误]");
        // A failed registration creates no account and starts no screen.
        assertNull(backend.state.account(mobile));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        AppHost.type(register, R.id.et_verify_code, code);
        AppHost.click(register, R.id.btn_register);
        assertMainScreen(AppHost.next());
        State.Account account = backend.state.account(mobile);
        assertEquals("小明爸爸", account.nickname());
        // The backend keeps the MD5 of the password, not the password itself.
        assertEquals(AppHost.md5("abc123"), account.password());
    }

    @Test
    public void logInShowsTheMainScreenAndAWrongPasswordStays() throws Exception {
        backend.addAccount(mobile, AppHost.md5(PASSWORD), "妈妈");
        Activity login = AppHost.loginScreen();
        AppHost.type(login, R.id.et_number, mobile);
        AppHost.type(login, R.id.et_password, "secret2");
        AppHost.click(login, R.id.btn_login);
        AppHost.untilToast("登录失败[手机号或密码错误]");
        // A wrong password starts no activity and leaves the login screen open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(login.isFinishing());

        AppHost.type(login, R.id.et_password, PASSWORD);
        AppHost.click(login, R.id.btn_login);
        assertMainScreen(AppHost.next());
        // A successful login finishes the login screen behind the main one.
        assertTrue(login.isFinishing());
    }

    @Test
    public void aStartWithAStoredAccountLogsInByItselfWhileTheServerTakesIt() throws Exception {
        backend.addAccount(mobile, AppHost.md5(PASSWORD), "妈妈");
        AppHost.login(mobile, PASSWORD);
        // Counted after the first login so each relaunch can be shown to make exactly one more
        // login call.
        int logins = backend.calls("login");

        // A relaunch with stored credentials logs in by itself and lands on the main screen.
        assertMainScreen(AppHost.relaunch());
        assertEquals(logins + 1, backend.calls("login"));

        // Changing the password on the server makes the stored credentials fail; the relaunch
        // still calls login once and then ends on the login screen with a failure toast.
        backend.state.changePassword(mobile, AppHost.md5("changed1"));
        assertTrue(AppHost.relaunch() instanceof LoginActivity);
        assertEquals(logins + 2, backend.calls("login"));
        assertTrue(AppHost.toast().startsWith("登录失败"));
    }

    @Test
    public void resetThePasswordWithAnSmsCode() throws Exception {
        backend.addAccount(mobile, AppHost.md5("oldpass1"), "妈妈");
        Activity login = AppHost.loginScreen();
        AppHost.type(login, R.id.et_number, mobile);
        Activity reset = open(login, R.id.tv_forget_password);
        assertTrue(reset instanceof ModifyPasswordActivity);
        // The number typed on the login screen is carried into the reset screen.
        assertEquals(mobile, AppHost.text(reset, R.id.et_number));
        AppHost.click(reset, R.id.btn_get_verify_code);
        AppHost.untilToast("获取验证码请求成功！");
        AppHost.type(reset, R.id.et_verify_code, backend.sms.lastCode(mobile));
        AppHost.type(reset, R.id.et_password, "newpass1");
        AppHost.type(reset, R.id.et_password2, "newpass1");
        AppHost.click(reset, R.id.btn_modify_password);
        AppHost.untilToast("重置密码成功");
        // After a successful reset the screen finishes itself, and going back returns to the login
        // screen.
        assertTrue(reset.isFinishing());
        AppHost.back(reset, login);

        // The old password must now be rejected.
        AppHost.type(login, R.id.et_password, "oldpass1");
        AppHost.click(login, R.id.btn_login);
        AppHost.untilToast("登录失败[手机号或密码错误]");
        AppHost.type(login, R.id.et_password, "newpass1");
        AppHost.click(login, R.id.btn_login);
        assertMainScreen(AppHost.next());
    }

    @Test
    public void changeTheNickname() throws Exception {
        backend.addAccount(mobile, AppHost.md5(PASSWORD), "妈妈");
        Activity main = AppHost.login(mobile, PASSWORD);
        Activity settings = accountSettings(main);
        // Row 1 opens the nickname screen, prefilled with the current name.
        Activity alter = clickRow(settings, 1);
        assertTrue(alter instanceof AlterNicknameActivity);
        assertEquals("妈妈", AppHost.text(alter, R.id.et_nickname));
        AppHost.type(alter, R.id.et_nickname, "小明妈妈");
        // btn_upload_course submits the nickname on this screen.
        AppHost.click(alter, R.id.btn_upload_course);
        AppHost.untilToast("修改昵称成功！");
        assertEquals("小明妈妈", backend.state.account(mobile).nickname());

        AppHost.back(alter, settings);
        // After going back, the new name shows both in settings row 1 and in the account tab's
        // header.
        assertEquals("小明妈妈", rowText(settings, 1));
        AppHost.back(settings, main);
        assertEquals("小明妈妈", ((TextView) header(accountTab(main)).findViewById(R.id.tv_nickname)).getText().toString());
    }

    @Test
    public void changeTheOwnAvatarFromTheGallery() throws Exception {
        State.Account account = backend.addAccount(mobile, AppHost.md5(PASSWORD), "妈妈");
        Activity settings = accountSettings(AppHost.login(mobile, PASSWORD));
        ListView list = (ListView) settings.findViewById(R.id.lv_account_settings);
        // Tapping the header avatar starts a pick activity for a result.
        header(list).findViewById(R.id.iv_head).performClick();

        // The gallery: the person picks a photo on the phone's storage.
        ShadowActivity android = shadowOf(settings);
        Intent pick = android.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        photo.getParentFile().mkdirs();
        // A real 640x480 JPEG on external storage, so the crop step has a non-square file to work
        // on.
        ImageIO.write(picture(640, 480), "jpg", photo);
        // The test answers the pick as the gallery would, with the photo's file URI.
        android.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The crop screen: it writes the square it cut, at the size asked, where the app asked.
        Intent crop = android.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(photo), crop.getData());
        // The app asks the crop screen for a 150-pixel side.
        int side = crop.getIntExtra("outputX", 0);
        assertEquals(150, side);
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the crop screen, writing an image of the asked outputX by outputY to the
        // EXTRA_OUTPUT path.
        ImageIO.write(picture(side, crop.getIntExtra("outputY", 0)), "jpg", new File(output.getPath()));
        // The result intent is empty; the app reads the cropped file from the output path it
        // chose.
        android.receiveResult(crop, Activity.RESULT_OK, new Intent());

        AppHost.untilToast("上传头像成功！");
        String url = account.headUrl();
        // The head URL starts with the backend's head path followed by the account's userid, and
        // the app keeps the same URL.
        assertTrue(url.startsWith("http://appdev.example:9029/head/app" + account.userid));
        assertEquals(url, UserManager.instance().getHeadUrl());
        // Reads the uploaded image back over HTTP to check it kept the 150x150 size.
        BufferedImage head = ImageIO.read(new URL(url));
        assertEquals(150, head.getWidth());
        assertEquals(150, head.getHeight());
    }

    @Test
    public void clearTheCacheAfterConfirming() throws Exception {
        State.Account account = backend.addAccount(mobile, AppHost.md5(PASSWORD), "妈妈");
        // setHead stores the JPEG and returns its URL, which is also the image loader's disk-cache
        // key.
        final String head = backend.state.setHead(account, jpeg(picture(120, 120)));
        Activity main = AppHost.login(mobile, PASSWORD);
        accountTab(main);
        final ImageLoader loader = ImageLoader.getInstance();
        // Showing the tab makes the loader fetch the head; the wait lasts until the disk cache
        // holds it and the memory cache is non-empty, so clearing has something to remove.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loader.getDiskCache().get(head) != null && !loader.getMemoryCache().keys().isEmpty();
            }
        }, 10000));
        Activity settings = accountSettings(main);

        clickRow(settings, 3);
        confirm("确定清除FWatch本地的所有缓存数据？");
        assertEquals("清除成功", AppHost.toast());
        assertNull(loader.getDiskCache().get(head));
        assertTrue(loader.getMemoryCache().keys().isEmpty());
    }

    @Test
    public void clearAllChatHistoryAfterConfirming() throws Exception {
        backend.addAccount(mobile, AppHost.md5(PASSWORD), "妈妈");
        Activity main = AppHost.login(mobile, PASSWORD);
        // What the chat connection stores for a message and a picture a friend sent.
        int friend = backend.addAccount(backend.newMobile(), AppHost.md5(PASSWORD), "爸爸").userid;
        ChatMsg msg = new ChatMsg();
        msg.setUserId(friend);
        // The same -1 is passed as the group argument when the messages are read back below.
        msg.setGrounpId(-1);
        msg.setMsgComeFrom(ChatMsg.MSG_RECV_TYPE_RECV);
        msg.setData("晚上好");
        msg.setTime(System.currentTimeMillis());
        ChatDbOperationManager.getInstance().insertChatMsg(msg);
        // PathUtils writes the picture file and returns its path, checked for deletion later.
        String picture = PathUtils.createChatFile(jpeg(picture(20, 20)), "p1", friend, 1, ChatMsg.MSG_TYPE_PIC);
        assertEquals(1, ChatDbOperationManager.getInstance().getChatMsg(friend, -1, 0, 10).size());

        clickRow(accountSettings(main), 4);
        confirm("确定清除FWatch本地的所有聊天记录？");
        assertEquals("清除成功", AppHost.toast());
        // After clearing, the query returns null rather than an empty list.
        assertNull(ChatDbOperationManager.getInstance().getChatMsg(friend, -1, 0, 10));
        assertFalse(new File(picture).exists());
    }

    @Test
    public void logOutClearsTheStoredPasswordAndToken() throws Exception {
        backend.addAccount(mobile, AppHost.md5(PASSWORD), "妈妈");
        Activity settings = accountSettings(AppHost.login(mobile, PASSWORD));
        ListView list = (ListView) settings.findViewById(R.id.lv_account_settings);
        // The logout button sits in the list's last row, which is built from the adapter and
        // clicked directly.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.btn_logout).performClick();
        confirm("确定要退出当前账号？");

        Activity login = AppHost.next();
        assertTrue(login instanceof LoginActivity);
        assertTrue(settings.isFinishing());
        assertEquals(mobile, AppHost.text(login, R.id.et_number));
        // Credentials are kept under the name "u" + mobile.
        DataKeeper stored = DataKeeper.getInstance(RuntimeEnvironment.getApplication(), "u" + mobile);
        // Logging out overwrites the password and token with empty strings, so getString returns
        // "" and not its null default.
        assertEquals("", stored.getString("password", null));
        assertEquals("", stored.getString("token", null));

        int logins = backend.calls("login");
        // With no stored password the relaunch stays on the login screen and makes no login call.
        assertTrue(AppHost.relaunch() instanceof LoginActivity);
        assertEquals(logins, backend.calls("login"));
    }

    @Test
    public void aStaleTokenLeadsThroughTheAnomalyDialogToTheLoginScreen() throws Exception {
        State.Account account = backend.addAccount(mobile, AppHost.md5(PASSWORD), "妈妈");
        Activity main = AppHost.login(mobile, PASSWORD);
        Activity alter = clickRow(accountSettings(main), 1);
        // The same account logs in on another phone: this phone's token is stale.
        backend.sockets.loginElsewhere(account);

        AppHost.type(alter, R.id.et_nickname, "小明妈妈");
        AppHost.click(alter, R.id.btn_upload_course);
        // The nickname request fails because of the stale token.
        AppHost.untilToast("修改昵称失败！");
        // One second of looper time lets the delayed anomaly dialog open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View dialog = popup();
        assertEquals("您的账户存在异常，请检查您的账户安全!", ((TextView) dialog.findViewById(R.id.tv_dialog)).getText().toString());
        // The anomaly dialog hides its cancel button, so OK is the only answer.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        dialog.findViewById(R.id.btn_ok).performClick();
        AppHost.idle();

        // OK finishes both open screens and opens the login screen, and the server still has the
        // old nickname.
        assertTrue(AppHost.next() instanceof LoginActivity);
        assertTrue(main.isFinishing());
        assertTrue(alter.isFinishing());
        assertEquals("妈妈", backend.state.account(mobile).nickname());
    }

    /** The app's process ends and the launcher starts it again; returns the screen it leads to. */
    private static void assertMainScreen(Activity screen) {
        // The main screen must have four pager pages, and the tab group's text must contain each
        // of the four tab labels.
        assertTrue(screen instanceof MainActivity);
        assertEquals(4, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());
        String tabs = AppHost.texts(screen.findViewById(R.id.main_tab_group));
        for (int tab : new int[] {R.string.main_tab_watch, R.string.main_tab_talk, R.string.main_tab_app_manage,
                R.string.main_tab_account_center}) {
            assertTrue(tabs, tabs.contains(screen.getString(tab)));
        }
    }

    private static Activity open(Activity from, int id) throws Exception {
        AppHost.click(from, id);
        // Returns the activity that the click started.
        return AppHost.next();
    }

    /** The main screen's account tab, shown and laid out; returns its list. */
    private static ListView accountTab(Activity main) {
        AppHost.click(main, R.id.main_tab_account);
        // Lays out and idles the main window before the list is fetched, so the tab's list is
        // shown and measured.
        AppHost.layout(main.getWindow().getDecorView());
        AppHost.idle();
        return (ListView) main.findViewById(R.id.account_list);
    }

    /** Taps the account tab's header (the own avatar, nickname and number). */
    private static Activity accountSettings(Activity main) throws Exception {
        ListView list = accountTab(main);
        // The header is position 0; its view comes from the adapter, so the click needs no
        // on-screen children.
        list.performItemClick(header(list), 0, list.getItemIdAtPosition(0));
        Activity settings = AppHost.next();
        assertTrue(settings instanceof AccountSettingsActivity);
        return settings;
    }

    private static View header(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    /** Taps a row of the account settings (0 is the avatar header); returns the screen it opened, if any. */
    private static Activity clickRow(Activity settings, int position) throws Exception {
        ListView list = (ListView) settings.findViewById(R.id.lv_account_settings);
        // The row view is built from the adapter at the same position, so any row can be clicked
        // whether or not it is on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        AppHost.idle();
        // peek leaves the intent for AppHost.next to take; null means the row opened a popup
        // instead, as the clear rows do.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return started == null ? null : AppHost.next();
    }

    private static String rowText(Activity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.lv_account_settings);
        // All texts of the row's view, trimmed.
        return AppHost.texts(list.getAdapter().getView(position, null, list)).trim();
    }

    private static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails unless the latest popup is still showing.
        assertTrue(popup != null && popup.isShowing());
        return popup.getContentView();
    }

    /** The app's question dialog shows this question; the person answers OK. */
    private static void confirm(String question) {
        View dialog = popup();
        // The question must match exactly before OK is pressed; idling then runs what the click
        // posted.
        assertEquals(question, ((TextView) dialog.findViewById(R.id.tv_dialog)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        AppHost.idle();
    }

    private static BufferedImage picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red grows with x, green with y, and blue stays 0x80; at x = 320 of 640, red =
                // 320*255/640 = 127, so the JPEG holds a gradient and not a flat colour.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x80);
            }
        }
        return image;
    }

    private static byte[] jpeg(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes the image as JPEG in memory for the backend and PathUtils.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
