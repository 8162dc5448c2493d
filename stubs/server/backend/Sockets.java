// Stand-in backend: the TCP half. The sign-in server (signin.example:9028) checks the token a
// login gave and hands out the chat server (chat.example, CHAT_PORT); the chat server holds each
// signed-in phone's session, answers its calls and pushes what concerns it. Frames as socket/
// builds and parses them (Frame). Add a call with a case in answer().
package backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Sockets {

    public static final int SIGN_IN_PORT = 9028;
    public static final int CHAT_PORT = 9033;
    /** The chat server's address as reply 2002 hands it out (a name of stubs/hosts). */
    static final String CHAT_HOST = "chat.example";

    private final Backend backend;
    private final State state;
    private final Contacts contacts;
    private final Chat chat;
    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private final Set<Session> sessions = new HashSet<Session>();

    Sockets(Backend backend) {
        this.backend = backend;
        this.state = backend.state;
        this.contacts = backend.contacts;
        this.chat = backend.chat;
    }

    /** One connection of a phone: to the sign-in server, or (chat) to the chat server. */
    final class Session implements Runnable {
        final Socket socket;
        final boolean chat;
        private final OutputStream out;
        /** The account, once its token was checked (2001 or 2042); 0 before. */
        volatile int userid;
        /** Signed in on the chat server and not replaced by a later sign-in elsewhere. */
        volatile boolean live;

        Session(Socket socket, boolean chat) throws IOException {
            this.socket = socket;
            this.chat = chat;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                Frame frame;
                while ((frame = Frame.read(socket.getInputStream())) != null) {
                    backend.count(String.valueOf(frame.code));
                    answer(this, frame);
                }
            } catch (IOException e) {
                // the peer went away
            } finally {
                close();
            }
        }

        /** Each frame in one write: the app's decoder reads a head only from a read of 16 bytes or more. */
        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            live = false;
            synchronized (sessions) {
                sessions.remove(this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    void listen() throws IOException {
        listen(SIGN_IN_PORT, false);
        listen(CHAT_PORT, true);
    }

    private void listen(int port, final boolean chat) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        synchronized (listeners) {
            listeners.add(server);
        }
        Thread accept = new Thread("stand-in " + (chat ? "chat" : "sign-in") + " server") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        socket.setTcpNoDelay(true);
                        Session session = new Session(socket, chat);
                        synchronized (sessions) {
                            sessions.add(session);
                        }
                        Thread reader = new Thread(session, "stand-in session " + socket.getPort());
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        // closed: stop() or down()
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        down();
    }

    /** The network goes away: every connection drops and the servers take none until up(). */
    public void down() {
        synchronized (listeners) {
            for (ServerSocket server : listeners) {
                try {
                    server.close();
                } catch (IOException e) {
                    // closed already
                }
            }
            listeners.clear();
        }
        drop(0);
    }

    public void up() throws IOException {
        listen();
    }

    // ---- the run's view and hand

    /** The other side: this account's phone, signed in over TCP (its earlier token stops working). */
    public Phone phone(State.Account account) throws IOException {
        return new Phone(state, account);
    }

    /** The account logs in on another phone (a new token), which has not signed in over TCP yet. */
    public void loginElsewhere(State.Account account) {
        state.newToken(account);
    }

    /** How many connections of this account the servers hold. */
    public int connections(int userid) {
        int n = 0;
        synchronized (sessions) {
            for (Session s : sessions) {
                n += s.userid == userid ? 1 : 0;
            }
        }
        return n;
    }

    /** Whether the account has a live session on the chat server. */
    public boolean online(int userid) {
        return !live(userid).isEmpty();
    }

    /** Drops the connections of this account (0: of everyone), as a broken network would. */
    public void drop(int userid) {
        List<Session> all;
        synchronized (sessions) {
            all = new ArrayList<Session>(sessions);
        }
        for (Session s : all) {
            if (userid == 0 || s.userid == userid) {
                s.close();
            }
        }
    }

    private List<Session> live(int userid) {
        List<Session> list = new ArrayList<Session>();
        synchronized (sessions) {
            for (Session s : sessions) {
                if (s.live && s.userid == userid) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    /** To every live session of the accounts this id concerns (an account, or a watch's guardians). */
    void push(int id, byte[] frame, Session except) {
        for (int account : contacts.concerned(id)) {
            for (Session s : live(account)) {
                if (s != except) {
                    s.send(frame);
                }
            }
        }
    }

    /** Push 2052: the address book of {@code id} changed; whoever it concerns fetches it again. */
    private void bookChanged(int id, Session except) {
        push(id, new Frame.Out().i(id).frame(2052), except);
    }

    // ---- the calls

    private void answer(Session s, Frame f) {
        int me = s.userid;
        try {
            switch (f.code) {
                case 2001: // sign in: userid, token32
                    signIn(s, f.i(), f.s(32));
                    return;
                case 2042: // change server: userid, token32
                    changeServer(s, f.i(), f.s(32));
                    return;
                case 2000: // heartbeat: userid (counted, no reply)
                    return;
                case 2007: // sign out
                    s.live = false;
                    s.send(new Frame.Out().i(0).frame(2008));
                    return;
                default:
                    break;
            }
            if (!s.live) {
                return; // the rest needs a session on the chat server
            }
            switch (f.code) {
                case 2003: { // a message: selfUserId, msgId, dstId, isGroup, msgType, msgLen, data, time14
                    f.i();
                    int msgId = f.i();
                    int to = f.i();
                    boolean group = f.i() == 1;
                    int type = f.i();
                    byte[] data = f.b(f.i());
                    int result;
                    try {
                        result = send(me, to, group, type, data, f.s(14));
                    } catch (Reply.Fail fail) {
                        result = fail.result;
                    }
                    s.send(new Frame.Out().i(result).i(msgId).frame(2004));
                    break;
                }
                case 2013: // my address book: appUserId, version
                    s.send(book(me, false).frame(2014));
                    break;
                case 2009: { // a watch's address book: appUserId, watchId, version
                    f.i();
                    int watch = f.i();
                    try {
                        contacts.guard(me, watch);
                        s.send(book(watch, true).frame(2010));
                    } catch (Reply.Fail fail) {
                        s.send(new Frame.Out().i(fail.result).i(watch).frame(2010));
                    }
                    break;
                }
                case 2049: // search: userid, friendid (0: by phone), phone16
                    search(s, f);
                    break;
                case 2040: { // ask a friend for me: appUserId, friendId, mark32, verify64, pinyins
                    f.i();
                    int friend = f.i();
                    String mark = f.s(32);
                    ask(s, 2041, me, me, friend, f.s(64), mark);
                    break;
                }
                case 2015: { // ask a friend for a watch: appUserId, watchId, friendId, phone16, mark32, verify64, pinyins
                    f.i();
                    int watch = f.i();
                    int friend = f.i();
                    f.s(16);
                    String mark = f.s(32);
                    String verify = f.s(64);
                    contacts.guard(me, watch);
                    ask(s, 2016, me, watch, friend, verify, mark);
                    break;
                }
                case 2018: // answer a request: userid, msgid, result (1 accept)
                    f.i();
                    answerRequest(s, me, f.i(), f.i() == 1);
                    break;
                case 2043: { // delete my friend: appUserId, friendUserId
                    f.i();
                    int friend = f.i();
                    contacts.unfriend(me, friend);
                    s.send(new Frame.Out().i(0).frame(2044));
                    bookChanged(friend, null);
                    break;
                }
                case 2046: { // my friend's mark name: friendId, mark32, appUserId
                    int friend = f.i();
                    contacts.setMark(me, friend, f.s(32));
                    s.send(new Frame.Out().i(0).frame(2047));
                    break;
                }
                case 2034: { // a watch's friend's mark name: appUserId, friendId, mark32, watchId, pinyin
                    f.i();
                    int friend = f.i();
                    String mark = f.s(32);
                    int watch = f.i();
                    contacts.guard(me, watch);
                    contacts.setMark(watch, friend, mark);
                    s.send(new Frame.Out().i(0).frame(2035));
                    bookChanged(watch, s);
                    break;
                }
                case 2019: { // delete a watch's friend: appUserId, phone16, watchId, friendUserId (0: a phone contact)
                    f.i();
                    String number = f.s(16);
                    int watch = f.i();
                    int friend = f.i();
                    contacts.guard(me, watch);
                    if (friend == 0) {
                        contacts.removePhone(watch, number);
                    } else {
                        contacts.unfriend(watch, friend);
                        bookChanged(friend, null);
                    }
                    s.send(new Frame.Out().i(0).i(watch).frame(2020));
                    bookChanged(watch, s);
                    break;
                }
                case 2031: { // phone contacts for a watch: appUserId, watchId, n, n x {phone16, name32, pinyin}
                    f.i();
                    int watch = f.i();
                    contacts.guard(me, watch);
                    for (int n = f.i(); n > 0; n--) {
                        String number = f.s(16);
                        String name = f.s(32);
                        f.var();
                        contacts.addPhone(watch, number, name);
                    }
                    s.send(new Frame.Out().i(0).i(watch).frame(2032));
                    bookChanged(watch, s);
                    break;
                }
                case 2021: { // create a group: appUserId, name32
                    f.i();
                    Contacts.Group g = contacts.create(me, f.s(32));
                    s.send(new Frame.Out().i(0).i(g.id).i(g.version).frame(2022));
                    break;
                }
                case 2023: { // add a member: appUserId, friendUserId, groupId
                    f.i();
                    int friend = f.i();
                    try {
                        Contacts.Group g = contacts.join(me, friend, f.i());
                        s.send(new Frame.Out().i(0).i(friend).frame(2024));
                        groupNotice(g, friend, contacts.nick(friend) + "加入了群聊", 0, me);
                    } catch (Reply.Fail fail) {
                        s.send(new Frame.Out().i(fail.result).i(friend).frame(2024));
                    }
                    break;
                }
                case 2025: { // remove a member: appUserId, friendUserId, groupId
                    f.i();
                    int target = f.i();
                    Contacts.Group g = contacts.remove(me, target, f.i());
                    s.send(new Frame.Out().i(0).frame(2026));
                    groupNotice(g, target, contacts.nick(target) + "被移出群聊", 1, me);
                    notice(target, g, target, contacts.nick(target) + "被移出群聊", 1);
                    break;
                }
                case 2027: { // rename a group: appUserId, name32, groupId
                    f.i();
                    String name = f.s(32);
                    Contacts.Group g = contacts.rename(me, name, f.i());
                    s.send(new Frame.Out().i(0).frame(2028));
                    groupNotice(g, me, "群名称改为" + name, 2, me);
                    break;
                }
                case 2029: { // quit a group: appUserId, groupId, quitUserId (me or my watch)
                    f.i();
                    int groupId = f.i();
                    int quitter = f.i();
                    contacts.memberFor(me, quitter, groupId);
                    Contacts.Group g = contacts.quit(quitter, groupId);
                    s.send(new Frame.Out().i(0).frame(2030));
                    groupNotice(g, quitter, contacts.nick(quitter) + "退出了群聊", 3, me);
                    if (contacts.isWatch(quitter)) {
                        bookChanged(quitter, s);
                    }
                    break;
                }
                case 2038: { // my group's members: appUserId, groupId, version
                    f.i();
                    Contacts.Group g = contacts.memberFor(me, me, f.i());
                    s.send(members(new Frame.Out().i(1), g).frame(2039));
                    break;
                }
                case 2036: { // a watch's group's members: appUserId, watchId, groupId, version
                    f.i();
                    int watch = f.i();
                    Contacts.Group g = contacts.memberFor(me, watch, f.i());
                    s.send(members(new Frame.Out().i(1).i(watch), g).frame(2037));
                    break;
                }
                default:
                    break;
            }
        } catch (Reply.Fail fail) {
            // a refusal: the reply (the call's code + 1) carries the result alone
            s.send(new Frame.Out().i(fail.result).frame(f.code + 1));
        }
    }

    private void signIn(Session s, int userid, String token) {
        try {
            state.session(String.valueOf(userid), token);
        } catch (Reply.Fail fail) {
            // ip, port and result, then the rest of the body is the reason
            s.send(new Frame.Out().var("").i(0).i(fail.result).bytes(Frame.utf8(fail.getMessage())).frame(2002));
            return;
        }
        s.userid = userid;
        // result 0, then the messages kept while the account was away
        List<Chat.Message> kept = chat.take(userid);
        Frame.Out out = new Frame.Out().var(CHAT_HOST).i(CHAT_PORT).i(0).i(kept.size());
        for (Chat.Message m : kept) {
            out.i(m.from).i(m.group).i(m.type).i(m.data.length).bytes(m.data).s(m.time, 14);
        }
        s.send(out.frame(2002));
    }

    /**
     * A message from {@code from} to an account or a watch, or (group) to every other member of a
     * group; returns the result of 2004: 0, or 4012 when the receiver of a private message is not
     * signed in (it is kept for its next sign-in).
     */
    private int send(int from, int to, boolean group, int type, byte[] data, String time) throws Reply.Fail {
        if (!group) {
            if (!contacts.exists(to)) {
                throw new Reply.Fail(4000, "无该用户");
            }
            return deliver(new Chat.Message(from, to, 0, type, data, time)) ? 0 : 4012;
        }
        // A watch member gets its own copy; its guardians get none unless they are members too
        // (the app files a message only under a group of its own address book).
        for (int member : contacts.memberFor(from, from, to).members()) {
            if (member != from) {
                deliver(new Chat.Message(from, member, to, type, data, time));
            }
        }
        return 0;
    }

    /**
     * Push 2005 to the receiving account's live sessions; false if it has none (then the message
     * is kept). A watch keeps it until it takes it (the run, as the watch).
     */
    private boolean deliver(Chat.Message m) {
        List<Session> to = live(m.to);
        if (contacts.isWatch(m.to) || to.isEmpty()) {
            chat.keep(m);
            return contacts.isWatch(m.to);
        }
        byte[] frame = new Frame.Out().i(m.from).i(m.to).i(m.group).i(m.type).i(m.data.length).bytes(m.data)
                .s(m.time, 14).frame(2005);
        for (Session s : to) {
            s.send(frame);
        }
        return true;
    }

    /** The run as a watch: it sends a message (to an account, or to a group it is in); the result of 2004. */
    public int watchSends(int watch, int to, boolean group, int type, byte[] data) {
        try {
            return send(watch, to, group, type, data, Chat.now());
        } catch (Reply.Fail fail) {
            return fail.result;
        }
    }

    private void changeServer(Session s, int userid, String token) {
        try {
            state.session(String.valueOf(userid), token);
        } catch (Reply.Fail fail) {
            s.send(new Frame.Out().i(fail.result).frame(2054));
            return;
        }
        // The same account signed in here before: that phone is told so (2053) and leaves.
        for (Session old : live(userid)) {
            old.live = false;
            old.send(new Frame.Out().frame(2053));
        }
        s.userid = userid;
        s.live = true;
        s.send(new Frame.Out().i(0).s(Chat.now(), 14).frame(2054));
        // Requests that came while it was away: to the account, and to each watch it guards.
        sendRequests(userid, s);
        for (State.Watch w : state.watchesOf(userid)) {
            sendRequests(w.userid, s);
        }
    }

    private void sendRequests(int to, Session s) {
        List<Contacts.Request> waiting = contacts.waiting(to);
        if (!waiting.isEmpty()) {
            s.send(requests(waiting, to));
        }
    }

    /** Push 2048 (to an account) or 2017 (to a watch's guardians): requests with the asker's name and head. */
    private byte[] requests(List<Contacts.Request> list, int to) {
        Frame.Out out = new Frame.Out().i(list.size());
        for (Contacts.Request r : list) {
            out.i(r.msgId).i(contacts.isWatch(r.from) ? 1 : 0).i(r.to).i(r.from).s(r.verify, 64)
                    .s(contacts.nick(r.from), 32).var(contacts.head(r.from));
        }
        return out.frame(contacts.isWatch(to) ? 2017 : 2048);
    }

    /** The address book of an account (2014) or, for a guardian, of a watch (2010, after its id). */
    private Frame.Out book(int owner, boolean watch) {
        Frame.Out out = new Frame.Out().i(1);
        if (watch) {
            out.i(owner);
        }
        out.i(contacts.version(owner));
        List<Integer> friends = contacts.friends(owner);
        java.util.Map<String, String> phones = watch ? contacts.phones(owner) : new java.util.HashMap<String, String>();
        out.i(friends.size() + phones.size());
        for (int id : friends) {
            out.i(id).i(contacts.isWatch(id) ? 1 : 0).s(contacts.phone(id), 16).s(contacts.nick(id), 32)
                    .s(contacts.markName(owner, id), 32).var(contacts.head(id));
        }
        for (java.util.Map.Entry<String, String> p : phones.entrySet()) {
            out.i(0).i(0).s(p.getKey(), 16).s("", 32).s(p.getValue(), 32).var("");
        }
        List<Contacts.Group> groups = contacts.groupsOf(owner);
        out.i(groups.size());
        for (Contacts.Group g : groups) {
            out.i(g.id).s(g.name(), 32);
        }
        return out;
    }

    private Frame.Out members(Frame.Out out, Contacts.Group g) {
        List<Integer> members;
        synchronized (g) {
            out.i(g.id).i(g.master).i(g.version);
            members = new ArrayList<Integer>(g.members);
        }
        out.i(members.size());
        for (int id : members) {
            out.i(id).s(contacts.nick(id), 32).var(contacts.head(id));
        }
        return out;
    }

    private void search(Session s, Frame f) {
        f.i();
        int id = f.i();
        Integer found = contacts.find(id, f.s(16));
        if (found == null) {
            s.send(new Frame.Out().i(4000).frame(2050));
            return;
        }
        s.send(new Frame.Out().i(0).i(found).s(contacts.nick(found), 32).var(contacts.head(found))
                .i(contacts.isWatch(found) ? 1 : 0).frame(2050));
    }

    /** {@code via} asks {@code to} to befriend {@code from} (itself or a watch it guards). */
    private void ask(Session s, int reply, int via, int from, int to, String verify, String mark) throws Reply.Fail {
        Contacts.Request r = contacts.request(via, from, to, verify, mark);
        s.send(new Frame.Out().i(0).frame(reply));
        List<Contacts.Request> one = new ArrayList<Contacts.Request>();
        one.add(r);
        push(to, requests(one, to), null);
    }

    private void answerRequest(Session s, int me, int msgId, boolean accept) {
        Contacts.Request r;
        try {
            r = contacts.answer(me, msgId, accept);
        } catch (Reply.Fail fail) {
            Frame.Out out = new Frame.Out().i(fail.result);
            if (fail.result == 4005) {
                out.i(msgId);
            }
            s.send(out.frame(2051));
            return;
        }
        s.send(new Frame.Out().i(0).i(msgId).frame(2051));
        if (accept) {
            // Both books changed: each side fetches its own again.
            bookChanged(r.from, null);
            bookChanged(r.to, s);
            // 2033 to the account that asked: user, friend, text64, result (1 added).
            push(r.via, new Frame.Out().i(r.from).i(r.to).s(contacts.nick(r.to) + "已同意添加好友", 64).i(1).frame(2033), null);
        }
    }

    /** Push 2045 to the group's members but the actor; a watch member's guardians fetch its book again. */
    private void groupNotice(Contacts.Group g, int who, String text, int type, int actor) {
        for (int m : g.members()) {
            if (m != actor) {
                notice(m, g, who, text, type);
            }
        }
    }

    private void notice(int member, Contacts.Group g, int who, String text, int type) {
        if (contacts.isWatch(member)) {
            bookChanged(member, null);
        } else {
            push(member, new Frame.Out().i(who).s(g.name(), 32).i(g.id).s(text, 64).i(type).frame(2045), null);
        }
    }
}
