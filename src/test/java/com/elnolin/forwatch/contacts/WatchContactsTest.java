/*
 * Works through a guardian's view of a watch's address book with a backend seeded in setUp: Ann
 * and Dad guard the watch 小明, Fay guards a second watch Leo, 小明 is friends with Fay and Leo, and
 * it shares the group Class with Fay. openWatchBook logs Ann in, taps the watch tab's contacts
 * cell and checks all four groups, then returns the list each test drives: phone entries added,
 * called and deleted, group members, friend requests answered from the messages cell, a mark name,
 * and a request to one of Ann's friends. Backend Phone objects act as the sockets of other
 * guardians and users; they send requests, await notifications such as 2052 that the app's actions
 * cause, and are closed at the end of a test.
 */
package com.elnolin.forwatch.contacts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.EditMarkNameActivity;
import com.elnolin.forwatch.activity.FriendDetailActivity;
import com.elnolin.forwatch.activity.GroupDetailActivity;
import com.elnolin.forwatch.activity.VerificationActivity;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.activity.PhoneFriendActivity;
import com.elnolin.forwatch.activity.WatchAddContactActivity;
import com.elnolin.forwatch.activity.WatchAddMyContactActivity;
import com.elnolin.forwatch.activity.WatchContactsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.Phone;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A watch's address book, as its guardian sees and changes it from the watch tab. */
@RunWith(AppTestRunner.class)
public class WatchContactsTest {

    // the groups of the watch's address book
    private static final int PHONES = 0;
    /**
     * These are group positions passed to Screens.rows, untilRows and clickChild, so the order
     * must match the book: phone numbers, watches, groups, app users.
     */
    private static final int WATCHES = 1;
    private static final int GROUPS = 2;
    private static final int APPS = 3;

