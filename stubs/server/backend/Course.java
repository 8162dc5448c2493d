// Stand-in backend: the course_list host (appcourse.example:9100): each watch's timetable and its
// class-time disable, each kept with a version; a get answers 0, "unchanged", when the version the
// app sends is the current one, else 1 with the data and its version (CourseList, Forbidden).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public final class Course implements Calls {

    /** What a watch has under one of the two calls, and the version the last change gave it. */
    private static final class Kept {
        int version = 1;
        JsonObject data;

        Kept(JsonObject data) {
            this.data = data;
        }
    }

    private final State state;
    private final Map<Integer, Kept> timetables = new HashMap<Integer, Kept>();
    private final Map<Integer, Kept> disables = new HashMap<Integer, Kept>();

    Course(Backend backend) {
        this.state = backend.state;
    }

    @Override
    public JsonObject answer(String call, JsonObject req, Map<String, String> headers, byte[] body) throws Exception {
        switch (call) {
            case "get_course_list":
                return get(timetableOf(state.guarded(req).userid), req, false);
            case "set_course_list": {
                JsonObject data = new JsonObject();
                data.add("course_list", req.has("course_list") ? req.get("course_list") : new JsonArray());
                set(timetableOf(state.guarded(req).userid), data);
                return Reply.ok();
            }
            case "get_forbidden":
                return get(disableOf(state.guarded(req).userid), req, true);
            case "set_forbidden": {
                JsonObject data = new JsonObject();
                data.addProperty("disable", Reply.str(req, "disable"));
                data.addProperty("lock_disable", Reply.str(req, "lock_disable"));
                data.add("forbidden", req.get("forbidden"));
                set(disableOf(state.guarded(req).userid), data);
                return Reply.ok();
            }
            default:
                return null;
        }
    }

    private synchronized JsonObject get(Kept kept, JsonObject req, boolean switches) {
        boolean current = String.valueOf(kept.version).equals(Reply.str(req, "version"));
        JsonObject reply = current ? Reply.result(0, "") : Reply.ok();
        reply.addProperty("version", String.valueOf(kept.version));
        for (Map.Entry<String, JsonElement> e : kept.data.entrySet()) {
            // Unchanged: the app shows its cached copy; the disable reply still names the two
            // switches, which the app reads from every answer.
            if (!current || (switches && !e.getKey().equals("forbidden"))) {
                reply.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return reply;
    }

    private synchronized void set(Kept kept, JsonObject data) {
        kept.data = data;
        kept.version++;
    }

    private synchronized Kept timetableOf(int watch) {
        Kept kept = timetables.get(watch);
        if (kept == null) {
            JsonObject data = new JsonObject();
            data.add("course_list", new JsonArray());
            kept = new Kept(data);
            timetables.put(watch, kept);
        }
        return kept;
    }

    private synchronized Kept disableOf(int watch) {
        Kept kept = disables.get(watch);
        if (kept == null) {
            JsonObject data = JsonParser.parseString("{\"disable\":\"0\",\"lock_disable\":\"0\","
                    + "\"forbidden\":{\"weekday\":\"0000000\",\"duration\":[]}}").getAsJsonObject();
            kept = new Kept(data);
            disables.put(watch, kept);
        }
        return kept;
    }

    /** The watch's timetable as stored: the course_list JSON array. */
    public synchronized String timetable(int watchUserid) {
        return timetableOf(watchUserid).data.get("course_list").toString();
    }

    /** Another guardian's phone saves this timetable (a course_list JSON array) for the watch. */
    public void putTimetable(int watchUserid, String courseList) {
        JsonObject data = new JsonObject();
        data.add("course_list", JsonParser.parseString(courseList));
        set(timetableOf(watchUserid), data);
    }

    /** The watch's class-time disable as stored: disable, lock_disable and forbidden. */
    public synchronized String disable(int watchUserid) {
        return disableOf(watchUserid).data.toString();
    }

    /** Another guardian's phone saves this class-time disable (disable, lock_disable, forbidden) for the watch. */
    public void putDisable(int watchUserid, String disable) {
        set(disableOf(watchUserid), JsonParser.parseString(disable).getAsJsonObject());
    }
}
