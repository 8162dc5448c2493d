/*
 * Checks the app's socket codec without any connection. A Netty EmbeddedChannel running
 * MessageDecoder is fed raw byte slices, WatchNetMakePackageUtil's packages are read back with the
 * backend's Frame reader, and WatchNetParsePackageUtil parses frames built with Frame.Out. Decoded
 * packages are not returned to the caller: the app broadcasts them as MSG_RECEVICE intents
 * carrying the package under "message", and received() collects them from Robolectric's recorded
 * broadcasts. The field seen remembers how many broadcasts were already consumed, so each
 * received() call returns only the packages since the previous call, in broadcast order, which the
 * assertions on positions rely on.
 */
package com.elnolin.forwatch.contacts;

import android.content.Intent;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.socket.MessageDecoder;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.BasePackage;
import com.elnolin.forwatch.socket.WatchNetMakePackageUtil;
import com.elnolin.forwatch.socket.WatchNetParsePackageUtil;
import com.elnolin.forwatch.user.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Frame;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.serialization.ClassResolvers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The socket rules the contacts jobs rest on: reading frames off the stream, building and reading packages. */
@RunWith(AppTestRunner.class)
public class SocketRulesTest {

    /**
     * Index into the application's broadcast list; it starts at 0 for each test instance.
     */
    private int seen;

    @Before
    public void setUp() {
        // The returned Backend is not kept; the call only prepares the app and its environment.
        AppHost.start();
    }

    /** The packages the app was handed (MSG_RECEVICE broadcasts) since the last call. */
    private List<BasePackage> received() {
        List<BasePackage> list = new ArrayList<BasePackage>();
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Starting at seen skips broadcasts already returned. Other actions are stepped over but
        // still counted, because seen moves to the full size.
        for (Intent intent : all.subList(seen, all.size())) {
            if ("MSG_RECEVICE".equals(intent.getAction())) {
                list.add((BasePackage) intent.getBundleExtra("message").getSerializable("message"));
            }
        }
        seen = all.size();
        return list;
    }