    private Backend backend;
    private State.Account me;
    private State.Account fay;
    private State.Account dad;
    /**
     * The userid of 小明, the watch whose book every test opens.
     */
    private int watch;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        me = Screens.account(backend, "Ann");
        fay = Screens.account(backend, "Fay");
        dad = Screens.account(backend, "Dad");
        watch = watch("小明");
        backend.state.bind(watch, me.userid);
        // Dad is a second guardian, so his phone receives the change notices that Ann's edits
        // cause.
        backend.state.bind(watch, dad.userid);
        int leo = watch("Leo");
        // Leo is bound only to Fay, so it appears in the book only through its friendship with 小明.
        backend.state.bind(leo, fay.userid);
        // With this friendship APPS later lists Ann, Dad and Fay: the two guardians from the
        // bindings and Fay from here.
        backend.contacts.befriend(watch, fay.userid);
        backend.contacts.befriend(watch, leo);
        // Class holds Fay and the watch; it is the only GROUPS row, and its members are Fay then
        // 小明.
        backend.contacts.group("Class", fay.userid, watch);
    }

    /**
     * Creates a watch whose second addWatch argument is its own id as text, with a new mobile
     * number.
     */
    private int watch(String name) {
        int id = backend.state.newWatchUserid();
        backend.state.addWatch(id, String.valueOf(id), backend.newMobile(), name);
        return id;
    }

    /** From the start to the watch's address book, through the watch tab's contacts cell. */
    private ExpandableListView openWatchBook() throws Exception {
        // "secret1" matches the md5 that Screens.account stores.
        main = AppHost.login(me.mobile, "secret1");
        final ExpandableListView mine = (ExpandableListView) main.findViewById(R.id.explistview);
        // Waiting for 小明 in the main book makes sure the watch list is loaded before the watch tab
        // is read.
        Screens.untilRows(mine, 0, Arrays.asList("小明"));
        final GridView grid = (GridView) ((ViewGroup) main.findViewById(R.id.sv_app_list)).getChildAt(0);
        AppHost.until("the watch tab shows the watch", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Cell 4 is the contacts cell, so more than four children must exist before it is
                // clicked.
                return grid.getChildCount() > 4;
            }
        });
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        Activity contacts = AppHost.next();
        assertTrue(contacts instanceof WatchContactsActivity);
        ExpandableListView book = (ExpandableListView) contacts.findViewById(R.id.explistview);
        // Only APPS is waited for; once it is filled, the other groups are asserted directly.
        Screens.untilRows(book, APPS, Arrays.asList("Ann", "Dad", "Fay"));
        assertEquals(Arrays.asList("Leo"), Screens.rows(book, WATCHES));
        assertEquals(Arrays.asList("Class"), Screens.rows(book, GROUPS));
        // PHONES starts empty, so the number added below becomes row 0.
        assertEquals(Collections.<String>emptyList(), Screens.rows(book, PHONES));
        return book;
    }

    @Test
    public void phoneNumbersAreAddedCalledAndDeleted() throws Exception {
        ExpandableListView book = openWatchBook();
        Activity contacts = (Activity) book.getContext();

        contacts.findViewById(R.id.ll_add_contact).performClick();
        Activity add = AppHost.next();
        assertTrue(add instanceof WatchAddContactActivity);
        AppHost.type(add, R.id.et_name, "妈妈");
        AppHost.type(add, R.id.et_phone_number, "13812345678");
        AppHost.click(add, R.id.btn_ok);
        AppHost.untilToast("添加成功");
        assertTrue(add.isFinishing());
        // The backend keeps the name under the number.
        assertEquals("妈妈", backend.contacts.phones(watch).get("13812345678"));
        // Returns from the add screen to the book, where the new row must appear.
        AppHost.back(add, contacts);
        Screens.untilRows(book, PHONES, Arrays.asList("妈妈"));

        Screens.clickChild(book, PHONES, 0);
        Activity phone = AppHost.next();
        assertTrue(phone instanceof PhoneFriendActivity);
        assertEquals("妈妈", ((TextView) phone.findViewById(R.id.tv_name)).getText().toString());
        AppHost.click(phone, R.id.send_phone);
        // Pressing send_phone must start an ACTION_CALL intent with a tel: URI of the stored
        // number.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13812345678", call.getDataString());

        AppHost.click(phone, R.id.delete_friend);
        // The delete confirmation is a popup, so its btn_ok is clicked through Screens.popup.
        Screens.popup().findViewById(R.id.btn_ok).performClick();
        AppHost.until("deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.contacts.phones(watch).isEmpty();
            }
        });
        // The row leaves the book only after the backend's list is empty.
        Screens.untilRows(book, PHONES, Collections.<String>emptyList());
    }

    @Test
    public void theWatchsGroupShowsItsMembers() throws Exception {
        ExpandableListView book = openWatchBook();
        Screens.clickChild(book, GROUPS, 0);
        final Activity detail = AppHost.next();
        assertTrue(detail instanceof GroupDetailActivity);
        final GridView grid = (GridView) detail.findViewById(R.id.gv_members);
        AppHost.until("members", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two members: Fay and the watch itself.
                return grid.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Fay\n", AppHost.texts(grid.getAdapter().getView(0, null, grid)));
        assertEquals("小明\n", AppHost.texts(grid.getAdapter().getView(1, null, grid)));
    }

    @Test
    public void requestsToTheWatchReachItsGuardiansAndTheLaterAnswerIsTooLate() throws Exception {
        State.Account bob = Screens.account(backend, "Bob");
        State.Account cat = Screens.account(backend, "Cat");
        // Dad's phone is connected before Ann logs in, so it is there for the 2052 notice.
        Phone dads = backend.sockets.phone(dad);
        ExpandableListView book = openWatchBook();
        Activity contacts = (Activity) book.getContext();
        // Closing the book returns to main, whose grid holds the messages cell.
        AppHost.close(contacts);
        Phone bobs = backend.sockets.phone(bob);
        assertEquals(0, bobs.ask(watch, "我是Bob"));
        // Dad's side looks up Bob's request but leaves it unanswered, so Ann's answer is the one
        // that counts.
        dads.request(watch, bob.userid);

        // the watch tab's messages cell opens the watch's requests
        final GridView grid = (GridView) ((ViewGroup) main.findViewById(R.id.sv_app_list)).getChildAt(0);
        final View dot = AppHost.badge(main.findViewById(R.id.main_tab_watch));
        AppHost.until("a red dot on the watch tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dot.getVisibility() == View.VISIBLE;
            }
        });
        // Cell 5 is the messages cell, shown once the red dot is visible.
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        Activity messages = AppHost.next();
        assertTrue(messages instanceof VerificationActivity);
        ListView list = (ListView) messages.findViewById(R.id.tv_content);
        View row = Screens.row(list, 0);
        // The row shows the asker's name, the message and the 接受 button.
        assertEquals("Bob\n我是Bob\n接受\n", AppHost.texts(row));
        row.findViewById(R.id.btn_positive).performClick();
        final int bobId = bob.userid;
        AppHost.until("Bob in the watch's address book", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The app's local WatchFriendManger cache must hold Bob, not only the backend.
                return WatchFriendManger.getInstance().getWatchFriend(watch, bobId) != null;
            }
        });
        assertTrue(backend.contacts.areFriends(watch, bob.userid));
        // The first int of Dad's 2052 notice is the watch id.
        assertEquals(watch, dads.await(2052).i());
        AppHost.close(messages);

        // Cat asks too, and Dad answers first: the app's answer comes too late.
        Phone cats = backend.sockets.phone(cat);
        assertEquals(0, cats.ask(watch, "我是Cat"));
        // Dad accepts Cat's request first (result 0), so Ann's later accept must be refused with
        // the toast below.
        assertEquals(0, dads.accept(dads.request(watch, cat.userid)));
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        messages = AppHost.next();
        row = Screens.row((ListView) messages.findViewById(R.id.tv_content), 0);
        assertEquals("Cat\n我是Cat\n接受\n", AppHost.texts(row));
        row.findViewById(R.id.btn_positive).performClick();
        AppHost.untilToast("该添加消息已经被其他监护人处理过");
        bobs.close();
        cats.close();
        dads.close();
    }

    @Test
    public void aFriendOfTheWatchGetsAMarkNameAndMyFriendIsAddedOnceSheAccepts() throws Exception {
        State.Account zoe = Screens.account(backend, "Zoe");
        backend.contacts.befriend(me.userid, zoe.userid);
        Phone dads = backend.sockets.phone(dad);
        ExpandableListView book = openWatchBook();
        Activity contacts = (Activity) book.getContext();

        // APPS is Ann, Dad, Fay, so child 2 is Fay.
        Screens.clickChild(book, APPS, 2);
        Activity detail = AppHost.next();
        assertTrue(detail instanceof FriendDetailActivity);
        assertEquals("Fay", ((TextView) detail.findViewById(R.id.nicname)).getText().toString());
        AppHost.click(detail, R.id.ib_edit_markname);
        Activity edit = AppHost.next();
        assertTrue(edit instanceof EditMarkNameActivity);
        AppHost.type(edit, R.id.et_group_name, "阿姨");
        AppHost.click(edit, R.id.bt_complete);
        AppHost.untilToast("修改成功");
        assertEquals("阿姨", backend.contacts.markName(watch, fay.userid));
        // The renamed row shows the mark name, and the list reads Ann, 阿姨, Dad.
        assertEquals(Arrays.asList("Ann", "阿姨", "Dad"), Screens.rows(book, APPS));
        // the other guardian's phone is told the watch's book changed
        assertEquals(watch, dads.await(2052).i());
        AppHost.close(edit);
        AppHost.close(detail);

        // Zoe, a friend of mine, to the watch: she must accept.
        contacts.findViewById(R.id.ll_add_my_contact).performClick();
        Activity mine = AppHost.next();
        assertTrue(mine instanceof WatchAddMyContactActivity);
        ExpandableListView candidates = (ExpandableListView) mine.findViewById(R.id.explistview);
        // Group 1 of the candidates list holds Ann's friends; Zoe is its first child.
        View zoeRow = candidates.getExpandableListAdapter().getChildView(1, 0, false, null, candidates);
        assertEquals("Zoe\n添加\n", AppHost.texts(zoeRow));
        zoeRow.findViewById(R.id.btn_add).performClick();
        // The request text is prefilled with 我是 followed by the watch's name.
        assertEquals("我是小明", ((TextView) Screens.popup().findViewById(R.id.valitate)).getText().toString());
        // Zoe's phone connects before the request is sent, so it can answer it.
        Phone zoes = backend.sockets.phone(zoe);
        Screens.popup().findViewById(R.id.btn_confirm).performClick();
        AppHost.untilToast("等待验证！");
        zoeRow = candidates.getExpandableListAdapter().getChildView(1, 0, false, null, candidates);
        // After sending, the row's button reads 等待验证 instead of 添加.
        assertEquals("等待验证", ((Button) zoeRow.findViewById(R.id.btn_add)).getText().toString());

        // Zoe looks up the request from herself to the watch and accepts it; only then do the
        // backend and the book show the friendship.
        assertEquals(0, zoes.accept(zoes.request(zoe.userid, watch)));
        assertTrue(backend.contacts.areFriends(watch, zoe.userid));
        Screens.untilRows(book, APPS, Arrays.asList("Ann", "阿姨", "Dad", "Zoe"));
        zoes.close();
        dads.close();
    }
}
