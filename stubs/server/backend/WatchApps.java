// Stand-in backend: the app_manage calls about a watch's own settings (service.example:9032): its
// contact firewall, its installed apps and which of them may run.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class WatchApps implements Calls {

    private final State state;

    WatchApps(Backend backend) {
        this.state = backend.state;
    }

    @Override
    public JsonObject answer(String call, JsonObject req, Map<String, String> headers, byte[] body) throws Exception {
        switch (call) {
            case "get_firewall_switch": {
                State.Watch watch = state.guarded(req);
                JsonObject reply = Reply.ok();
                reply.addProperty("firewall_switch", watch.firewall() ? "1" : "0");
                return reply;
            }
            case "set_firewall_switch": {
                State.Watch watch = state.guarded(req);
                synchronized (watch) {
                    watch.firewall = "1".equals(Reply.str(req, "firewall_switch"));
                }
                return Reply.ok();
            }
            case "get_watch_local_list":
                return localList(state.guarded(req));
            case "get_watch_priority":
                return priorities(state.guarded(req));
            case "set_watch_priority":
                return setPriorities(state.guarded(req), req);
            default:
                return null;
        }
    }

    private static JsonObject localList(State.Watch watch) {
        JsonArray list = new JsonArray();
        synchronized (watch) {
            for (JsonObject app : watch.apps.values()) {
                list.add(app.deepCopy());
            }
        }
        JsonObject reply = Reply.ok();
        reply.add("watch_list", list);
        return reply;
    }

    private static JsonObject priorities(State.Watch watch) {
        JsonArray list = new JsonArray();
        synchronized (watch) {
            for (String appId : watch.apps.keySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("app_id", appId);
                item.addProperty("priority", watch.priorities.get(appId));
                list.add(item);
            }
        }
        JsonObject reply = Reply.ok();
        reply.add("app_priority", list);
        return reply;
    }

    /** Takes the priority of each installed app the request lists; an app not installed fails it. */
    private static JsonObject setPriorities(State.Watch watch, JsonObject req) throws Reply.Fail {
        if (!req.has("app_priority") || !req.get("app_priority").isJsonArray()) {
            throw new Reply.Fail(-1, "参数错误");
        }
        synchronized (watch) {
            for (JsonElement e : req.getAsJsonArray("app_priority")) {
                if (!watch.apps.containsKey(Reply.str(e.getAsJsonObject(), "app_id"))) {
                    throw new Reply.Fail(-1, "手表未安装该应用");
                }
            }
            for (JsonElement e : req.getAsJsonArray("app_priority")) {
                JsonObject item = e.getAsJsonObject();
                watch.priorities.put(Reply.str(item, "app_id"), "1".equals(Reply.str(item, "priority")) ? "1" : "0");
            }
        }
        return Reply.ok();
    }
}
