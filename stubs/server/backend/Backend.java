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

    synchronized void count(String call) {
        Integer n = counts.get(call);
        counts.put(call, n == null ? 1 : n + 1);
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
        for (Runnable stopper : stoppers) {
            stopper.run();
        }
        stoppers.clear();
    }
}