    /**
     * Copies the slice [from, to) and writes it inbound as a single read, from which the decoder
     * may produce zero, one or several packages.
     */
    private static void read(EmbeddedChannel channel, byte[] bytes, int from, int to) {
        channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(bytes, from, to)));
    }

    /**
     * Builds a 2050 frame; the assertions below read its userid, 32-byte nick, variable-length url
     * and trailing 1 back as SearchFriendRecv's userid, nicname, url and friend_type.
     */
    private static byte[] found(int userid, String nick) {
        return new Frame.Out().i(0).i(userid).s(nick, 32).var("http://appdev.example:9029/head/a.jpg").i(1).frame(2050);
    }

    /** One package a frame gives the app. */
    private BasePackage parse(byte[] frame) {
        // The parse result arrives only as a broadcast, so null is returned when no package was
        // broadcast.
        WatchNetParsePackageUtil.parseSocketPackage(ByteBuffer.wrap(frame));
        List<BasePackage> packages = received();
        return packages.isEmpty() ? null : packages.get(0);
    }

    @Test
    public void framesSplitAnywhereOrSeveralInOneReadAreEachReadOnce() {
        EmbeddedChannel channel = new EmbeddedChannel(new MessageDecoder(ClassResolvers.cacheDisabled(null)));
        byte[] found = found(10042, "李四");
        byte[] deleted = new Frame.Out().i(0).frame(2044);
        byte[] changed = new Frame.Out().i(10042).frame(2052);

        // a frame in three reads, the first shorter than a head
        read(channel, found, 0, 10);
        read(channel, found, 10, 30);
        // A frame cut after 10 and then 30 bytes broadcasts nothing until its last part arrives,
        // so the decoder must buffer partial heads and bodies.
        assertTrue(received().isEmpty());
        read(channel, found, 30, found.length);
        // two frames and the start of a third in one read, then the rest
        byte[] three = new byte[deleted.length + changed.length + 20];
        System.arraycopy(deleted, 0, three, 0, deleted.length);
        System.arraycopy(changed, 0, three, deleted.length, changed.length);
        System.arraycopy(found, 0, three, deleted.length + changed.length, 20);
        read(channel, three, 0, three.length);
        // Supplies the rest of found, which is decoded a second time.
        read(channel, found, 20, found.length);

        List<BasePackage> packages = received();
        // Order: found, deleted, changed, found again; a frame lost or read twice would change the
        // count.
        assertEquals(4, packages.size());
        int[] codes = {2050, 2044, 2052, 2050};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], packages.get(i).mTradeCode);
        }
        // Both copies of found must decode the same fields, whether split at bytes 10 and 30 or at
        // byte 20.
        for (int i : new int[]{0, 3}) {
            WatchChatNetBaseStruct.SearchFriendRecv recv = (WatchChatNetBaseStruct.SearchFriendRecv) packages.get(i);
            assertEquals(10042, recv.userid);
            assertEquals("李四", recv.nicname);
            assertEquals("http://appdev.example:9029/head/a.jpg", recv.url);
            assertEquals(1, recv.friend_type);
        }
        assertEquals(10042, ((WatchChatNetBaseStruct.GetFriendListNotify) packages.get(2)).nUserId);
    }

    @Test
    public void packagesTheAppBuildsAreReadBackAsMeant() throws Exception {
        // The sign-in package is filled from UserManager's userid and token, not from the
        // BasePackage.
        UserManager.instance().setUserid("10077").setToken("0123456789abcdef0123456789abcdef");
        BasePackage signIn = new BasePackage();
        signIn.mTradeCode = 2001;
        byte[] bytes = WatchNetMakePackageUtil.makeSocketPackage(signIn);
        // The 52 bytes hold 8 bytes outside the head's package length of 44.
        assertEquals(52, bytes.length);
        WatchNetParsePackageUtil.PackageHead head = WatchNetParsePackageUtil.parsePackageHead(ByteBuffer.wrap(bytes));
        assertEquals("ZPTT", head.tag);
        assertEquals(44, head.packageLen);
        assertEquals(2001, head.tradeCode);
        assertEquals("1.00", head.version);
        // Frame.read consumes the head, leaving the body: the userid as an int, then the token in
        // a 32-byte field.
        Frame f = Frame.read(new ByteArrayInputStream(bytes));
        assertEquals(10077, f.i());
        assertEquals("0123456789abcdef0123456789abcdef", f.s(32));

        WatchChatNetBaseStruct.AddAppPhoneFriendReq ask = new WatchChatNetBaseStruct.AddAppPhoneFriendReq();
        ask.appUserId = 10077;
        ask.friendId = 10078;
        ask.verifyMsg = "我是安娜";
        ask.appPinYin = "an";
        ask.friendPinYin = "ls";
        bytes = WatchNetMakePackageUtil.makeSocketPackage(ask);
        head = WatchNetParsePackageUtil.parsePackageHead(ByteBuffer.wrap(bytes));
        assertEquals(2040, head.tradeCode);
        // The same 8-byte rule as for sign-in, checked on a package whose length depends on its
        // strings.
        assertEquals(bytes.length - 8, head.packageLen);
        f = Frame.read(new ByteArrayInputStream(bytes));
        assertEquals(10077, f.i());
        assertEquals(10078, f.i());
        // The 32-byte slot between friendId and verifyMsg is empty because no field for it is set.
        assertEquals("", f.s(32));
        assertEquals("我是安娜", f.s(64));
        assertEquals("an", f.var());
        assertEquals("ls", f.var());

        // The 2031 body holds the app user, the watch, an applicant count, then per applicant a
        // 16-byte number, a 32-byte name and a variable-length pinyin.
        WatchChatNetBaseStruct.ControlWatchAddPhoneFriendReq phones = new WatchChatNetBaseStruct.ControlWatchAddPhoneFriendReq();
        phones.appUserId = 10077;
        phones.wacthUserId = 20001;
        for (String[] p : new String[][]{{"妈妈", "13812345678", "mm"}, {"Li", "010-1234", "li"}}) {
            WatchChatNetBaseStruct.ApplicantMessage a = new WatchChatNetBaseStruct.ApplicantMessage();
            a.phonename = p[0];
            a.phoneNum = p[1];
            a.pinyin = p[2];
            phones.applicants.add(a);
        }
        f = Frame.read(new ByteArrayInputStream(WatchNetMakePackageUtil.makeSocketPackage(phones)));
        assertEquals(2031, f.code);
        assertEquals(10077, f.i());
        assertEquals(20001, f.i());
        assertEquals(2, f.i());
        // Java evaluates the concatenation left to right, so the fields are read in byte order:
        // number, name, pinyin.
        assertEquals("13812345678 妈妈 mm", f.s(16) + " " + f.s(32) + " " + f.var());
        assertEquals("010-1234 Li li", f.s(16) + " " + f.s(32) + " " + f.var());
        // Nothing may follow the second applicant.
        assertTrue(!f.more());
    }

    @Test
    public void eachReplyIsReadWithItsOwnSuccessValue() {
        // 2014 succeeds with 1 and then carries the lists; 0 carries none.
        WatchChatNetBaseStruct.GetFriendsRecv book = (WatchChatNetBaseStruct.GetFriendsRecv) parse(new Frame.Out().i(1).i(7)
                .i(1).i(10042).i(0).s("13900000001", 16).s("李四", 32).s("小李", 32).var("")
                .i(1).i(50001).s("Band", 32).frame(2014));
        // The friend's mark name is the second 32-byte string after the 16-byte number; the
        // group's name is its 32-byte field.
        assertEquals(7, book.newVersion);
        assertEquals("小李", book.chatFriends.get(0).getMarkName());
        assertEquals("Band", book.chatGroups.get(0).getMarkName());
        book = (WatchChatNetBaseStruct.GetFriendsRecv) parse(new Frame.Out().i(0).frame(2014));
        // With result 0 the frame holds only the result, and the lists come back empty, not null.
        assertEquals(0, book.result);
        assertTrue(book.chatFriends.isEmpty());

        // 2010: 4012 ends right after the result; another refusal still names the watch.
        WatchChatNetBaseStruct.GetWatchFriendsRecv watch = (WatchChatNetBaseStruct.GetWatchFriendsRecv) parse(new Frame.Out().i(4012).frame(2010));
        // The frame ends after 4012, so watchId keeps its default of 0.
        assertEquals(0, watch.watchId);
        // For 4003 the next int is read as watchId.
        watch = (WatchChatNetBaseStruct.GetWatchFriendsRecv) parse(new Frame.Out().i(4003).i(20001).frame(2010));
        assertEquals(20001, watch.watchId);

        // 2051: 0 and 4005 carry the request's id.
        assertEquals(9, ((WatchChatNetBaseStruct.AddFriendConfirmRecv) parse(new Frame.Out().i(4005).i(9).frame(2051))).msgId);
        assertEquals(9, ((WatchChatNetBaseStruct.AddFriendConfirmRecv) parse(new Frame.Out().i(0).i(9).frame(2051))).msgId);

        // 2002: 0 carries the chat server and the messages kept; a refusal carries its reason.
        WatchChatNetBaseStruct.SignInRecv signIn = (WatchChatNetBaseStruct.SignInRecv) parse(
                new Frame.Out().var("chat.example").i(9033).i(0).i(0).frame(2002));
        // The host comes from the variable-length string and the port from the next int; the third
        // int is the result, the fourth msgCount.
        assertEquals("chat.example:9033", signIn.ip + ":" + signIn.port);
        assertEquals(0, signIn.msgCount);
        signIn = (WatchChatNetBaseStruct.SignInRecv) parse(
                new Frame.Out().var("").i(0).i(-201).bytes("账户存在异常".getBytes(java.nio.charset.StandardCharsets.UTF_8)).frame(2002));
        assertEquals(-201, signIn.result);
        assertEquals("账户存在异常", signIn.errMsg);

        // 2054: 0 carries the server's time.
        assertEquals("20240102030405", ((WatchChatNetBaseStruct.ChangeSeverRet) parse(
                new Frame.Out().i(0).s("20240102030405", 14).frame(2054))).severTime);
        // After -201 the frame ends, so severTime stays null.
        assertNull(((WatchChatNetBaseStruct.ChangeSeverRet) parse(new Frame.Out().i(-201).frame(2054))).severTime);
    }
}
