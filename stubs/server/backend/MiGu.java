// Stand-in backend: the migu calls of the app_manage host (service.example:9032/app_manage/migu/):
// the MiGu games of the store (Store's catalogue), and the way one reaches the watch: the phone
// downloads its resource files, migu_query_upload says whether the server already has them for
// the watch (then it queues the install itself), needs them (each file with migu_upload, then
// migu_upload_end, which queues the install) or the game is unpaid.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class MiGu implements Calls {

    /** The key the app encrypts an uploaded file with (AppManageProxy.uploadMiGu); the reply uses it too. */
    static final String UPLOAD_KEY = "AES_KEY_16_CHARS";

    private final Backend backend;
    private final State state;
    private final Store store;
    /** The games whose resources the server has for a watch ("watch|app"): it installs them without an upload. */
    private final Set<String> packages = new HashSet<String>();
    /** The files received so far, by watch and game ("watch|app"). */
    private final Map<String, Set<String>> received = new HashMap<String, Set<String>>();

    MiGu(Backend backend, Store store) {
        this.backend = backend;
        this.state = backend.state;
        this.store = store;
    }

    @Override
    public JsonObject answer(String call, JsonObject req, Map<String, String> headers, byte[] body) throws Exception {
        switch (call) {
            case "get_migu_watch_list": {
                return Store.page(store.miguRows(state.guarded(req)), req, "offset", "watch_apps");
            }
            case "get_migu_watch_detail": {
                JsonObject row = store.miguRow(Reply.str(req, "app_id"), state.guarded(req));
                if (row == null) {
                    throw new Reply.Fail(-1, "应用不存在");
                }
                JsonObject reply = Reply.ok();
                reply.add("migu_detail", row);
                return reply;
            }
            case "migu_query_upload":
                return queryUpload(state.guarded(req), req);
            case "migu_upload_end":
                return uploadEnd(state.guarded(req), req);
            default:
                return null;
        }
    }

    /** 0: the server has the game and queued its install; 1: upload its files; -1: unpaid. */
    private synchronized JsonObject queryUpload(State.Watch watch, JsonObject req) throws Reply.Fail {
        String appId = Reply.str(req, "appid");
        JsonObject game = game(appId);
        if (!store.paid(game, watch)) {
            return Reply.result(-1, "该应用未付费");
        }
        if (packages.contains(watch.userid + "|" + appId)) {
            installOn(watch, appId);
            return Reply.result(0, "");
        }
        received.remove(watch.userid + "|" + appId);
        return Reply.result(1, "");
    }

    /** 1 when every file of the game arrived: the server keeps the game and queues its install. */
    private synchronized JsonObject uploadEnd(State.Watch watch, JsonObject req) throws Reply.Fail {
        String appId = Reply.str(req, "appid");
        JsonObject game = game(appId);
        Set<String> got = received.get(watch.userid + "|" + appId);
        for (JsonElement e : game.getAsJsonArray("miguurl")) {
            if (got == null || !got.contains(Reply.str(e.getAsJsonObject(), "aud_name"))) {
                return Reply.result(0, "资源不完整");
            }
        }
        received.remove(watch.userid + "|" + appId);
        packages.add(watch.userid + "|" + appId);
        installOn(watch, appId);
        return Reply.ok();
    }

    /** An installed game is updated by the app's own command; a new one is installed by the server. */
    private void installOn(State.Watch watch, String appId) {
        if (!Store.installed(watch, appId)) {
            store.queue(watch, appId, "install");
        }
    }

    private JsonObject game(String appId) throws Reply.Fail {
        JsonObject row = store.miguRow(appId, null);
        if (row == null) {
            throw new Reply.Fail(-1, "应用不存在");
        }
        return row;
    }

    private synchronized void receive(State.Watch watch, String appId, String name) {
        String key = watch.userid + "|" + appId;
        Set<String> got = received.get(key);
        if (got == null) {
            got = new HashSet<String>();
            received.put(key, got);
        }
        got.add(name);
    }

    /**
     * migu_upload: one resource file, its parameters in the headers and its bytes as hex of
     * AES(UPLOAD_KEY); the reply is Common, encrypted with the same key.
     */
    final class Upload implements HttpHandler {
        static final String PATH = "/app_manage/migu/migu_upload";
        /** The server hands every path that starts with PATH here: migu_upload_end is a call like the others. */
        private final HttpHandler others = new AesHandler(backend, "/app_manage/migu/", new Calls[] {MiGu.this});

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                others.handle(exchange);
                return;
            }
            backend.count("migu_upload");
            JsonObject reply;
            try {
                reply = upload(exchange);
            } catch (Reply.Fail fail) {
                reply = Reply.result(fail.result, fail.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                AesHandler.send(exchange, 500, String.valueOf(e));
                return;
            }
            try {
                AesHandler.send(exchange, 200, AesHandler.encrypt(UPLOAD_KEY, reply.toString().getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        private JsonObject upload(HttpExchange exchange) throws Exception {
            byte[] body = AesHandler.readAll(exchange.getRequestBody());
            String appId = header(exchange, "appid");
            String name = header(exchange, "aud_name");
            State.Watch watch = state.guarded(state.session(header(exchange, "app_userid"), header(exchange, "token")),
                    header(exchange, "watch_userid"));
            game(appId);
            byte[] expected = store.file("migu/" + appId + "/" + name);
            if (expected == null) {
                throw new Reply.Fail(0, "该应用没有此资源");
            }
            if (!Arrays.equals(expected, AesHandler.decryptBytes(UPLOAD_KEY, new String(body, StandardCharsets.UTF_8)))) {
                throw new Reply.Fail(0, "资源校验失败");
            }
            receive(watch, appId, name);
            return Reply.ok();
        }

        private String header(HttpExchange exchange, String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }
    }
}
