// Stand-in backend: the other side of a two-sided job, another account's phone. It logs in (a
// new token, as the login call gives), signs in over TCP as the app does (2001 on the sign-in
// server, then 2042 on the chat server it hands out), sends calls and keeps what it receives.
package backend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class Phone {

    public final int userid;
    private final Socket socket;
    private final List<Frame> received = new ArrayList<Frame>();
    /** Messages its sign-in reply (2002) carried, not yet taken by message(). */
    private final List<Chat.Message> kept = new ArrayList<Chat.Message>();
    private int msgIds;

    Phone(State state, State.Account account) throws IOException {
        userid = account.userid;
        String token = state.newToken(account);
        Socket signIn = new Socket(InetAddress.getLoopbackAddress(), Sockets.SIGN_IN_PORT);
        Frame reply;
        try {
            signIn.getOutputStream().write(new Frame.Out().i(userid).s(token, 32).frame(2001));
            reply = Frame.read(signIn.getInputStream());
        } finally {
            signIn.close();
        }
        String host = reply.var();
        int port = reply.i();
        if (reply.i() != 0 || !Sockets.CHAT_HOST.equals(host)) {
            throw new IOException("sign-in refused");
        }
        for (int n = reply.i(); n > 0; n--) {
            int from = reply.i();
            int group = reply.i();
            int type = reply.i();
            kept.add(new Chat.Message(from, userid, group, type, reply.b(reply.i()), reply.s(14)));
        }
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.setTcpNoDelay(true);
        send(new Frame.Out().i(userid).s(token, 32).frame(2042));
        Thread reader = new Thread("stand-in phone " + userid) {
            @Override
            public void run() {
                try {
                    Frame f;
                    while ((f = Frame.read(socket.getInputStream())) != null) {
                        synchronized (received) {
                            received.add(f);
                            received.notifyAll();
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        if (await(2054).i() != 0) {
            throw new IOException("change-server refused");
        }
    }

    private void send(byte[] frame) throws IOException {
        synchronized (socket) {
            socket.getOutputStream().write(frame);
        }
    }

    /** The first frame of this code received and not yet taken (waits up to 10 s), or an error. */
    public Frame await(int code) throws IOException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            while (true) {
                for (Frame f : received) {
                    if (f.code == code) {
                        received.remove(f);
                        return f;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IOException("no frame " + code + " came");
                }
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /** Asks this account (2040) to befriend it; returns the result of 2041 (0 sent). */
    public int ask(int friendId, String verify) throws IOException {
        send(new Frame.Out().i(userid).i(friendId).s("", 32).s(verify, 64).var("").var("").frame(2040));
        return await(2041).i();
    }

    /**
     * Waits for the request {@code from} sent to {@code to} (this account: push 2048, or a watch
     * it guards: 2017) and returns its message id.
     */
    public int request(int to, int from) throws IOException {
        while (true) {
            Frame f = await(to == userid ? 2048 : 2017);
            for (int n = f.i(); n > 0; n--) {
                int msgId = f.i();
                f.i();
                int asked = f.i();
                int asker = f.i();
                f.s(64);
                f.s(32);
                f.var();
                if (asked == to && asker == from) {
                    return msgId;
                }
            }
        }
    }

    /** Accepts (2018) a request; returns the result of 2051 (0 done). */
    public int accept(int msgId) throws IOException {
        send(new Frame.Out().i(userid).i(msgId).i(1).frame(2018));
        return await(2051).i();
    }

    /** Deletes a friend of this account (2043); returns the result of 2044 (0 done). */
    public int unfriend(int friendId) throws IOException {
        send(new Frame.Out().i(userid).i(friendId).frame(2043));
        return await(2044).i();
    }

    /** Sends a message (2003) of a Chat type to an account or a watch, or to a group; returns the result of 2004. */
    public int send(int to, boolean group, int type, byte[] data) throws IOException {
        int msgId = ++msgIds;
        String time = Chat.now();
        send(new Frame.Out().i(userid).i(msgId).i(to).i(group ? 1 : 0).i(type).i(data.length).bytes(data)
                .s(time, 14).frame(2003));
        Frame f = await(2004);
        int result = f.i();
        if (f.i() != msgId) {
            throw new IOException("2004 for another message");
        }
        return result;
    }

    /** Sends a text to an account or a watch; returns the result of 2004. */
    public int say(int to, String text) throws IOException {
        return send(to, false, Chat.TEXT, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The next message for this phone: those of its sign-in first, then pushed ones (2005, waiting up to 10 s). */
    public Chat.Message message() throws IOException {
        synchronized (kept) {
            if (!kept.isEmpty()) {
                return kept.remove(0);
            }
        }
        Frame f = await(2005);
        int from = f.i();
        int to = f.i();
        int group = f.i();
        int type = f.i();
        return new Chat.Message(from, to, group, type, f.b(f.i()), f.s(14));
    }

    public void close() throws IOException {
        socket.close();
    }
}
