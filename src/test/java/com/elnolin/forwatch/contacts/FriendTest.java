/*
 * Drives the app's friend screens while another account's Phone plays the other side over the chat
 * sockets: setUp starts the backend and makes Ann before each test, login() signs her in, and each
 * test then clicks, types and waits on the screens. Every test checks both what the screens show
 * and what the backend's contact state holds, so a step passes only when the app and the server
 * agree. Phones opened in a test are closed at its end.
 */
package com.elnolin.forwatch.contacts;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.AddFriendActivity;
import com.elnolin.forwatch.activity.AddrSearchActivity;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.EditMarkNameActivity;
import com.elnolin.forwatch.activity.FriendDetailActivity;
import com.elnolin.forwatch.activity.VerificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.Phone;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends: finding and asking one, a request from the other side, a friend's detail. */
@RunWith(AppTestRunner.class)
public class FriendTest {

    /**
     * Set again by setUp before each test, so no contacts or groups carry over from one test to
     * the next.
     */
    private Backend backend;
    private State.Account me;
    /**
     * The main activity from the last login(); it stays null in a test that never calls login().
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        me = Screens.account(backend, "Ann");
    }

    /**
     * Returns only once the backend sees Ann's socket online, so a later request or search does
     * not race the connection; the returned tree is the main screen's address book.
     */
    private ExpandableListView login() throws Exception {
        main = AppHost.login(me.mobile, "secret1");
        AppHost.until("signed in on the chat server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.sockets.online(me.userid);
            }
        });
        // The caller still has to wait for the book's rows, because they can fill in after this
        // returns.
        return Screens.addressBook(main);
    }

    @Test
    public void searchAskAndTheOtherAccepts() throws Exception {
        State.Account bob = Screens.account(backend, "Bob");
        // Bob's phone is connected before Ann signs in, so it is online when her request is sent.
        Phone bobs = backend.sockets.phone(bob);
        final ExpandableListView book = login();
        // Group 2 of the book holds the friends, as clicking its children opens a friend's detail;
        // here it starts empty.
        Screens.untilRows(book, 2, Collections.<String>emptyList());
        AppHost.click(main, R.id.ll_new_friend);
        Activity search = AppHost.next();
        assertTrue(search instanceof AddFriendActivity);

        // A number that no account has.
        AppHost.type(search, R.id.edit_search, backend.newMobile());
        AppHost.click(search, R.id.btn_search);
        AppHost.untilToast("无该用户");
        // Ten digits beyond the id range: no user id, no crash.
        AppHost.type(search, R.id.edit_search, "9999999999");
        AppHost.click(search, R.id.btn_search);
        AppHost.untilToast("用户编号无效");

        // Bob's real number gives exactly one result row.
        AppHost.type(search, R.id.edit_search, bob.mobile);
        AppHost.click(search, R.id.btn_search);
        final ListView results = (ListView) search.findViewById(R.id.lv_search_result);
        AppHost.until("Bob found", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getCount() == 1;
            }
        });
        View row = Screens.row(results, 0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.nicname)).getText().toString());
        row.findViewById(R.id.btn_add).performClick();
        // The request popup comes prefilled with a greeting built from Ann's name.
        assertEquals("我是Ann", ((EditText) Screens.popup().findViewById(R.id.valitate)).getText().toString());
        Screens.popup().findViewById(R.id.btn_confirm).performClick();
        AppHost.untilToast("验证发送成功");

        // Bob's phone gets the request and accepts it: Ann hears of it, each is in the other's address book.
        assertEquals(0, bobs.accept(bobs.request(bob.userid, me.userid)));
        // Ann hears of the acceptance by a toast that carries Bob's name.
        AppHost.untilToast("Bob已同意添加好友");
        // Bob now shows as Ann's only friend, and the backend agrees.
        Screens.untilRows(book, 2, Arrays.asList("Bob"));
        assertTrue(backend.contacts.areFriends(me.userid, bob.userid));

        // Asking again: the server's refusal (4016) in the app's own words.
        AppHost.click(search, R.id.btn_search);
        // The field still holds Bob's number, so pressing search alone finds him again.
        AppHost.until("Bob found again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getCount() == 1;
            }
        });
        Screens.row(results, 0).findViewById(R.id.btn_add).performClick();
        // The popup is confirmed as it stands, so the greeting is not checked a second time.
        Screens.popup().findViewById(R.id.btn_confirm).performClick();
        AppHost.untilToast("你们已经是好友关系了");
        bobs.close();
    }

    @Test
    public void localSearchFindsByPinyinOrNameAndOpensTheChatOrTheDetail() throws Exception {
        State.Account zhang = Screens.account(backend, "张三");
        State.Account bob = Screens.account(backend, "Bob");
        // Both are Ann's friends, but only Zhang is put in the group Band with her.
        backend.contacts.befriend(me.userid, zhang.userid);
        backend.contacts.befriend(me.userid, bob.userid);
        backend.contacts.group("Band", me.userid, zhang.userid);
        ExpandableListView book = login();
        // Friends are listed in the book's own order, Bob before 张三.
        Screens.untilRows(book, 2, Arrays.asList("Bob", "张三"));

        AppHost.click(main, R.id.ll_constact_serach);
        Activity search = AppHost.next();
        assertTrue(search instanceof AddrSearchActivity);
        ListView results = (ListView) search.findViewById(R.id.lv_search_result);
        // Typing "zhang" finds 张三 by the pinyin of his name, and only him.
        AppHost.type(search, R.id.tv_search, "zhang");
        assertEquals("张三\n", AppHost.texts(Screens.row(results, 0)));
        assertEquals(1, results.getAdapter().getCount());
        // A character of the name itself finds him too.
        AppHost.type(search, R.id.tv_search, "三");
        assertEquals("张三\n", AppHost.texts(Screens.row(results, 0)));
        AppHost.type(search, R.id.tv_search, "(");
        assertEquals("typed text is text, not a pattern; no match keeps the list", "张三\n", AppHost.texts(Screens.row(results, 0)));
        // "ba" matches only the group Band and not Bob, so the one row is the group.
        AppHost.type(search, R.id.tv_search, "ba");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Band\n", AppHost.texts(Screens.row(results, 0)));
        // A group row opens that group's chat, the id matching Ann's first group in the backend,
        // and closes the search.
        results.performItemClick(null, 0, 0);
        Activity chat = AppHost.next();
        assertTrue(chat instanceof ChatActivity);
        assertEquals(backend.contacts.groupsOf(me.userid).get(0).id, ((ChatActivity) chat).getGroupId());
        assertTrue(search.isFinishing());

        AppHost.close(chat);
        AppHost.click(main, R.id.ll_constact_serach);
        search = AppHost.next();
        // Typing "BO" in capitals still finds Bob, and a friend's row opens his detail rather than
        // a chat.
        AppHost.type(search, R.id.tv_search, "BO");
        ((ListView) search.findViewById(R.id.lv_search_result)).performItemClick(null, 0, 0);
        Activity detail = AppHost.next();
        assertTrue(detail instanceof FriendDetailActivity);
        assertEquals("Bob", AppHost.text(detail, R.id.nicname));
    }

    @Test
    public void aRequestFromTheOtherSideShowsRedDotsAndIsAcceptedInVerification() throws Exception {
        State.Account bob = Screens.account(backend, "Bob");
        ExpandableListView book = login();
        Phone bobs = backend.sockets.phone(bob);
        // Bob asks Ann while she is signed in; 0 is what ask returns here.
        assertEquals(0, bobs.ask(me.userid, "我是Bob"));

        // The red dot on the verification entry counts pending requests: one request gives "1".
        final TextView dot = AppHost.badge(main.findViewById(R.id.tv_ver));
        AppHost.until("a red dot with 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dot.getVisibility() == View.VISIBLE && "1".equals(dot.getText().toString());
            }
        });
        // The badge on the tab button shows at the same time.
        assertEquals(View.VISIBLE, AppHost.badge(main.findViewById(R.id.radio1)).getVisibility());

        AppHost.click(main, R.id.ll_verify);
        Activity verification = AppHost.next();
        assertTrue(verification instanceof VerificationActivity);
        View row = Screens.row((ListView) verification.findViewById(R.id.tv_content), 0);
        // A row's texts are the asker's name, his message and the button's label.
        assertEquals("Bob\n我是Bob\n接受\n", AppHost.texts(row));
        row.findViewById(R.id.btn_positive).performClick();

        Screens.untilRows(book, 2, Arrays.asList("Bob"));
        assertTrue(backend.contacts.areFriends(me.userid, bob.userid));
        // Bob's phone gets a 2052 frame whose first int is his own user id.
        assertEquals(bob.userid, bobs.await(2052).i());
        bobs.close();

        // A request that comes while the list is open shows at its top.
        Phone cats = backend.sockets.phone(Screens.account(backend, "Cat"));
        // Cat's request arrives while Ann still has the verification list open.
        assertEquals(0, cats.ask(me.userid, "我是Cat"));
        final ListView list = (ListView) verification.findViewById(R.id.tv_content);
        AppHost.until("two requests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Cat\n我是Cat\n接受\n", AppHost.texts(Screens.row(list, 0)));
        // Bob's row stays below it, its button label now changed after the acceptance.
        assertEquals("Bob\n我是Bob\n已接受\n", AppHost.texts(Screens.row(list, 1)));
        cats.close();
    }

    @Test
    public void friendDetailSetsAMarkNameClearsTheChatAndDeletes() throws Exception {
        State.Account bob = Screens.account(backend, "Bob");
        State.Account cat = Screens.account(backend, "Cat");
        backend.contacts.befriend(me.userid, bob.userid);
        backend.contacts.befriend(me.userid, cat.userid);
        ExpandableListView book = login();
        // Bob and Cat fill group 2 in that order, so child 0 is Bob.
        Screens.untilRows(book, 2, Arrays.asList("Bob", "Cat"));

        Screens.clickChild(book, 2, 0);
        Activity detail = AppHost.next();
        assertTrue(detail instanceof FriendDetailActivity);
        assertEquals("Bob", AppHost.text(detail, R.id.nicname));
        // With no mark name set yet, this field holds fixed text rather than a name.
        assertEquals("备注名", AppHost.text(detail, R.id.markcname));
        assertEquals(bob.mobile, AppHost.text(detail, R.id.tv_phone_number));
        AppHost.click(detail, R.id.ib_edit_markname);
        Activity edit = AppHost.next();
        assertTrue(edit instanceof EditMarkNameActivity);
        AppHost.type(edit, R.id.et_group_name, "Zed");
        AppHost.click(edit, R.id.bt_complete);
        AppHost.untilToast("修改成功");
        assertTrue(edit.isFinishing());
        // Robolectric does not hand a finished activity's result back to the one that started it,
        // so the test passes the editor's result code and intent to the detail by hand.
        shadowOf(detail).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Zed", AppHost.text(detail, R.id.markcname));
        assertEquals("Zed", backend.contacts.markName(me.userid, bob.userid));
        // The mark name replaces Bob's name in the book, which now lists Cat before Zed.
        Screens.untilRows(book, 2, Arrays.asList("Cat", "Zed"));

        // From the chat with him: his detail clears the chat history.
        AppHost.click(detail, R.id.send_message);
        Activity chat = AppHost.next();
        assertTrue(chat instanceof ChatActivity);
        // The title's right button in Bob's chat opens the chat detail.
        Screens.titleRight(chat).performClick();
        Activity chatDetail = AppHost.next();
        // The label includes its leading space.
        assertEquals(" 清空聊天记录", AppHost.text(chatDetail, R.id.send_message));
        AppHost.click(chatDetail, R.id.send_message);
        Screens.popup().findViewById(R.id.btn_ok).performClick();
        AppHost.untilToast("清除成功");

        // Deleting him: gone from both address books.
        Phone bobs = backend.sockets.phone(bob);
        AppHost.close(chatDetail);
        AppHost.close(chat);
        // After the rename Bob sorts as Zed after Cat, so he is child 1 now.
        Screens.clickChild(book, 2, 1);
        Activity again = AppHost.next();
        AppHost.click(again, R.id.delete_friend);
        Screens.popup().findViewById(R.id.btn_ok).performClick();
        AppHost.untilToast("删除成功");
        assertFalse(backend.contacts.areFriends(me.userid, bob.userid));
        Screens.untilRows(book, 2, Arrays.asList("Cat"));
        // Bob's phone, connected before the deletion, gets a 2052 frame carrying his own id, as on
        // acceptance.
        assertEquals(bob.userid, bobs.await(2052).i());
        bobs.close();
    }

}
