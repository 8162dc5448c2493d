// Stand-in backend: chat messages the chat server could not hand on at once. An account that is
// not signed in gets them in its next sign-in reply (2002); a watch (a device of the run, with no
// connection here) keeps them until the run takes them as the watch. The offline poll
// (appoffline.example:9030/time/sptalk/talk_ask_recv, plain JSON) counts them.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Chat {

    /** The time now as messages carry it: yyyyMMddHHmmss. */
    static String now() {
        return new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
    }

    public static final int TEXT = 0;
    public static final int VOICE = 1;
    public static final int PICTURE = 2;

    /** One message as the chat server carries it. */
    public static final class Message {
        public final int from;
        /** The account or watch it is for. */
        public final int to;
        /** The group it was sent to; 0 for a private message. */
        public final int group;
        /** TEXT, VOICE (an AMR-NB file) or PICTURE (the picture's bytes). */
        public final int type;
        public final byte[] data;
        /** yyyyMMddHHmmss, as the sender gave it. */
        public final String time;

        Message(int from, int to, int group, int type, byte[] data, String time) {
            this.from = from;
            this.to = to;
            this.group = group;
            this.type = type;
            this.data = data;
            this.time = time;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final State state;
    private final Map<Integer, List<Message>> waiting = new HashMap<Integer, List<Message>>();

    Chat(State state) {
        this.state = state;
    }

    synchronized void keep(Message m) {
        List<Message> list = waiting.get(m.to);
        if (list == null) {
            list = new ArrayList<Message>();
            waiting.put(m.to, list);
        }
        list.add(m);
    }

    /** Hands over (and forgets) what waits for this account or watch: a sign-in, or the run as the watch. */
    public synchronized List<Message> take(int id) {
        List<Message> list = waiting.remove(id);
        return list == null ? new ArrayList<Message>() : list;
    }

    /** How many messages wait for this account or watch. */
    public synchronized int waiting(int id) {
        List<Message> list = waiting.get(id);
        return list == null ? 0 : list.size();
    }

    /**
     * talk_ask_recv {userid (a watch, or "-1"), appuser}: what waits for the watch (userret), for
     * the watches the account guards (appsonret) and for the account itself (appselfret).
     */
    final class AskRecv implements HttpHandler {
        private final Backend backend;

        AskRecv(Backend backend) {
            this.backend = backend;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            backend.count("talk_ask_recv");
            JsonObject reply;
            try {
                JsonObject req = AesHandler.readJson(exchange);
                int watch = number(Reply.str(req, "userid"));
                int app = number(Reply.str(req, "appuser"));
                int sons = 0;
                for (State.Watch w : state.watchesOf(app)) {
                    sons += waiting(w.userid);
                }
                reply = Reply.ok();
                reply.addProperty("userret", String.valueOf(state.watch(watch) == null ? 0 : waiting(watch)));
                reply.addProperty("appsonret", String.valueOf(sons));
                reply.addProperty("appselfret", String.valueOf(state.account(app) == null ? 0 : waiting(app)));
            } catch (RuntimeException e) {
                reply = Reply.result(-1, "bad request: " + e);
            }
            AesHandler.sendJson(exchange, reply);
        }

        private int number(String s) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
}
