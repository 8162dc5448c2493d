/*
 * Checks the app's message frames in both directions against the test chat server, for text, voice
 * and picture bodies. The app's packer builds frames and Bob's phone on the server reads them
 * back. The server then pushes frames, and a listener registered on the app's socket receiver
 * collects the parsed 2005 messages. Last, the app is cut off and sent to the background while Bob
 * sends, and the kept messages are checked in the 2002 sign-in reply. Each frame is sent and read
 * back before the next one.
 */
package com.elnolin.forwatch.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.talk.ChatMsg;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.Chat;
import backend.Phone;
import backend.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Message frames (2003 out, 2005 in) with text, voice and picture bodies, between the app's packer and parser and the chat server. */
@RunWith(AppTestRunner.class)
public class FrameRulesTest {

    @Test
    public void textVoiceAndPictureBodiesArriveWhole() throws Exception {
        Backend backend = AppHost.start();
        State.Account me = Chats.account(backend, "Ann");
        State.Account bob = Chats.account(backend, "Bob");
        backend.contacts.befriend(me.userid, bob.userid);
        int group = backend.contacts.group("Two", me.userid, bob.userid).id;
        // Lets any player the app opens learn a clip's length from its AMR frames; for example,
        // amr(3000) holds 150 frames of 13 bytes, which amrLength reads as 3000 ms.
        Chats.installPlayer();
        // Bob's phone connects before Ann signs in, so it is ready to read every frame she sends.
        Phone bobs = backend.sockets.phone(bob);
        Chats.login(backend, me);

        // Built by the app's packer, read by the server: lengths count bytes, not characters.
        String text = "中文 and 😀";
        File voice = new File(Environment.getExternalStorageDirectory(), "v.amr");
        // The header is followed by 100 frames of 13 bytes, for 2000 ms.
        Chats.write(voice, Chats.amr(2000));
        File picture = new File(Environment.getExternalStorageDirectory(), "p.jpg");
        Chats.write(picture, Chats.jpeg(50, 40, Color.RED));
        // Direct messages carry group -1 and group messages carry user -1; the ids come from the
        // shared counter.
        ChatMsg[] out = {
                message(bob.userid, -1, ChatMsg.MSG_TYPE_TEXT, text),
                message(bob.userid, -1, ChatMsg.MSG_TYPE_VOICE, voice.getPath()),
                message(bob.userid, -1, ChatMsg.MSG_TYPE_PIC, picture.getPath()),
                message(-1, group, ChatMsg.MSG_TYPE_TEXT, "群"), // a negative user id: to the group
        };
        Chat.Message m = send(out[0], bobs);
        assertEquals(Chat.TEXT, m.type);
        assertEquals(text, m.text());
        // On the server a direct message has group 0, while the app's ChatMsg uses -1.
        assertEquals(0, m.group);
        // The server's time must equal the ChatMsg's send date string, which message() derives
        // from setTime.
        assertEquals(out[0].getMsgSendDate(), m.time);
        m = send(out[1], bobs);
        assertEquals(Chat.VOICE, m.type);
        assertArrayEquals(Chats.amr(2000), m.data);
        m = send(out[2], bobs);
        assertEquals(Chat.PICTURE, m.type);
        // Only the decoded size is compared, so the picture bytes need not match exactly.
        assertEquals("50x40", Chats.size(m.data));
        m = send(out[3], bobs);
        assertEquals(group, m.group);
        assertEquals("群", m.text());

        // Pushed by the server (2005), read by the app's parser.
        final List<ChatMsg> in = new ArrayList<ChatMsg>();
        // Registered only after the outgoing checks, so this list holds pushed 2005 frames only.
        SocketReceiverManager.getInstance().registerSocketListener(new SocketMessageReceiverListener() {
            @Override
            public void onReceive(Context context, WatchChatNetBaseStruct.BasePackage pkg) {
                if (pkg.mTradeCode == 2005) {
                    in.add(((WatchChatNetBaseStruct.SpeakComeFromMsg) pkg).msg);
                }
            }
        });
        byte[] jpeg = Chats.jpeg(20, 10, Color.BLUE);
        // The text goes over the wire as UTF-8 bytes, and the parser must give back the same
        // string, emoji included.
        assertEquals(0, bobs.send(me.userid, false, Chat.TEXT, text.getBytes("UTF-8")));
        assertEquals(0, bobs.send(me.userid, false, Chat.VOICE, Chats.amr(3000)));
        assertEquals(0, bobs.send(me.userid, false, Chat.PICTURE, jpeg));
        assertEquals(0, bobs.send(group, true, Chat.TEXT, "好".getBytes("UTF-8")));
        AppHost.until("four messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return in.size() == 4;
            }
        });
        assertEquals(text, in.get(0).getData());
        assertEquals(bob.userid, in.get(0).getUserId());
        assertEquals(-1, in.get(0).getGrounpId());
        // Pushed messages get a 14-digit send date, and the assertion message shows the date that
        // failed to match.
        assertTrue(in.get(0).getMsgSendDate(), in.get(0).getMsgSendDate().matches("\\d{14}"));
        assertEquals(ChatMsg.MSG_TYPE_VOICE, in.get(1).getMsgType());
        // A received voice or picture body is written to a file, and getData holds that file's
        // path.
        assertArrayEquals(Chats.amr(3000), Chats.read(in.get(1).getData()));
        // The clip's length is kept in whole seconds: 3000 ms gives 3.
        assertEquals(3, in.get(1).getRcdTime());
        assertEquals(ChatMsg.MSG_TYPE_PIC, in.get(2).getMsgType());
        assertArrayEquals(jpeg, Chats.read(in.get(2).getData()));
        assertEquals(group, in.get(3).getGrounpId());
        assertEquals(bob.userid, in.get(3).getUserId());
        assertEquals("好", in.get(3).getData());

        // Kept while the app was away, they come in its sign-in reply (2002), one after the other.
        final List<WatchChatNetBaseStruct.SignInRecv> signIns = new ArrayList<WatchChatNetBaseStruct.SignInRecv>();
        SocketReceiverManager.getInstance().registerSocketListener(new SocketMessageReceiverListener() {
            @Override
            public void onReceive(Context context, WatchChatNetBaseStruct.BasePackage pkg) {
                if (pkg.mTradeCode == 2002) {
                    signIns.add((WatchChatNetBaseStruct.SignInRecv) pkg);
                }
            }
        });
        // The app is sent behind other apps before the drop, so it only signs in again once it
        // comes to the front and the screen-on broadcast arrives.
        Chats.foreground(false);
        Chats.drop(backend, me);
        // While Ann is away, direct sends return 4012 but are still kept for her; the group send
        // still returns 0.
        assertEquals(4012, bobs.send(me.userid, false, Chat.VOICE, Chats.amr(1000)));
        assertEquals(4012, bobs.send(me.userid, false, Chat.TEXT, text.getBytes("UTF-8")));
        assertEquals(0, bobs.send(group, true, Chat.PICTURE, jpeg));
        Chats.foreground(true);
        Chats.screen(true);
        AppHost.until("the sign-in reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signIns.size() == 1;
            }
        });
        List<ChatMsg> kept = signIns.get(0).msgs;
        // The kept messages come in the order Bob sent them: voice, then text, then the group
        // picture.
        assertEquals(3, kept.size());
        assertArrayEquals(Chats.amr(1000), Chats.read(kept.get(0).getData()));
        assertEquals(-1, kept.get(0).getGrounpId());
        assertEquals(text, kept.get(1).getData());
        assertEquals(bob.userid, kept.get(1).getUserId());
        assertEquals(group, kept.get(2).getGrounpId());
        assertArrayEquals(jpeg, Chats.read(kept.get(2).getData()));
        bobs.close();
    }

    /** The app sends it (its sends may overtake each other: one at a time) and the other side gets it. */
    private static Chat.Message send(ChatMsg m, Phone to) throws Exception {
        assertTrue(SendPackageManager.sendSendMsgPackage(m));
        return to.message();
    }

    /**
     * Static, so ids keep rising across every message this class builds.
     */
    private static int ids;

    private static ChatMsg message(int userId, int groupId, int type, String data) {
        ChatMsg m = new ChatMsg();
        // Pre-increment, so the first message gets id 1.
        m.setMsgId(++ids);
        m.setUserId(userId);
        m.setGrounpId(groupId);
        m.setMsgType(type);
        m.setData(data);
        // The send date checked at the server side comes from this time.
        m.setTime(System.currentTimeMillis());
        return m;
    }
}
