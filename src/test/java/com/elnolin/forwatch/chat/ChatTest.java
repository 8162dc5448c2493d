/*
 * Exercises private and group chat end to end. The app signs in as Ann against the backend, and
 * backend Phone objects stand for other accounts' phones: they send with say() or send() and take
 * deliveries with message(). Chats helpers open conversations, type messages and wait until the
 * bubbles or conversation rows match strings. In those strings "> " is the app's own message, "< "
 * a received one, a trailing " …" one still sending, " !" one that failed, and "(n)" an unread
 * count. Several tests relaunch the app to check what comes back from storage, and each Phone is
 * closed at the end.
 */
package com.elnolin.forwatch.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.HistoryMsgSearchActivity;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.view.ExpressionGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.Chat;
import backend.Phone;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Private chat between the app's account and a friend's phone. */
@RunWith(AppTestRunner.class)
public class ChatTest {

    private Backend backend;
    /**
     * The account the app signs in as in every test. Bob is befriended to it in setUp; other
     * accounts are added per test.
     */
    private State.Account me;
    private State.Account bob;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        me = Chats.account(backend, "Ann");
        bob = Chats.account(backend, "Bob");
        // The friendship exists on the backend before login, so the tests can open Bob from the
        // friends list.
        backend.contacts.befriend(me.userid, bob.userid);
    }

    @Test
    public void textsGoBothWaysShowInTheConversationListAndStayAfterARestart() throws Exception {
        // Bob's phone connects before Ann sends, so her message is delivered at once rather than
        // kept for him.
        Phone bobs = backend.sockets.phone(bob);
        Activity main = Chats.login(backend, me);
        ChatActivity chat = Chats.openChat(main, Chats.FRIENDS, "Bob");

        Chats.say(chat, "你好 Bob");
        // The next message Bob's phone received; group 0 marks a private one.
        Chat.Message m = bobs.message();
        assertEquals(me.userid, m.from);
        assertEquals(0, m.group);
        assertEquals("你好 Bob", m.text());
        Chats.untilBubbles(chat, "> 你好 Bob");

        // Keeps Bob's reply in a later second than Ann's message.
        Chats.nextSecond();
        // 0 means the backend delivered the message; the reply then shows as a received bubble.
        assertEquals(0, bobs.say(me.userid, "Hi Ann"));
        Chats.untilBubbles(chat, "> 你好 Bob", "< Hi Ann");

        // With the chat closed, his next message waits in the conversation list, unread.
        AppHost.close(chat);
        Chats.nextSecond();
        // The time is read before and after sending, so a minute change in between still matches
        // the label.
        String before = hhmm();
        assertEquals(0, bobs.say(me.userid, "还在吗"));
        ListView list = Chats.conversations(main);
        Chats.untilConversations(list, "Bob: 还在吗 (1)");
        // The chat tab's badge counts the one unread message.
        assertEquals("1", AppHost.badge(main.findViewById(R.id.main_tab_talk)).getText().toString());
        String time = Chats.conversationTime(list, 0);
        assertTrue(time, time.equals(before) || time.equals(hhmm()));
        bobs.close();

        // The app starts again: the conversation and the chat come from the chat database.
        main = AppHost.relaunch();
        assertTrue(main instanceof MainActivity);
        list = Chats.conversations(main);
        Chats.untilConversations(list, "Bob: 还在吗 (1)");
        // Item 0 of the list's adapter holds the search field, as the search test uses it, so
        // position 1 is Bob's conversation.
        list.performItemClick(null, 1, 0);
        Activity again = AppHost.next();
        assertTrue(again instanceof ChatActivity);
        Chats.untilBubbles(again, "> 你好 Bob", "< Hi Ann", "< 还在吗");
    }

    @Test
    public void builtInExpressionsAreSentAndShownAsExpressionsOnBothSides() throws Exception {
        Phone bobs = backend.sockets.phone(bob);
        Activity main = Chats.login(backend, me);
        ChatActivity chat = Chats.openChat(main, Chats.FRIENDS, "Bob");

        AppHost.click(chat, R.id.chat_express);
        // Idling 50 ms lets the expression popup open before its grid is searched.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        GridView page = AppHost.find(chat.findViewById(R.id.pop_expression), ExpressionGridView.class);
        // The first expression is sent as face markup with ID 1 and shown on Ann's side as the gif
        // express_1_g.
        page.performItemClick(page.getAdapter().getView(0, null, page), 0, 0);
        AppHost.idle();
        assertEquals("[Face:ID=1|Text=表情1]", bobs.message().text());
        Chats.untilBubbles(chat, "> gif express_1_g");

        Chats.nextSecond();
        // Bob's face markup with ID 2 shows as express_2_g. The conversation row previews it as
        // its Text part in brackets.
        assertEquals(0, bobs.say(me.userid, "[Face:ID=2|Text=表情2]"));
        Chats.untilBubbles(chat, "> gif express_1_g", "< gif express_2_g");
        AppHost.close(chat);
        Chats.untilConversations(Chats.conversations(main), "Bob: [表情2]");
        bobs.close();
    }

    @Test
    public void aGroupMessageReachesEveryMember() throws Exception {
        State.Account cat = Chats.account(backend, "Cat");
        State.Account dad = Chats.account(backend, "Dad");
        // son is the watch's id, with Dad as its guardian. The group below holds Ann, Bob, Cat and
        // the watch, but not Dad.
        int son = Chats.watch(backend, "小明", dad);
        int family = backend.contacts.group("Family", me.userid, bob.userid, cat.userid, son).id;
        Phone bobs = backend.sockets.phone(bob);
        Phone dads = backend.sockets.phone(dad);
        Activity main = Chats.login(backend, me);
        ChatActivity chat = Chats.openChat(main, Chats.GROUPS, "Family");

        Chats.say(chat, "晚饭好了");
        Chat.Message m = bobs.message();
        assertEquals(me.userid, m.from);
        assertEquals(family, m.group);
        assertEquals("晚饭好了", m.text());
        Chats.untilBubbles(chat, "> 晚饭好了");
        // Cat is away: it comes with her next sign-in. The watch keeps its own copy.
        Chat.Message watchs = backend.chat.take(son).get(0);
        assertEquals(family, watchs.group);
        assertEquals("晚饭好了", watchs.text());
        // Cat has had no phone until now, so the group message she missed must be the first one it
        // receives.
        Phone cats = backend.sockets.phone(cat);
        m = cats.message();
        assertEquals(family, m.group);
        assertEquals("晚饭好了", m.text());
        // The watch's guardian is no member: the next message he gets is the one after.
        assertEquals(0, bobs.say(dad.userid, "ping"));
        assertEquals("ping", dads.message().text());

        Chats.nextSecond();
        // Bob writes to the group directly. Ann's bubble shows it with his name in front, and Cat,
        // online now, gets it as well.
        assertEquals(0, bobs.send(family, true, Chat.TEXT, "收到".getBytes("UTF-8")));
        Chats.untilBubbles(chat, "> 晚饭好了", "< Bob: 收到");
        assertEquals("收到", cats.message().text());
        AppHost.close(chat);
        Chats.untilConversations(Chats.conversations(main), "Family: 收到");
        bobs.close();
        cats.close();
        dads.close();
    }

    @Test
    public void aMessageToAFriendAwayIsKeptForHisNextSignIn() throws Exception {
        // Bob has no phone connected here, so he is away.
        Activity main = Chats.login(backend, me);
        ChatActivity chat = Chats.openChat(main, Chats.FRIENDS, "Bob");

        Chats.say(chat, "明天见");
        // The app shows the offline toast, yet the message stays as a plain sent bubble, and the
        // backend holds one message waiting for Bob.
        AppHost.untilToast("好友不在线");
        Chats.untilBubbles(chat, "> 明天见");
        assertEquals(1, backend.chat.waiting(bob.userid));

        // Connecting Bob's phone delivers the kept message and brings his waiting count to zero.
        Phone bobs = backend.sockets.phone(bob);
        Chat.Message m = bobs.message();
        assertEquals(me.userid, m.from);
        assertEquals("明天见", m.text());
        assertEquals(0, backend.chat.waiting(bob.userid));
        bobs.close();
    }

    @Test
    public void messagesKeptWhileTheAppWasAwayComeWithItsSignInEachToItsOwnChat() throws Exception {
        State.Account cat = Chats.account(backend, "Cat");
        backend.contacts.befriend(me.userid, cat.userid);
        Phone bobs = backend.sockets.phone(bob);
        Phone cats = backend.sockets.phone(cat);
        Activity main = Chats.login(backend, me);
        ChatActivity chat = Chats.openChat(main, Chats.FRIENDS, "Bob");

        // The app goes behind and loses the network: both messages wait for it.
        Chats.foreground(false);
        Chats.drop(backend, me);
        assertEquals(4012, cats.say(me.userid, "喵"));
        Chats.nextSecond();
        assertEquals(4012, bobs.say(me.userid, "我回来了"));

        // Foreground and screen on let the app sign in again; untilSignedIn waits until the
        // backend sees it.
        Chats.foreground(true);
        Chats.screen(true);
        Chats.untilSignedIn(backend, me);
        Chats.untilBubbles(chat, "< 我回来了");
        AppHost.close(chat);
        // Bob's kept message landed in his open chat, so his row has no count. Cat's stays unread
        // in her own conversation.
        Chats.untilConversations(Chats.conversations(main), "Bob: 我回来了", "Cat: 喵 (1)");
        bobs.close();
        cats.close();
    }

    @Test
    public void aConversationWithSomeoneNoLongerAFriendHidesNoOther() throws Exception {
        State.Account cat = Chats.account(backend, "Cat");
        backend.contacts.befriend(me.userid, cat.userid);
        Phone bobs = backend.sockets.phone(bob);
        Phone cats = backend.sockets.phone(cat);
        Activity main = Chats.login(backend, me);
        Chats.addressBook(main, Chats.FRIENDS, "Cat");
        assertEquals(0, cats.say(me.userid, "喵"));
        Chats.nextSecond();
        assertEquals(0, bobs.say(me.userid, "再见"));
        // Zhang is not involved here; both rows are unread, Bob's first since it came later.
        Chats.untilConversations(Chats.conversations(main), "Bob: 再见 (1)", "Cat: 喵 (1)");

        // Bob deletes her; her address book loses him, the chat with him stays in the database.
        assertEquals(0, bobs.unfriend(me.userid));
        final ExpandableListView book = Chats.addressBook(main, Chats.FRIENDS, "Cat");
        AppHost.until("Bob gone from the address book", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only Cat is left in the friends group, so the app has applied Bob's deletion.
                return book.getExpandableListAdapter().getChildrenCount(Chats.FRIENDS) == 1;
            }
        });
        // After the relaunch only Cat's conversation is expected, so dropping Bob's row must not
        // hide hers.
        main = AppHost.relaunch();
        Chats.untilConversations(Chats.conversations(main), "Cat: 喵 (1)");
        bobs.close();
        cats.close();
    }

    @Test
    public void aMessageThatCouldNotGoShowsAsFailedAndATapSendsItAgain() throws Exception {
        Activity main = Chats.login(backend, me);
        ChatActivity chat = Chats.openChat(main, Chats.FRIENDS, "Bob");
        // The finally block brings the sockets back even if a wait fails, so the relaunch below
        // has a server.
        backend.sockets.down();
        try {
            AppHost.until("the app lost the chat server", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The wait ends once the app reports that it no longer has the chat server,
                    // before anything is sent.
                    return !Global.isChangeServerSuccess();
                }
            });
            Chats.say(chat, "在吗");
            // While the server is down, the message stays marked as still sending.
            Chats.untilBubbles(chat, "> 在吗 …");
        } finally {
            backend.sockets.up();
        }

        // The app starts again: what was still going is shown as failed.
        main = AppHost.relaunch();
        Chats.untilSignedIn(backend, me);
        Phone bobs = backend.sockets.phone(bob);
        ListView list = Chats.conversations(main);
        Chats.untilConversations(list, "Bob: 在吗");
        list.performItemClick(null, 1, 0);
        Activity again = AppHost.next();
        Chats.untilBubbles(again, "> 在吗 !");

        // Tapping the failed mark on the first row sends the message again. Bob's phone receives
        // it, and the bubble loses its mark.
        Chats.rows(again).get(0).findViewById(R.id.iv_anim_right).performClick();
        assertEquals("在吗", bobs.message().text());
        Chats.untilBubbles(again, "> 在吗");
        bobs.close();
    }

    @Test
    public void aMessageWhileItsChatIsNotOpenNotifiesAndTheNotificationOpensTheChat() throws Exception {
        Phone bobs = backend.sockets.phone(bob);
        // The app rests on the address book, with no chat open, when Bob writes.
        Chats.addressBook(Chats.login(backend, me), Chats.FRIENDS, "Bob");

        assertEquals(0, bobs.say(me.userid, "晚上好"));
        AppHost.until("a notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for a notification under id 1001, the one read and tapped below.
                return Chats.notification(1001) != null;
            }
        });
        String texts = Chats.notificationTexts(1001);
        // Sender name, then message text, each followed by a line break.
        assertTrue(texts, texts.startsWith("Bob\n晚上好\n"));
        // Sending its content intent must open the chat whose user id is Bob's.
        Chats.notification(1001).contentIntent.send();
        Activity chat = AppHost.next();
        assertTrue(chat instanceof ChatActivity);
        assertEquals(bob.userid, ((ChatActivity) chat).getUserId());
        Chats.untilBubbles(chat, "< 晚上好");

        // While his chat is open his messages come without one.
        ((NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Chats.nextSecond();
        assertEquals(0, bobs.say(me.userid, "在吗"));
        Chats.untilBubbles(chat, "< 晚上好", "< 在吗");
        assertNull(Chats.notification(1001));
        bobs.close();
    }

    @Test
    public void theConversationSearchFindsAConversationAndOpensIt() throws Exception {
        State.Account zhang = Chats.account(backend, "张三");
        backend.contacts.befriend(me.userid, zhang.userid);
        Phone bobs = backend.sockets.phone(bob);
        Phone zhangs = backend.sockets.phone(zhang);
        Activity main = Chats.login(backend, me);
        Chats.addressBook(main, Chats.FRIENDS, "张三");
        assertEquals(0, bobs.say(me.userid, "Bob 的消息"));
        Chats.nextSecond();
        assertEquals(0, zhangs.say(me.userid, "张三的消息"));
        ListView list = Chats.conversations(main);
        // Zhang's later message puts his conversation first.
        Chats.untilConversations(list, "张三: 张三的消息 (1)", "Bob: Bob 的消息 (1)");

        // Item 0 of the adapter carries the search field; clicking it opens the search screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_search).performClick();
        Activity search = AppHost.next();
        assertTrue(search instanceof HistoryMsgSearchActivity);
        // "zhang" finds 张三 as the single result, so matching goes beyond the literal nickname
        // text.
        AppHost.type(search, R.id.tv_search, "zhang");
        ListView results = (ListView) search.findViewById(R.id.lv_search_result);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("张三", ((TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.tv_nicname)).getText().toString());
        // An input with no match hides the result list rather than showing it empty.
        AppHost.type(search, R.id.tv_search, "张(");
        assertEquals(View.GONE, results.getVisibility());
        // "Bo" matches Bob. Opening that result shows his chat and finishes the search screen.
        AppHost.type(search, R.id.tv_search, "Bo");
        assertEquals("Bob", ((TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.tv_nicname)).getText().toString());
        results.performItemClick(null, 0, 0);
        Activity chat = AppHost.next();
        assertTrue(chat instanceof ChatActivity);
        Chats.untilBubbles(chat, "< Bob 的消息");
        assertTrue(search.isFinishing());
        bobs.close();
        zhangs.close();
    }

    /** Today's time as the conversation list labels a message of today. */
    private static String hhmm() {
        // 24-hour time in the JVM's default time zone.
        return new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date());
    }
}
