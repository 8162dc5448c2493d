/*
 * Exercises CourseActivity, opened from the watch tab's seventh grid cell, and its two pages: the
 * timetable (CourseFragment) and the class-time disable (ForbiddenFragment). Each test makes a
 * guardian and a watch with loginWithWatch, then opens the screen with openCourses. That helper
 * waits until get_course_list and get_forbidden were both called, the versions cached in
 * SharedPreferences equal the expected ones, and both fragments have views. Edits go through view
 * clicks and Robolectric dialog shadows. A save runs in a fixed order: confirm answers the update
 * dialog, the request goes to the server, then a popup asks whether to text the watch now. That is
 * why tests call confirm, then sendNow or answerSendNow, then wait for a toast. Results are
 * checked in the backend's stored JSON and in ShadowSmsManager's last sent message, and waitFor
 * gives each wait 5 s.
 */
package com.elnolin.forwatch.course;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.CourseActivity;
import com.elnolin.forwatch.fragment.CourseFragment;
import com.elnolin.forwatch.fragment.ForbiddenFragment;
import com.elnolin.forwatch.keeper.WatchCmdKeeper;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.leaking.slideswitch.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch's course timetable and its class-time disable (CourseActivity from the watch tab). */
@RunWith(AppTestRunner.class)
public class CourseTest {

    /**
     * The plain password for login; the backend stores its md5.
     */
    private static final String PASSWORD = "abc123";
    /**
     * One character per day, Monday first: Monday to Friday on, the weekend off.
     */
    private static final String MONDAY_TO_FRIDAY = "1111100";

    private Backend backend;
    private State.Account account;
    private State.Watch watch;
    private Activity main;

    @Before
    public void setUp() {
        backend = AppHost.start();
    }

