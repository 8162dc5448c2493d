/*
 * Exercises group chats through the app's screens while the backend holds the group records: setUp
 * makes Ann and three friends, login() waits for them in the address book, and each test either
 * builds a group on screen or puts one straight into the backend first. members() reads the detail
 * page's grid into one line of names for untilMembers to wait on, and notice() decodes what a
 * member's Phone receives, so each action is checked on screen, in the backend and on another
 * member's side.
 */
package com.elnolin.forwatch.contacts;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.AddGroupMemberActivity;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.EditMarkNameActivity;
import com.elnolin.forwatch.activity.GroupDetailActivity;
import com.elnolin.forwatch.activity.StrangerDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.Contacts;
import backend.Frame;
import backend.Phone;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Groups: made from the address book, their members, and what their master and members do. */
@RunWith(AppTestRunner.class)
public class GroupTest {

    /**
     * Index of the groups section in the main screen's address book tree.
     */
    private static final int GROUPS = 1;
    /**
     * Index of the section in the member picker's tree whose children are Bob, Cat and Dan, in
     * that order.
     */
    private static final int PHONES = 1;

    private Backend backend;
    private State.Account me;
    private State.Account bob;
    private State.Account cat;
    private State.Account dan;
    private Activity main;
    private ExpandableListView book;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        me = Screens.account(backend, "Ann");
        bob = Screens.account(backend, "Bob");
        cat = Screens.account(backend, "Cat");
        dan = Screens.account(backend, "Dan");
        // Bob, Cat and Dan are each Ann's friends, and none of them is a friend of another.
        backend.contacts.befriend(me.userid, bob.userid);
        backend.contacts.befriend(me.userid, cat.userid);
        backend.contacts.befriend(me.userid, dan.userid);
    }

    private void login() throws Exception {
        main = AppHost.login(me.mobile, "secret1");
        book = Screens.addressBook(main);
        // The friends show in group 2 of the book in name order.
        Screens.untilRows(book, 2, Arrays.asList("Bob", "Cat", "Dan"));
    }

    /** The members the detail page shows, in its grid's order (the invite cell last, if any). */
    private static String members(Activity detail) {
        GridView grid = (GridView) detail.findViewById(R.id.gv_members);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell's texts are trimmed and joined by one space, so a grid of three members
            // and the invite cell reads "Ann Bob Cat 邀请".
            out.append(AppHost.texts(grid.getAdapter().getView(i, null, grid)).trim()).append(' ');
        }
        return out.toString().trim();
    }

    private static void untilMembers(final Activity detail, final String expected) throws Exception {
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return members(detail).equals(expected);
            }
        }, 5000);
        // Asserts once more after the wait, so a mismatch is reported with both the expected and
        // the actual line.
        assertEquals(expected, members(detail));
    }

    /** Picks friends in the member picker's tree, as a person ticks them. */
    private static void pick(Activity picker, int... children) {
        ExpandableListView tree = (ExpandableListView) picker.findViewById(R.id.friends_detail);
        for (int child : children) {
            // Each index is a child of the PHONES section: 0 is Bob, 1 Cat and 2 Dan.
            Screens.clickChild(tree, PHONES, child);
        }
    }

    /** Android destroys the picker once it has finished, and its socket listener goes with it. */
    private static void closeWhenFinished(final Activity picker) throws Exception {
        AppHost.until("the picker finishes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        AppHost.close(picker);
    }

    /** The group notice (2045) a member's phone got: who, the group's name, what happened. */
    private static String notice(Phone phone) throws Exception {
        Frame f = phone.await(2045);
        int who = f.i();
        String name = f.s(32);
        // The int between the name and the text is read and dropped.
        f.i();
        String text = f.s(64);
        // The last int is 0 on joining, 1 on removal, 2 on a rename and 3 on quitting, in the
        // notices these tests expect.
        return who + " " + name + " " + text + " " + f.i();
    }

    @Test
    public void aGroupIsMadeWithTwoFriendsWhoAreTold() throws Exception {
        // Bob's phone is connected before the group is made, so it receives the notice of his
        // joining.
        Phone bobs = backend.sockets.phone(bob);
        login();
        AppHost.click(main, R.id.ll_gruop);
        final Activity picker = AppHost.next();
        assertTrue(picker instanceof AddGroupMemberActivity);
        pick(picker, 0, 1);
        TextView create = (TextView) Screens.titleRight(picker);
        // Ticking two friends puts the count 2 on the title's create button.
        assertEquals("确定(2)", create.getText().toString());
        create.performClick();
        ((EditText) Screens.popup().findViewById(R.id.valitate)).setText("Trip");
        Screens.popup().findViewById(R.id.btn_confirm).performClick();
        closeWhenFinished(picker);

        Activity chat = AppHost.next();
        assertTrue(chat instanceof ChatActivity);
        // The new group is Ann's first and only one in the backend.
        Contacts.Group trip = backend.contacts.groupsOf(me.userid).get(0);
        assertEquals("Trip", trip.name());
        // the two members are added by requests that may arrive in either order
        List<Integer> members = trip.members();
        Collections.sort(members);
        assertEquals(Arrays.asList(me.userid, bob.userid, cat.userid), members);
        assertEquals(Arrays.asList("Trip"), Screens.rows(book, GROUPS));
        // the first notice a new member gets is the one of his own joining
        assertEquals(bob.userid + " Trip Bob加入了群聊 0", notice(bobs));

        Screens.titleRight(chat).performClick();
        final Activity detail = AppHost.next();
        assertTrue(detail instanceof GroupDetailActivity);
        AppHost.until("three members", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four words are the three members plus the invite cell; their order is not fixed,
                // so the names are sorted below.
                return members(detail).split(" ").length == 4;
            }
        });
        List<String> names = Arrays.asList(members(detail).split(" "));
        Collections.sort(names);
        assertEquals(Arrays.asList("Ann", "Bob", "Cat", "邀请"), names);
        bobs.close();
    }

    @Test
    public void aMemberWhoIsNoFriendIsAskedFromTheirDetail() throws Exception {
        State.Account eve = Screens.account(backend, "Eve");
        // Bob is listed first in Club, and Eve is a member but not Ann's friend.
        backend.contacts.group("Club", bob.userid, me.userid, eve.userid);
        Phone eves = backend.sockets.phone(eve);
        login();
        Screens.untilRows(book, GROUPS, Arrays.asList("Club"));
        Screens.clickChild(book, GROUPS, 0);
        Activity chat = AppHost.next();
        Screens.titleRight(chat).performClick();
        Activity detail = AppHost.next();
        // This grid has no invite cell, only the three members.
        untilMembers(detail, "Bob Ann Eve");
        ((GridView) detail.findViewById(R.id.gv_members)).performItemClick(null, 2, 2);
        Activity stranger = AppHost.next();
        assertTrue(stranger instanceof StrangerDetailActivity);
        assertEquals("Eve", ((TextView) stranger.findViewById(R.id.nicname)).getText().toString());
        AppHost.click(stranger, R.id.add_to_address);
        Screens.popup().findViewById(R.id.btn_confirm).performClick();
        AppHost.untilToast("验证发送成功");
        assertTrue(stranger.isFinishing());
        // Eve's phone takes the request Ann sent from the stranger's detail.
        eves.request(eve.userid, me.userid);
        eves.close();
    }

    @Test
    public void theMasterAddsRemovesRenamesAndQuits() throws Exception {
        // Ann is listed first; once she quits, the backend names Bob master.
        backend.contacts.group("Trip", me.userid, bob.userid, cat.userid);
        Phone bobs = backend.sockets.phone(bob);
        login();
        Screens.untilRows(book, GROUPS, Arrays.asList("Trip"));
        Screens.clickChild(book, GROUPS, 0);
        Activity chat = AppHost.next();
        Screens.titleRight(chat).performClick();
        final Activity detail = AppHost.next();
        untilMembers(detail, "Ann Bob Cat 邀请");
        final GridView grid = (GridView) detail.findViewById(R.id.gv_members);

        // Dan comes in through the invite cell.
        grid.performItemClick(null, 3, 3);
        Activity picker = AppHost.next();
        assertTrue(picker instanceof AddGroupMemberActivity);
        // Child 2 of the picker's section is Dan, the only friend not yet in the group.
        pick(picker, 2);
        Screens.titleRight(picker).performClick();
        untilMembers(detail, "Ann Bob Cat Dan 邀请");
        assertEquals(dan.userid + " Trip Dan加入了群聊 0", notice(bobs));

        // Cat goes.
        AppHost.click(detail, R.id.rl_del_mem);
        // With removal switched on, position 2 is Cat.
        grid.performItemClick(null, 2, 2);
        // While removing, the grid shows no invite cell.
        untilMembers(detail, "Ann Bob Dan");
        assertEquals(cat.userid + " Trip Cat被移出群聊 1", notice(bobs));

        // A new name.
        AppHost.click(detail, R.id.rl_del_mem);
        AppHost.click(detail, R.id.rl_edit_name);
        Activity edit = AppHost.next();
        assertTrue(edit instanceof EditMarkNameActivity);
        AppHost.type(edit, R.id.et_group_name, "Camp");
        AppHost.click(edit, R.id.bt_complete);
        AppHost.untilToast("修改成功");
        // A rename notice carries Ann's id as the one who acted, along with the new name.
        assertEquals(me.userid + " Camp 群名称改为Camp 2", notice(bobs));

        // I leave; Bob is the master now.
        AppHost.click(detail, R.id.quit_group);
        Screens.popup().findViewById(R.id.btn_ok).performClick();
        AppHost.until("left", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        assertEquals(me.userid + " Camp Ann退出了群聊 3", notice(bobs));
        Contacts.Group camp = backend.contacts.groupsOf(bob.userid).get(0);
        // Bob and Dan remain, in that order.
        assertEquals(Arrays.asList(bob.userid, dan.userid), camp.members());
        assertEquals(bob.userid, camp.master());
        // The group is gone from Ann's address book.
        assertEquals(Collections.<String>emptyList(), Screens.rows(book, GROUPS));
        bobs.close();
    }
}
