// Stand-in backend: the lbs host (applbs.example:9101): a watch's position, its trail of a day and its
// recent positions, answered from the fixes the run gave the watch (State.Watch.at), and the poll interval.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Lbs implements Calls {

    /** Minutes between the app's position polls unless the run sets another for an account. */
    static final int DEFAULT_REFRESH_MINUTES = 5;

    /** One position of a watch: where, when, how precise (metres) and how found ("gps", "wifi", "lbs"). */
    static final class Fix {
        final long time;
        final double lat, lng;
        final int precision;
        final String type;

        Fix(long time, double lat, double lng, int precision, String type) {
            this.time = time;
            this.lat = lat;
            this.lng = lng;
            this.precision = precision;
            this.type = type;
        }

        JsonObject json() {
            JsonObject gps = new JsonObject();
            gps.addProperty("lat", String.valueOf(lat));
            gps.addProperty("lgp", String.valueOf(lng));
            gps.addProperty("precision", String.valueOf(precision));
            gps.addProperty("loc_time", format(time));
            gps.addProperty("type", type);
            return gps;
        }
    }

    private final State state;
    private final Map<Integer, Integer> refreshMinutes = new HashMap<Integer, Integer>();

    Lbs(State state) {
        this.state = state;
    }

    /** The run: the poll interval (minutes) the server gives this account. */
    public synchronized void setRefreshMinutes(int appUserid, int minutes) {
        refreshMinutes.put(appUserid, minutes);
    }

    @Override
    public JsonObject answer(String call, JsonObject req, Map<String, String> headers, byte[] body) throws Exception {
        switch (call) {
            case "get_refresh_time": {
                State.Account account = state.session(req);
                Integer minutes;
                synchronized (this) {
                    minutes = refreshMinutes.get(account.userid);
                }
                JsonObject reply = Reply.ok();
                reply.addProperty("refresh_time", String.valueOf(minutes != null ? minutes : DEFAULT_REFRESH_MINUTES));
                return reply;
            }
            case "get_loc": {
                List<Fix> fixes = fixes(req, Long.MIN_VALUE, System.currentTimeMillis(), 0);
                if (fixes.isEmpty()) {
                    throw new Reply.Fail(-1, "暂无手表位置信息");
                }
                JsonObject reply = Reply.ok();
                reply.add("baidu_gps", fixes.get(0).json());
                return reply;
            }
            case "get_trail": {
                String date = Reply.str(req, "date");
                return trail(fixes(req, parse(date + " " + Reply.str(req, "start_time")),
                        parse(date + " " + Reply.str(req, "end_time")), Integer.parseInt(Reply.str(req, "precision"))));
            }
            case "get_back_trail": {
                long now = System.currentTimeMillis();
                return trail(fixes(req, now - Long.parseLong(Reply.str(req, "backdate")) * 60000, now, 0));
            }
            default:
                return null;
        }
    }

    /**
     * The fixes of the request's watch between two times (inclusive), newest first; with a step of n
     * minutes, from the oldest on only those at least n minutes after the last one kept.
     */
    private List<Fix> fixes(JsonObject req, long from, long to, int stepMinutes) throws Reply.Fail {
        State.Watch watch = state.guarded(req);
        List<Fix> list = new ArrayList<Fix>();
        synchronized (watch) {
            long last = Long.MIN_VALUE;
            for (Fix fix : watch.fixes.subMap(from, true, to, true).values()) {
                if (stepMinutes <= 0 || last == Long.MIN_VALUE || fix.time - last >= stepMinutes * 60000L) {
                    list.add(0, fix);
                    last = fix.time;
                }
            }
        }
        return list;
    }

    private static JsonObject trail(List<Fix> fixes) {
        JsonArray points = new JsonArray();
        for (Fix fix : fixes) {
            points.add(fix.json());
        }
        JsonObject reply = Reply.ok();
        reply.add("baidu_gps_trail", points);
        return reply;
    }

    static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }

    private static long parse(String time) throws Reply.Fail {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (ParseException e) {
            throw new Reply.Fail(-1, "时间格式错误");
        }
    }
}
