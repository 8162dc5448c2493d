// Stand-in backend: the app store of the app_manage host (service.example:9032). The catalogue
// (store.json: watch apps free, bought once or monthly; phone apps with the APKs served here; MiGu
// games with their resource files) and, per watch, its purchases, paid months, the commands waiting
// for it and its free space. The installed apps are the watch's own (State.Watch.apps, which
// get_watch_local_list lists): the store keeps their rows current.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class Store implements Calls {

    static final String CATALOGUE_FILE = "stubs/server/backend/store.json";
    /** Where the icons, screenshots, APKs and MiGu resources are served (the Downloads handler). */
    static final String FILES = "http://service.example:9032/store/";
    /** Apps a column shows on the store home; its "more" list has them all. */
    private static final int HOME_APPS = 4;
    /** A paid month that ends within this many days is near its deadline. */
    private static final long NEAR = 7L * 24 * 3600 * 1000;
    /** Fields of a catalogue entry that the app's AppInfo / MiGuAppInfo read as they are. */
    private static final String[] FIELDS = {"app_id", "app_name", "version", "app_size", "time", "developer",
            "description", "update_tips", "download_count", "mark", "charge", "fee", "package_name", "respath", "pkg_url"};

    /** What the store keeps for one watch besides its installed apps. */
    private static final class Shelf {
        long freeSpace;
        /** Installed version by app id. */
        final Map<String, String> versions = new HashMap<String, String>();
        /** Commands the watch has not carried out yet: install, uninstall or update, by app id. */
        final Map<String, String> commands = new LinkedHashMap<String, String>();
        /** Apps bought once. */
        final Set<String> bought = new HashSet<String>();
        /** Monthly apps: paid until (ms). */
        final Map<String, Long> paidUntil = new HashMap<String, Long>();
    }

    private final State state;
    private final Money money;
    private final Map<String, JsonObject> watchApps = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> mobileApps = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> miguApps = new LinkedHashMap<String, JsonObject>();
    private final JsonArray watchColumns;
    private final JsonArray mobileColumns;
    private final long defaultSpace;
    private final Map<Integer, Shelf> shelves = new HashMap<Integer, Shelf>();
    /** rep_appstat reports by account: "action app_id". */
    private final Map<Integer, List<String>> reports = new HashMap<Integer, List<String>>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private boolean stalled;

    Store(Backend backend) {
        this.state = backend.state;
        this.money = backend.money;
        JsonObject catalogue;
        try {
            catalogue = JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(new File(CATALOGUE_FILE).toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + CATALOGUE_FILE, e);
        }
        index(catalogue.getAsJsonArray("watch_apps"), watchApps);
        index(catalogue.getAsJsonArray("mobile_apps"), mobileApps);
        index(catalogue.getAsJsonArray("migu_apps"), miguApps);
        watchColumns = catalogue.getAsJsonArray("watch_columns");
        mobileColumns = catalogue.getAsJsonArray("mobile_columns");
        defaultSpace = Long.parseLong(catalogue.get("watch_free_space").getAsString());
    }

    private static void index(JsonArray list, Map<String, JsonObject> into) {
        for (JsonElement e : list) {
            into.put(e.getAsJsonObject().get("app_id").getAsString(), e.getAsJsonObject());
        }
    }

    @Override
    public JsonObject answer(String call, JsonObject req, Map<String, String> headers, byte[] body) throws Exception {
        switch (call) {
            case "get_watch_app_list": {
                State.Watch watch = state.guarded(req);
                JsonObject list = new JsonObject();
                list.add("columns", columns(watchColumns, watchApps, watch));
                JsonObject reply = Reply.ok();
                reply.add("watch_list", list);
                return reply;
            }
            case "get_mobile_app_list": {
                state.session(req);
                JsonObject list = new JsonObject();
                list.add("columns", columns(mobileColumns, mobileApps, null));
                JsonObject reply = Reply.ok();
                reply.add("mobile_list", list);
                return reply;
            }
            case "get_more_app":
                return moreApps(req);
            case "search_app":
                return search(req);
            case "get_app_detail":
                return detail(req);
            case "get_fspace": {
                State.Watch watch = state.guarded(req);
                JsonObject reply = Reply.ok();
                reply.addProperty("free_space", String.valueOf(freeSpace(watch.userid)));
                reply.addProperty("err_code", "0");
                return reply;
            }
            case "set_watch_cmd":
                return command(state.guarded(req), req);
            case "get_watch_feepoint":
                return feePoints(req);
            case "buy_watch_app":
                return buy(state.session(req), state.guarded(req), req);
            case "query_neardl":
                return nearDeadline(state.session(req), req);
            case "rep_appstat":
                report(state.session(req).userid, Reply.str(req, "action") + " " + Reply.str(req, "app_id"));
                return Reply.ok();
            default:
                return null;
        }
    }

    // ---- the run's input: the watch as a device, the network of the downloads ----

    /** The watch carries out the commands waiting for it: installs take space, uninstalls free it. */
    public synchronized void applyCommands(int watchUserid) {
        State.Watch watch = state.watch(watchUserid);
        Shelf shelf = shelf(watchUserid);
        synchronized (watch) {
            for (Map.Entry<String, String> c : shelf.commands.entrySet()) {
                JsonObject app = watchApp(c.getKey());
                long size = Long.parseLong(app.get("app_size").getAsString());
                if ("install".equals(c.getValue())) {
                    watch.apps.put(c.getKey(), new JsonObject());
                    watch.priorities.put(c.getKey(), "1");
                    shelf.versions.put(c.getKey(), app.get("version").getAsString());
                    shelf.freeSpace -= size;
                } else if ("uninstall".equals(c.getValue())) {
                    watch.apps.remove(c.getKey());
                    watch.priorities.remove(c.getKey());
                    shelf.versions.remove(c.getKey());
                    shelf.freeSpace += size;
                } else {
                    shelf.versions.put(c.getKey(), app.get("version").getAsString());
                }
            }
            shelf.commands.clear();
        }
        sync(watch);
    }

    /** The commands waiting for the watch, by app id. */
    public synchronized Map<String, String> commands(int watchUserid) {
        return new LinkedHashMap<String, String>(shelf(watchUserid).commands);
    }

    /** The store apps installed on the watch, with their versions. */
    public synchronized Map<String, String> installed(int watchUserid) {
        return new HashMap<String, String>(shelf(watchUserid).versions);
    }

    /** The watch already has this app of the catalogue, in this version (a paid app it owns). */
    public synchronized void installOnWatch(int watchUserid, String appId, String version) {
        State.Watch watch = state.watch(watchUserid);
        Shelf shelf = shelf(watchUserid);
        synchronized (watch) {
            watch.apps.put(appId, new JsonObject());
            watch.priorities.put(appId, "1");
        }
        shelf.versions.put(appId, version);
        shelf.bought.add(appId);
        sync(watch);
    }

    /** The watch removed the app itself (a bought app stays bought). */
    public synchronized void removeFromWatch(int watchUserid, String appId) {
        State.Watch watch = state.watch(watchUserid);
        synchronized (watch) {
            watch.apps.remove(appId);
            watch.priorities.remove(appId);
        }
        shelf(watchUserid).versions.remove(appId);
    }

    /** The watch's monthly app is paid for this many more days (negative: lapsed that long ago). */
    public synchronized void subscribe(int watchUserid, String appId, int daysLeft) {
        shelf(watchUserid).paidUntil.put(appId, System.currentTimeMillis() + daysLeft * 24L * 3600 * 1000);
        sync(state.watch(watchUserid));
    }

    public synchronized long freeSpace(int watchUserid) {
        return shelf(watchUserid).freeSpace;
    }

    public synchronized void setFreeSpace(int watchUserid, long bytes) {
        shelf(watchUserid).freeSpace = bytes;
    }

    /** true: every download sends half its bytes, then waits until this is set back to false. */
    public synchronized void stallDownloads(boolean stall) {
        stalled = stall;
        notifyAll();
    }

    /** What the account's app reported with rep_appstat, oldest first: "action app_id". */
    public synchronized List<String> reports(int appUserid) {
        List<String> list = reports.get(appUserid);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    // ---- the calls ----

    private synchronized JsonArray columns(JsonArray columns, Map<String, JsonObject> apps, State.Watch watch) {
        JsonArray list = new JsonArray();
        for (JsonElement e : columns) {
            JsonObject column = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            c.addProperty("column_id", column.get("column_id").getAsString());
            c.addProperty("column_name", column.get("column_name").getAsString());
            JsonArray rows = new JsonArray();
            for (JsonElement id : column.getAsJsonArray("apps")) {
                if (rows.size() < HOME_APPS) {
                    rows.add(row(apps.get(id.getAsString()), watch));
                }
            }
            c.add("apps", rows);
            list.add(c);
        }
        return list;
    }

    /** A column's apps from index to count: the app asks for windows [index, count) of 20. */
    private JsonObject moreApps(JsonObject req) throws Reply.Fail {
        String columnId = Reply.str(req, "column_id");
        JsonObject column = find(watchColumns, columnId);
        State.Watch watch = null;
        Map<String, JsonObject> apps = watchApps;
        if (column != null) {
            watch = state.guarded(req);
        } else {
            column = find(mobileColumns, columnId);
            apps = mobileApps;
            state.session(req);
        }
        if (column == null) {
            throw new Reply.Fail(-1, "栏目不存在");
        }
        List<JsonObject> rows = new ArrayList<JsonObject>();
        synchronized (this) {
            for (JsonElement id : column.getAsJsonArray("apps")) {
                rows.add(row(apps.get(id.getAsString()), watch));
            }
        }
        return page(rows, req, "index", "apps");
    }

    /** Apps of the field ("watch" or "android") whose name or developer holds the keyword, offset to count. */
    private JsonObject search(JsonObject req) throws Reply.Fail {
        boolean phone = "android".equals(Reply.str(req, "field"));
        State.Watch watch = phone ? null : state.guarded(req);
        if (phone) {
            state.session(req);
        }
        String keyword = Reply.str(req, "keyword").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> rows = new ArrayList<JsonObject>();
        synchronized (this) {
            for (JsonObject app : (phone ? mobileApps : watchApps).values()) {
                String text = (app.get("app_name").getAsString() + " " + app.get("developer").getAsString()).toLowerCase(Locale.ROOT);
                if (!keyword.isEmpty() && text.contains(keyword)) {
                    rows.add(row(app, watch));
                }
            }
        }
        if (rows.isEmpty()) {
            return Reply.result(0, "没有找到相关应用");
        }
        return page(rows, req, "offset", "apps");
    }

    /** The rows from the request's start key on (20, or its count), under the list key. */
    static JsonObject page(List<JsonObject> rows, JsonObject req, String startKey, String listKey) {
        int from = Math.max(0, Math.min(number(req, startKey, 0), rows.size()));
        int to = Math.max(from, Math.min(number(req, "count", from + 20), rows.size()));
        JsonArray apps = new JsonArray();
        for (JsonObject row : rows.subList(from, to)) {
            apps.add(row);
        }
        JsonObject reply = Reply.ok();
        reply.addProperty("total_count", String.valueOf(rows.size()));
        reply.add(listKey, apps);
        return reply;
    }

    private JsonObject detail(JsonObject req) throws Reply.Fail {
        String appId = Reply.str(req, "app_id");
        JsonObject reply = Reply.ok();
        if (mobileApps.containsKey(appId)) {
            state.session(req);
            reply.addProperty("app_plat", "android");
            synchronized (this) {
                reply.add("android_detail", row(mobileApps.get(appId), null));
            }
        } else if (watchApps.containsKey(appId)) {
            State.Watch watch = state.guarded(req);
            reply.addProperty("app_plat", "watch");
            synchronized (this) {
                reply.add("watch_detail", row(watchApps.get(appId), watch));
            }
        } else {
            throw new Reply.Fail(-1, "应用不存在");
        }
        return reply;
    }

    private synchronized JsonObject command(State.Watch watch, JsonObject req) throws Reply.Fail {
        if (!req.has("cmd") || !req.get("cmd").isJsonArray()) {
            throw new Reply.Fail(-1, "参数错误");
        }
        JsonArray cmds = req.getAsJsonArray("cmd");
        for (JsonElement e : cmds) {
            String appId = Reply.str(e.getAsJsonObject(), "app_id");
            String cmd = Reply.str(e.getAsJsonObject(), "cmd");
            JsonObject app = watchApp(appId);
            boolean installed = installed(watch, appId);
            if (app == null) {
                throw new Reply.Fail(-1, "应用不存在");
            } else if ("install".equals(cmd)) {
                if (installed) {
                    throw new Reply.Fail(-1, "手表已安装该应用");
                }
                if (!paid(app, watch)) {
                    throw new Reply.Fail(-1, "该应用未付费");
                }
            } else if ("uninstall".equals(cmd)) {
                if (!installed) {
                    throw new Reply.Fail(-1, "手表未安装该应用");
                }
            } else if ("update".equals(cmd)) {
                if (!installed || app.get("version").getAsString().equals(shelf(watch.userid).versions.get(appId))) {
                    throw new Reply.Fail(-1, "已是最新版本");
                }
            } else {
                throw new Reply.Fail(-1, "未知指令");
            }
        }
        JsonArray buttons = new JsonArray();
        for (JsonElement e : cmds) {
            String appId = Reply.str(e.getAsJsonObject(), "app_id");
            queue(watch, appId, Reply.str(e.getAsJsonObject(), "cmd"));
            JsonObject button = new JsonObject();
            button.addProperty("app_id", appId);
            button.addProperty("button_type", buttonType(watchApp(appId), watch));
            buttons.add(button);
        }
        JsonObject reply = Reply.ok();
        reply.add("buttons", buttons);
        return reply;
    }

    private JsonObject feePoints(JsonObject req) throws Reply.Fail {
        state.guarded(req);
        JsonObject app = watchApp(Reply.str(req, "app_id"));
        if (app == null || !app.has("feepoint")) {
            throw new Reply.Fail(-1, "该应用没有计费点");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : app.getAsJsonArray("feepoint")) {
            JsonObject point = e.getAsJsonObject().deepCopy();
            point.remove("months");
            list.add(point);
        }
        JsonObject reply = Reply.ok();
        reply.add("feepoint", list);
        return reply;
    }

    /**
     * Billing: the price is taken from the account's balance (Money), which only tests ever raise;
     * with too little the purchase fails. A bought app that is not on the watch is queued for it.
     */
    private synchronized JsonObject buy(State.Account account, State.Watch watch, JsonObject req) throws Reply.Fail {
        String appId = Reply.str(req, "app_id");
        JsonObject app = watchApp(appId);
        if (app == null) {
            throw new Reply.Fail(-1, "应用不存在");
        }
        String charge = app.get("charge").getAsString();
        Shelf shelf = shelf(watch.userid);
        int fen;
        String item;
        int months = 0;
        if ("buy".equals(charge)) {
            if (shelf.bought.contains(appId)) {
                throw new Reply.Fail(-1, "已购买该应用");
            }
            fen = Integer.parseInt(app.get("fee").getAsString());
            item = "永久使用";
        } else if ("month".equals(charge)) {
            JsonObject point = null;
            for (JsonElement e : app.getAsJsonArray("feepoint")) {
                if (Reply.str(e.getAsJsonObject(), "fee_id").equals(Reply.str(req, "buy_feeid"))) {
                    point = e.getAsJsonObject();
                }
            }
            if (point == null) {
                throw new Reply.Fail(-1, "请选择计费点");
            }
            fen = Integer.parseInt(Reply.str(point, "0".equals(Reply.str(point, "fee_type")) ? "fee_price" : "fee_discount"));
            item = Reply.str(point, "fee_name");
            months = point.get("months").getAsInt();
        } else {
            throw new Reply.Fail(-1, "免费应用无需购买");
        }
        if (!money.charge(account.userid, app.get("app_name").getAsString(), item, fen)) {
            throw new Reply.Fail(-1, "余额不足，请先充值");
        }
        if (months > 0) {
            Long until = shelf.paidUntil.get(appId);
            Calendar c = Calendar.getInstance();
            if (until != null && until > c.getTimeInMillis()) {
                c.setTimeInMillis(until);
            }
            c.add(Calendar.MONTH, months);
            shelf.paidUntil.put(appId, c.getTimeInMillis());
        } else {
            shelf.bought.add(appId);
        }
        // A MiGu game reaches the watch through the upload of its resources, not by a command.
        if (!installed(watch, appId) && !miguApps.containsKey(appId)) {
            queue(watch, appId, "install");
        }
        JsonObject reply = Reply.ok();
        reply.addProperty("month_deadline", deadline(shelf, appId));
        reply.addProperty("button_type", buttonType(app, watch));
        return reply;
    }

    /** Each listed watch of the account: "1" when a paid month of an installed app ends within a week. */
    private synchronized JsonObject nearDeadline(State.Account account, JsonObject req) {
        JsonArray list = new JsonArray();
        if (req.has("watch_list") && req.get("watch_list").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("watch_list")) {
                String id = Reply.str(e.getAsJsonObject(), "watch_userid");
                State.Watch watch = state.watchNamed(id);
                if (watch == null || !watch.guardians().contains(account.userid)) {
                    continue;
                }
                boolean near = false;
                for (String appId : shelf(watch.userid).versions.keySet()) {
                    near |= near(shelf(watch.userid), appId);
                }
                JsonObject item = new JsonObject();
                item.addProperty("watch_userid", id);
                item.addProperty("near_deadline", near ? "1" : "0");
                list.add(item);
            }
        }
        JsonObject reply = Reply.ok();
        reply.add("watch_list", list);
        return reply;
    }

    private synchronized void report(int appUserid, String entry) {
        List<String> list = reports.get(appUserid);
        if (list == null) {
            list = new ArrayList<String>();
            reports.put(appUserid, list);
        }
        list.add(entry);
    }

    // ---- the watch's state as the app's rows show it ----

    private Shelf shelf(int watchUserid) {
        Shelf shelf = shelves.get(watchUserid);
        if (shelf == null) {
            shelf = new Shelf();
            shelf.freeSpace = defaultSpace;
            shelves.put(watchUserid, shelf);
        }
        return shelf;
    }

    /** A watch app or MiGu game of the catalogue, or null. */
    JsonObject watchApp(String appId) {
        JsonObject app = watchApps.get(appId);
        return app != null ? app : miguApps.get(appId);
    }

    synchronized List<JsonObject> miguRows(State.Watch watch) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject app : miguApps.values()) {
            rows.add(row(app, watch));
        }
        return rows;
    }

    synchronized JsonObject miguRow(String appId, State.Watch watch) {
        JsonObject app = miguApps.get(appId);
        return app == null ? null : row(app, watch);
    }

    static boolean installed(State.Watch watch, String appId) {
        synchronized (watch) {
            return watch.apps.containsKey(appId);
        }
    }

    synchronized boolean paid(JsonObject app, State.Watch watch) {
        String charge = app.get("charge").getAsString();
        String appId = app.get("app_id").getAsString();
        Shelf shelf = shelf(watch.userid);
        Long until = shelf.paidUntil.get(appId);
        return "free".equals(charge) || "buy".equals(charge) && shelf.bought.contains(appId)
                || "month".equals(charge) && until != null && until > System.currentTimeMillis();
    }

    /** A command for the watch; it waits until the watch carries it out (applyCommands). */
    synchronized void queue(State.Watch watch, String appId, String cmd) {
        shelf(watch.userid).commands.put(appId, cmd);
        sync(watch);
    }

    /** The button the app shows for the app: a waiting command, else its installed and paid state. */
    private String buttonType(JsonObject app, State.Watch watch) {
        String appId = app.get("app_id").getAsString();
        Shelf shelf = shelf(watch.userid);
        String cmd = shelf.commands.get(appId);
        if (cmd != null) {
            return "w" + cmd;
        }
        String charge = app.get("charge").getAsString();
        if (installed(watch, appId)) {
            if (!paid(app, watch)) {
                return "rebuy";
            }
            return app.get("version").getAsString().equals(shelf.versions.get(appId)) ? "installed" : "update";
        }
        return "free".equals(charge) ? "free" : paid(app, watch) ? "bought" : charge;
    }

    private static boolean near(Shelf shelf, String appId) {
        Long until = shelf.paidUntil.get(appId);
        long now = System.currentTimeMillis();
        return until != null && until >= now && until - now <= NEAR;
    }

    private static String deadline(Shelf shelf, String appId) {
        Long until = shelf.paidUntil.get(appId);
        return until == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(until);
    }

    /** An app as the app's AppInfo reads it; a watch app with the watch's state when a watch is given. */
    private JsonObject row(JsonObject app, State.Watch watch) {
        String appId = app.get("app_id").getAsString();
        JsonObject row = new JsonObject();
        for (String field : FIELDS) {
            if (app.has(field)) {
                row.add(field, app.get(field));
            }
        }
        row.addProperty("icon_url", FILES + "icon/" + appId + ".png");
        if (app.has("shots")) {
            JsonArray shots = new JsonArray();
            for (int i = 1; i <= app.get("shots").getAsInt(); i++) {
                shots.add(FILES + "shot/" + appId + "_" + i + ".png");
            }
            row.add("screenshot", shots);
        }
        if (mobileApps.containsKey(appId)) {
            // A phone app has no state on a watch.
            row.addProperty("download_url", FILES + "apk/" + appId + ".apk");
            row.addProperty("button_type", "");
            return row;
        }
        row.addProperty("type", miguApps.containsKey(appId) ? "migu" : "common");
        if (app.has("resources")) {
            JsonArray res = new JsonArray();
            for (JsonElement e : app.getAsJsonArray("resources")) {
                String name = e.getAsJsonObject().get("aud_name").getAsString();
                JsonObject r = new JsonObject();
                r.addProperty("aud_url", FILES + "migu/" + appId + "/" + name);
                r.addProperty("aud_name", name);
                res.add(r);
            }
            row.add("miguurl", res);
        }
        if (watch != null) {
            Shelf shelf = shelf(watch.userid);
            row.addProperty("button_type", buttonType(app, watch));
            row.addProperty("installed", installed(watch, appId) ? "1" : "0");
            row.addProperty("month_deadline", deadline(shelf, appId));
            row.addProperty("near_deadline", near(shelf, appId) ? "1" : "0");
        }
        return row;
    }

    /** Brings the rows of the watch's installed store apps (its local list) up to date. */
    private void sync(State.Watch watch) {
        synchronized (watch) {
            for (String appId : new ArrayList<String>(watch.apps.keySet())) {
                JsonObject app = watchApp(appId);
                if (app != null) {
                    watch.apps.put(appId, row(app, watch));
                }
            }
        }
    }

    private static JsonObject find(JsonArray columns, String columnId) {
        for (JsonElement e : columns) {
            if (e.getAsJsonObject().get("column_id").getAsString().equals(columnId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static int number(JsonObject req, String key, int otherwise) {
        try {
            return Integer.parseInt(Reply.str(req, key).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // ---- the files: icons, screenshots, APKs, MiGu resources ----

    /** The bytes served at FILES + path, made once from the catalogue; null for no such file. */
    synchronized byte[] file(String path) throws IOException {
        byte[] data = files.get(path);
        if (data != null) {
            return data;
        }
        String[] part = path.split("/");
        if (part.length == 2 && "icon".equals(part[0]) && part[1].endsWith(".png")) {
            data = png(part[1], 48, 48);
        } else if (part.length == 2 && "shot".equals(part[0]) && part[1].endsWith(".png")) {
            data = png(part[1], 120, 200);
        } else if (part.length == 2 && "apk".equals(part[0]) && mobileApps.containsKey(part[1].replace(".apk", ""))) {
            JsonObject app = mobileApps.get(part[1].replace(".apk", ""));
            data = apk(app.get("package_name").getAsString(), Integer.parseInt(app.get("app_size").getAsString()));
        } else if (part.length == 3 && "migu".equals(part[0]) && miguApps.containsKey(part[1])) {
            for (JsonElement e : miguApps.get(part[1]).getAsJsonArray("resources")) {
                if (e.getAsJsonObject().get("aud_name").getAsString().equals(part[2])) {
                    data = new byte[e.getAsJsonObject().get("size").getAsInt()];
                    new Random(path.hashCode()).nextBytes(data);
                }
            }
        }
        if (data != null) {
            files.put(path, data);
        }
        return data;
    }

    private static byte[] png(String name, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(name.hashCode() & 0xffffff);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** An APK-shaped zip: the package name and a payload of about the app's size. */
    private static byte[] apk(String packageName, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("META-INF/package.txt"));
        zip.write(packageName.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("assets/payload.bin"));
        byte[] payload = new byte[size];
        new Random(packageName.hashCode()).nextBytes(payload);
        zip.write(payload);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private synchronized void waitWhileStalled() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (stalled && System.currentTimeMillis() < end) {
            wait(end - System.currentTimeMillis());
        }
    }

    /** Serves the store's files at /store/, from an offset on "Range: bytes=<offset>-", each on its own thread. */
    final class Downloads implements HttpHandler {
        private final ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "store-download");
                t.setDaemon(true);
                return t;
            }
        });

        @Override
        public void handle(final HttpExchange exchange) {
            threads.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        serve(exchange);
                    } catch (Exception e) {
                        exchange.close();
                    }
                }
            });
        }

        private void serve(HttpExchange exchange) throws Exception {
            byte[] data = file(exchange.getRequestURI().getPath().substring("/store/".length()));
            if (data == null) {
                AesHandler.send(exchange, 404, "not found");
                return;
            }
            int from = Files.start(exchange, data.length);
            if (from < 0) {
                return;
            }
            OutputStream out = exchange.getResponseBody();
            int half = from + (data.length - from) / 2;
            boolean stall;
            synchronized (Store.this) {
                stall = stalled;
            }
            if (stall) {
                out.write(data, from, half - from);
                out.flush();
                waitWhileStalled();
                from = half;
            }
            out.write(data, from, data.length - from);
            out.close();
        }
    }
}