    @Test
    public void timetableIsEditedSavedSentToTheWatchAndShownAgain() throws Exception {
        loginWithWatch(true);
        // A new watch's first fetch caches version 1 of both the timetable and the disable.
        CourseActivity course = openCourses("1", "1");
        assertEquals("暂无课程\n", AppHost.texts(course.findViewById(R.id.lv_course_morning)));

        // The first click enters edit mode, which relabels the button 保存; the next click saves.
        AppHost.click(course, R.id.btn_upload_course);
        assertEquals("保存", AppHost.text(course, R.id.btn_upload_course));
        ListView morning = (ListView) course.findViewById(R.id.lv_course_morning);
        ListView afternoon = (ListView) course.findViewById(R.id.lv_course_afternoon);
        // Footer rows are not lessons, so the morning has four lesson rows.
        assertEquals(4, morning.getCount() - morning.getFooterViewsCount());
        morning.getChildAt(0).findViewById(R.id.iv_choose_lesson).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 数学
        ((EditText) afternoon.getChildAt(1).findViewById(R.id.et_lesson)).setText("美术");
        // Cleared before the save, so assertSmsToWatch sees only this save's SMS.
        sms().clearLastSentTextMessageParams();
        AppHost.click(course, R.id.btn_upload_course);
        confirm("课程表、禁用时间信息更新");
        sendNow();
        waitFor(toastIs("更新成功！"));

        // Only the day the page opened on (today()) is sent, with only the filled lessons; the
        // afternoon lesson typed in row 1 is stored as the afternoon's only entry.
        assertEquals("[{\"weekday\":\"" + today() + "\",\"morning\":[{\"lesson\":\"数学\"}],\"afternoon\":[{\"lesson\":\"美术\"}]}]",
                backend.course.timetable(watch.userid));
        assertSmsToWatch();
        assertEquals("编辑", AppHost.text(course, R.id.btn_upload_course));
        // The afternoon lesson from row 1 is later shown as 第1节, because empty rows are not kept.
        assertEquals("第1节\n数学\n", AppHost.texts(course.findViewById(R.id.lv_course_morning)));

        // The server has a newer version than the app's cache, then the same (the app's cache).
        course.onBackPressed();
        // The save moved the course version on the server to 2, while the disable stays at 1.
        course = openCourses("2", "1");
        assertEquals("第1节\n美术\n", AppHost.texts(course.findViewById(R.id.lv_course_afternoon)));
        course.onBackPressed();
        // Opened again with version 2 already cached, the page shows the cache, so the check waits
        // for it to fill.
        final Activity again = openCourses("2", "1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.texts(again.findViewById(R.id.lv_course_morning)).equals("第1节\n数学\n");
            }
        });
        assertEquals("第1节\n美术\n", AppHost.texts(again.findViewById(R.id.lv_course_afternoon)));
    }

    @Test
    public void classTimeDisableIsEditedWithThePickerSavedAndShownAgain() throws Exception {
        loginWithWatch(true);
        CourseActivity course = openCourses("1", "1");
        // radio1 switches to the disable page; the screen-lock row stays hidden until the disable
        // is switched on.
        AppHost.click(course, R.id.radio1);
        assertEquals(View.VISIBLE, course.findViewById(R.id.btn_upload_forbidden).getVisibility());
        assertEquals(View.GONE, course.findViewById(R.id.ll_screen_lock).getVisibility());

        AppHost.click(course, R.id.btn_upload_forbidden);
        // btn_slide switches the disable on, which shows ll_screen_lock.
        AppHost.click(course, R.id.btn_slide);
        assertEquals(View.VISIBLE, course.findViewById(R.id.ll_screen_lock).getVisibility());
        for (int day : new int[]{R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday}) {
            AppHost.click(course, day);
        }
        addRange(course, 8, 0, 11, 30);
        addRange(course, 14, 0, 16, 0);
        // Each range reads start, 至, end.
        assertEquals("08:00\n至\n11:30\n14:00\n至\n16:00\n", ranges(course));

        // Row 0's start becomes 08:30; after row 1 is deleted, setting the end to the same 08:30
        // is refused because the end must come after the start.
        pick(course, 0, R.id.txt_forbidden_start, 8, 30);
        row(course, 1).findViewById(R.id.trash).performClick();
        pick(course, 0, R.id.txt_forbidden_end, 8, 30);
        assertEquals("修改失败，结束时间必须在起始时间之后。", AppHost.toast());
        // The refused end leaves row 0 at 08:30 to 11:30.
        assertEquals("08:30\n至\n11:30\n", ranges(course));

        sms().clearLastSentTextMessageParams();
        AppHost.click(course, R.id.btn_upload_forbidden);
        confirm("课程表、禁用时间信息更新");
        sendNow();
        waitFor(toastIs("更新成功!"));
        // lock_disable is "0" because the screen lock was never switched on.
        assertEquals("{\"disable\":\"1\",\"lock_disable\":\"0\",\"forbidden\":{\"weekday\":\"" + MONDAY_TO_FRIDAY
                + "\",\"duration\":[{\"start_time\":\"08:30\",\"end_time\":\"11:30\"}]}}", backend.course.disable(watch.userid));
        assertSmsToWatch();
        assertEquals("编辑", AppHost.text(course, R.id.btn_upload_forbidden));

        course.onBackPressed();
        // The disable save moved its version to 2; the course version stays 1.
        course = openCourses("1", "2");
        assertEquals(MONDAY_TO_FRIDAY, days(course));
        assertTrue(((ToggleButton) course.findViewById(R.id.btn_slide)).getToggleState());
        assertEquals("08:30\n至\n11:30\n", ranges(course));
    }

    /** A get with the cached version is answered "unchanged" and shows the cache; another phone's save moves the version on. */
    @Test
    public void theCachedVersionDecidesBetweenCacheAndServer() throws Exception {
        loginWithWatch(true);
        // Opening once caches version 1 of both; the puts below then move both server versions on,
        // as another phone's save would.
        openCourses("1", "1").onBackPressed();
        backend.course.putTimetable(watch.userid, "[{\"weekday\":\"" + today() + "\",\"morning\":[{\"lesson\":\"语文\"}]}]");
        backend.course.putDisable(watch.userid, "{\"disable\":\"1\",\"lock_disable\":\"1\",\"forbidden\":"
                + "{\"weekday\":\"0000011\",\"duration\":[{\"start_time\":\"09:00\",\"end_time\":\"10:00\"}]}}");

        // The first pass fetches the new data, and the second opens with version 2 cached and gets
        // "unchanged"; both must show the same content.
        for (int open = 0; open < 2; open++) {
            final CourseActivity course = openCourses("2", "2");
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ranges(course).equals("09:00\n至\n10:00\n")
                            && AppHost.texts(course.findViewById(R.id.lv_course_morning)).equals("第1节\n语文\n");
                }
            });
            assertEquals("暂无课程\n", AppHost.texts(course.findViewById(R.id.lv_course_afternoon)));
            assertEquals("0000011", days(course));
            // lock_disable "1" turns the screen-lock toggle on.
            assertTrue(((ToggleButton) course.findViewById(R.id.btn_screen_lock)).getToggleState());
            course.onBackPressed();
        }
    }

    /** One '0'/'1' per day, Monday first, both when the screen reads it and when it sends it. */
    @Test
    public void weekdayMaskIsMondayFirst() throws Exception {
        loginWithWatch(true);
        backend.course.putDisable(watch.userid, "{\"disable\":\"1\",\"lock_disable\":\"0\",\"forbidden\":"
                + "{\"weekday\":\"1100000\",\"duration\":[{\"start_time\":\"09:00\",\"end_time\":\"10:00\"}]}}");
        // putDisable moved the disable version to 2.
        CourseActivity course = openCourses("1", "2");
        // "1100000" is read as Monday and Tuesday checked.
        assertEquals("1100000", days(course));

        AppHost.click(course, R.id.radio1);
        AppHost.click(course, R.id.btn_upload_forbidden);
        // Unchecking Tuesday and checking Sunday turns 1100000 into 1000001, which shows the mask
        // is sent Monday first too.
        AppHost.click(course, R.id.tuesday);
        AppHost.click(course, R.id.sunday);
        AppHost.click(course, R.id.btn_upload_forbidden);
        confirm("课程表、禁用时间信息更新");
        sendNow();
        waitFor(toastIs("更新成功!"));
        assertTrue(backend.course.disable(watch.userid).contains("\"weekday\":\"1000001\""));
    }

    /** With the disable on, a rule needs a day and a range, and a range must end after it starts: nothing is sent before. */
    @Test
    public void disableRulesAreRefusedBeforeAnyRequest() throws Exception {
        loginWithWatch(true);
        CourseActivity course = openCourses("1", "1");
        AppHost.click(course, R.id.radio1);
        AppHost.click(course, R.id.btn_upload_forbidden);
        AppHost.click(course, R.id.btn_slide);
        // Any set_forbidden call after this would break the final check.
        int saves = backend.calls("set_forbidden");

        AppHost.click(course, R.id.btn_upload_forbidden);
        assertEquals("未设置星期，无法保存。", AppHost.toast());
        AppHost.click(course, R.id.saturday);
        AppHost.click(course, R.id.btn_upload_forbidden);
        assertEquals("未设置时间段，无法保存。", AppHost.toast());
        // Equal start and end, 10:00 to 10:00, is refused and adds no range.
        addRange(course, 10, 0, 10, 0);
        assertEquals("添加失败，结束时间必须在起始时间之后。", AppHost.toast());
        assertEquals("", ranges(course));
        AppHost.click(course, R.id.btn_upload_forbidden);
        assertEquals("未设置时间段，无法保存。", AppHost.toast());
        assertEquals("保存", AppHost.text(course, R.id.btn_upload_forbidden));
        // The latest dialog is still the add-range one, so no confirm dialog was opened.
        assertEquals("添加时间段", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(saves, backend.calls("set_forbidden"));
    }

    /** Saving an unchanged timetable, or answering "later", sends nothing; the edits stay for the next save. */
    @Test
    public void unchangedOrPostponedTimetableIsNotSent() throws Exception {
        loginWithWatch(true);
        CourseActivity course = openCourses("1", "1");
        // Compared at the end to prove no save request went out.
        int saves = backend.calls("set_course_list");

        AppHost.click(course, R.id.btn_upload_course);
        // Saving with nothing changed leaves edit mode without asking anything.
        AppHost.click(course, R.id.btn_upload_course);
        assertEquals("编辑", AppHost.text(course, R.id.btn_upload_course));
        assertEquals("暂无课程\n", AppHost.texts(course.findViewById(R.id.lv_course_morning)));

        AppHost.click(course, R.id.btn_upload_course);
        ListView morning = (ListView) course.findViewById(R.id.lv_course_morning);
        ((EditText) morning.getChildAt(2).findViewById(R.id.et_lesson)).setText("体育");
        AppHost.click(course, R.id.btn_upload_course);
        // The negative button answers "later": edit mode stays and the edit is kept.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals("保存", AppHost.text(course, R.id.btn_upload_course));
        assertEquals(saves, backend.calls("set_course_list"));

        AppHost.click(course, R.id.btn_upload_course);
        confirm("课程表、禁用时间信息更新");
        sendNow();
        waitFor(toastIs("更新成功！"));
        // The lesson typed in row 2 is sent as the morning's only entry.
        assertTrue(backend.course.timetable(watch.userid).contains("\"morning\":[{\"lesson\":\"体育\"}]"));
    }

    /** The server keeps the save, but a watch without a number gets no SMS: the screen says so and leaves edit mode. */
    @Test
    public void watchWithoutNumberGetsNoSms() throws Exception {
        // The watch is created with an empty mobile number.
        loginWithWatch(false);
        CourseActivity course = openCourses("1", "1");
        AppHost.click(course, R.id.btn_upload_course);
        ListView morning = (ListView) course.findViewById(R.id.lv_course_morning);
        ((EditText) morning.getChildAt(0).findViewById(R.id.et_lesson)).setText("英语");
        sms().clearLastSentTextMessageParams();
        AppHost.click(course, R.id.btn_upload_course);
        confirm("课程表、禁用时间信息更新");
        sendNow();
        // The server save still succeeds; only the SMS step fails, and that is what the toast
        // reports.
        waitFor(toastIs("短信发送不成功，通知手表端同步数据失败！"));
        assertTrue(backend.course.timetable(watch.userid).contains("英语"));
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals("编辑", AppHost.text(course, R.id.btn_upload_course));
    }

    /** Saved with the SMS put off ("以后再说", then not asked again): the server has it and both pages leave edit mode. */
    @Test
    public void aSaveWithoutTheSmsLeavesEditModeToo() throws Exception {
        loginWithWatch(true);
        final CourseActivity course = openCourses("1", "1");
        AppHost.click(course, R.id.btn_upload_course);
        ((EditText) ((ListView) course.findViewById(R.id.lv_course_morning)).getChildAt(0).findViewById(R.id.et_lesson)).setText("音乐");
        sms().clearLastSentTextMessageParams();
        AppHost.click(course, R.id.btn_upload_course);
        confirm("课程表、禁用时间信息更新");
        // Answering btn_cancel at the send-now popup skips the SMS.
        answerSendNow(R.id.btn_cancel);
        assertTrue(backend.course.timetable(watch.userid).contains("音乐"));
        assertEquals("编辑", AppHost.text(course, R.id.btn_upload_course));

        AppHost.click(course, R.id.radio1);
        AppHost.click(course, R.id.btn_upload_forbidden);
        AppHost.click(course, R.id.saturday);
        AppHost.click(course, R.id.btn_upload_forbidden);
        confirm("课程表、禁用时间信息更新");
        // No send-now popup comes this time, so the test waits for the page to leave edit mode
        // instead of answering it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "编辑".equals(AppHost.text(course, R.id.btn_upload_forbidden));
            }
        });
        // Only Saturday was checked, giving 0000010.
        assertTrue(backend.course.disable(watch.userid).contains("\"weekday\":\"0000010\""));
        // Neither save sent an SMS after the clear above.
        assertNull(sms().getLastSentTextMessageParams());
    }

    /** Leaving with unsaved edits (the title bar's back) asks first, and 确定 saves them. */
    @Test
    public void leavingWithUnsavedEditsAsksAndSavesThem() throws Exception {
        loginWithWatch(true);
        final CourseActivity course = openCourses("1", "1");
        AppHost.click(course, R.id.btn_upload_course);
        ((EditText) ((ListView) course.findViewById(R.id.lv_course_morning)).getChildAt(0).findViewById(R.id.et_lesson)).setText("书法");
        // iv_logo is the title bar's back; with unsaved edits the activity must stay open and ask.
        AppHost.click(course, R.id.iv_logo);
        assertFalse(course.isFinishing());
        View ask = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("修改尚未保存，是否保存？", AppHost.text(ask, R.id.tv_dialog));
        ask.findViewById(R.id.btn_ok).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.course.timetable(watch.userid).contains("书法");
            }
        });
    }

    /**
     * "Send now", with "don't ask again" ticked, is kept under the course flag of the SMS settings:
     * the next save sends the SMS without asking, and the course flag is on, not the firewall's.
     */
    @Test
    public void theSendNowChoiceIsKeptAsTheCourseSmsSetting() throws Exception {
        loginWithWatch(true);
        CourseActivity course = openCourses("1", "1");
        for (int save = 0; save < 2; save++) {
            AppHost.click(course, R.id.btn_upload_course);
            ListView morning = (ListView) course.findViewById(R.id.lv_course_morning);
            ((EditText) morning.getChildAt(0).findViewById(R.id.et_lesson)).setText("科学" + save);
            sms().clearLastSentTextMessageParams();
            // Reset so toastIs sees this round's toast, not the first round's.
            ShadowToast.reset();
            AppHost.click(course, R.id.btn_upload_course);
            confirm("课程表、禁用时间信息更新");
            // Only the first save answers the popup; the second must send the SMS without one.
            if (save == 0) {
                sendNow();
            }
            waitFor(toastIs("更新成功！"));
            assertSmsToWatch();
        }
        assertTrue(WatchCmdKeeper.getCourseForbidden(course));
        assertFalse(WatchCmdKeeper.getContactFirewall(course));
    }

    // ---- steps ----

    /** A new account, guardian of a new watch (with or without a number), logged in on the watch tab. */
    private void loginWithWatch(boolean withNumber) throws Exception {
        account = backend.addAccount(backend.newMobile(), AppHost.md5(PASSWORD), "妈妈");
        int userid = backend.state.newWatchUserid();
        // The second argument is userid % 10000 + 3000, e.g. 12345 gives 5345; the watch's mobile
        // is "" when withNumber is false.
        watch = backend.state.addWatch(userid, String.valueOf(userid % 10000 + 3000), withNumber ? backend.newMobile() : "", "小明");
        backend.state.bind(watch.userid, account.userid);
        main = AppHost.login(account.mobile, PASSWORD);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The watch list must be visible and loading gone before the grid is used.
                return main.findViewById(R.id.ll_watchlist).getVisibility() == View.VISIBLE
                        && main.findViewById(R.id.ll_loading).getVisibility() == View.GONE;
            }
        });
    }

    /**
     * Taps 课程表 on the watch tab and waits until both pages have the server's answers: the app's
     * cache then holds these versions of the timetable and of the disable.
     */
    private CourseActivity openCourses(final String courseVersion, final String forbiddenVersion) throws Exception {
        GridView grid = (GridView) ((ViewGroup) main.findViewById(R.id.sv_app_list)).getChildAt(0);
        // Counts taken before the tap, so the wait requires fresh fetches.
        final int courses = backend.calls("get_course_list");
        final int forbidden = backend.calls("get_forbidden");
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        final CourseActivity course = (CourseActivity) AppHost.next();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Besides both fetches and the cached versions, both fragments need views, or
                // findViewById would miss their content.
                return backend.calls("get_course_list") > courses && backend.calls("get_forbidden") > forbidden
                        && courseVersion.equals(cached("courseVersion")) && forbiddenVersion.equals(cached("forbiddenVersion"))
                        && page(course, CourseFragment.class) != null && page(course, ForbiddenFragment.class) != null;
            }
        });
        return course;
    }

    /**
     * The key joins account id, name and watch id, e.g. account 100 and watch 200 give
     * "100courseVersion200"; a missing key returns null, which no expected version equals.
     */
    private String cached(String key) {
        return SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication())
                .getString(account.userid + key + watch.userid, null);
    }

    private static Fragment page(CourseActivity course, Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) course).getSupportFragmentManager().getFragments()) {
            // isInstance is false for null, so empty entries in the fragment list are skipped, and
            // a fragment without a view does not count.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    /** The weekday checkboxes as the mask they stand for, Monday first. */
    private static String days(Activity course) {
        StringBuilder mask = new StringBuilder();
        // Checkboxes are read in mask order, Monday to Sunday.
        for (int day : new int[]{R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday}) {
            mask.append(((CheckBox) course.findViewById(day)).isChecked() ? '1' : '0');
        }
        return mask.toString();
    }

    private static String ranges(Activity course) {
        return AppHost.texts(course.findViewById(R.id.listview_forbidden));
    }

    /** 添加时间段: sets both pickers and confirms. */
    private static void addRange(Activity course, int startHour, int startMinute, int endHour, int endMinute) {
        // add_forbiden opens the 添加时间段 dialog with the two pickers.
        AppHost.click(course, R.id.add_forbiden);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker start = (TimePicker) dialog.findViewById(R.id.timePicker1);
        TimePicker end = (TimePicker) dialog.findViewById(R.id.timePicker2);
        start.setCurrentHour(startHour);
        start.setCurrentMinute(startMinute);
        end.setCurrentHour(endHour);
        end.setCurrentMinute(endMinute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static View row(Activity course, int position) {
        // getChildAt counts laid-out children, so the position must be a visible row.
        return ((ListView) course.findViewById(R.id.listview_forbidden)).getChildAt(position);
    }

    /** Taps a range's start or end time, sets the picker that opens and confirms. */
    private static void pick(Activity course, int position, int time, int hour, int minute) {
        row(course, position).findViewById(time).performClick();
        AppHost.idle();
        // Tapping a time opens a TimePickerDialog; updateTime sets it before OK.
        TimePickerDialog dialog = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** After a save the server accepted: answers the send-now/next-time question with "now". */
    private static void sendNow() throws Exception {
        answerSendNow(R.id.btn_ok);
    }

    /** After a save the server accepted: answers the send-now/next-time question with this button. */
    private static void answerSendNow(int button) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The popup comes only after the server answers, so it is polled until it exists
                // and shows.
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return popup != null && popup.isShowing();
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        AppHost.idle();
    }

    /** Answers 立即更新 in the question with this title. */
    private static void confirm(String title) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The title is asserted first, so a different dialog fails instead of being confirmed.
        assertEquals(title, shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** The watch got the course command, "#zmwc#<app user>,<watch>", at its number. */
    private void assertSmsToWatch() {
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals(watch.mobile(), sent.getDestinationAddress());
        // The text joins the app user and the watch with a comma.
        assertEquals("#zmwc#" + account.userid + "," + watch.userid, sent.getText());
    }

    /** The weekday the timetable opens on, as the app numbers it (Monday 1 ... Sunday 7). */
    private static String today() {
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7; minus one gives Sunday 0, mapped to 7, e.g.
        // Wednesday 4 gives "3".
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        return String.valueOf(day == 0 ? 7 : day);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails with "timed out" if the condition is not met within 5000 ms of idling.
        assertTrue("timed out", AppHost.idleUntil(condition, 5000));
    }

    private static Callable<Boolean> toastIs(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares against the latest toast only, so an earlier toast with the same text
                // can match unless ShadowToast is reset.
                return text.equals(AppHost.toast());
            }
        };
    }
}
