// Stand-in backend of the app's servers (they command watches, so they are not rebuilt): loopback
// HTTP listeners on the ports the app names, state in memory, started once per JVM.
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Backend {

    private static Backend instance;

    /** Accounts, watches and what the calls stored, shared by every host. */
    public final State state = new State();
    /** The SMS gateway: the run reads the codes it sent from here. */
    public final Sms sms = new Sms();
    /** Balances, spending records, recharge orders and packages (the acct host and the order server). */
    public final Money money = new Money();
    /** Timetables and class-time disables of the watches (course_list host). */
    public final Course course = new Course(this);
    /** The app's newest release, as the run gives it (check_version). */
    public final Release release = new Release();
    /** Positions of the watches and the poll interval (lbs host). */
    public final Lbs lbs = new Lbs(state);
    /** The app store: catalogue, each watch's purchases, commands and free space (app_manage, migu). */
    public final Store store = new Store(this);
    /** Friends, friend requests, watches' contacts and groups (the socket servers' state). */
    public final Contacts contacts = new Contacts(state);
    /** Chat messages waiting for an account away or for a watch (the offline poll counts them). */
    public final Chat chat = new Chat(state);
    /** The sign-in and chat servers over TCP, and the other side's phones (Sockets.phone). */
    public final Sockets sockets = new Sockets(this);
    /** Files the run serves over HTTP (APKs, downloads) at http://appdev.example:9029/files/... */
    private final Map<String, byte[]> files = java.util.Collections.synchronizedMap(new HashMap<String, byte[]>());

    private final Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    private final List<Runnable> stoppers = new ArrayList<Runnable>();

    private Backend() {
    }

    /**
     * Starts the listeners the first time and returns the running backend afterwards. Tests run
     * it in Robolectric's JVM; its package is kept out of the sandbox class loaders (AppTestRunner),
     * so every sandbox shares this one instance.
     */
    public static synchronized Backend start() {
        if (instance == null) {
            Backend backend = new Backend();
            try {
                backend.listen();
            } catch (IOException e) {
                backend.stop();
                throw new IllegalStateException("stand-in backend cannot listen", e);
            }
            instance = backend;
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    instance.stop();
                }
            });
        }
        return instance;
    }

    private void listen() throws IOException {
        // One line per host: its port, its path and the class that answers its calls.
        aes(9029, "/dev_manage/app/", new DevManage(this));
        server(9029).createContext("/head/", new Files(state.heads));
        server(9029).createContext("/files/", new Files(files));
        aes(9031, "/acct/app/", new Acct(this));
        server(8989).createContext("/imorder/OrderReq", new OrderServer(this));
        aes(9100, "/course_list/app/", course);
        aes(9032, "/app_manage/app/", new WatchApps(this), store);
        MiGu migu = new MiGu(this, store);
        aes(9032, "/app_manage/migu/", migu);
        server(9032).createContext(MiGu.Upload.PATH, migu.new Upload());
        server(9032).createContext("/store/", store.new Downloads());
        aes(9101, "/lbs/app/", lbs);
        server(9030).createContext("/time/sptalk/talk_ask_recv", chat.new AskRecv(this));
        sockets.listen();
    }

    /** A host path answered in the app's AES protocol; each call goes to the first Calls that knows it. */
    private void aes(int port, String path, Calls... calls) throws IOException {
        server(port).createContext(path, new AesHandler(this, path, calls));
    }

    HttpServer server(int port) throws IOException {
        HttpServer server = servers.get(port);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.start();
            servers.put(port, server);
        }
        return server;
    }

    private int mobiles;

    /** A phone number no account of this run has yet (the run's state lives as long as the JVM). */
    public synchronized String newMobile() {
        return String.format("139%08d", ++mobiles);
    }

    /** An account that exists before the run (its password as the app sends it: the MD5 hex). */
    public State.Account addAccount(String mobile, String md5Password, String nickname) {
        return state.create(mobile, md5Password, nickname);
    }

    /** Serves these bytes at http://appdev.example:9029/files/{name} and returns that url. */
    public String serve(String name, byte[] data) {
        files.put("/files/" + name, data);
        return "http://appdev.example:9029/files/" + name;
    }

    synchronized void count(String call) {
        Integer n = counts.get(call);
        counts.put(call, n == null ? 1 : n + 1);
    }

    private final java.util.Set<String> held = new java.util.HashSet<String>();

    /** Requests of this call wait (unanswered) until release(call): the run sees what the app shows before the answer. */
    public synchronized void hold(String call) {
        held.add(call);
    }

    public synchronized void release(String call) {
        held.remove(call);
        notifyAll();
    }

    synchronized void pass(String call) throws InterruptedException {
        while (held.contains(call)) {
            wait();
        }
    }

    /** How many requests of this call (e.g. "login") the servers got so far. */
    public synchronized int calls(String call) {
        Integer n = counts.get(call);
        return n == null ? 0 : n;
    }

    void onStop(Runnable stopper) {
        stoppers.add(stopper);
    }

    public synchronized void stop() {
        for (HttpServer server : servers.values()) {
            server.stop(0);
        }
        servers.clear();
        sockets.stop();
        for (Runnable stopper : stoppers) {
            stopper.run();
        }
        stoppers.clear();
    }
}
