// Stand-in backend: the accounts' money: balance in fen (starts at 0), spending records, recharge
// orders and the recharge packages (recharge.json). Billing answers unpaid: no order is ever paid,
// so only test code raises a balance (credit).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Money {

    /** One spending record, as get_consume lists it: type "buy" (bought from the phone) or "pay" (paid on the watch). */
    public static final class Spending {
        public final Date time;
        public final String type;
        public final String appName;
        public final String item;
        public final int fen;

        Spending(Date time, String type, String appName, String item, int fen) {
            this.time = time;
            this.type = type;
            this.appName = appName;
            this.item = item;
            this.fen = fen;
        }
    }

    /** A recharge order the order server made; no payment ever completes it. */
    public static final class Order {
        public final String orderid;
        public final int uid;
        public final int fee;
        private final Map<String, String> params;

        Order(String orderid, int uid, int fee, Map<String, String> params) {
            this.orderid = orderid;
            this.uid = uid;
            this.fee = fee;
            this.params = params;
        }

        /** A field of the order request as the app sent it (e.g. "ext", "partner"), or null. */
        public String param(String key) {
            return params.get(key);
        }
    }

    static final String PACKAGES_FILE = "stubs/server/backend/recharge.json";

    private final Map<Integer, Integer> balances = new HashMap<Integer, Integer>();
    private final Map<Integer, List<Spending>> spendings = new HashMap<Integer, List<Spending>>();
    private final List<Order> orders = new ArrayList<Order>();
    private final JsonArray packages;
    private int nextOrder = 1;

    Money() {
        try {
            String text = new String(java.nio.file.Files.readAllBytes(new File(PACKAGES_FILE).toPath()), StandardCharsets.UTF_8);
            packages = JsonParser.parseString(text).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + PACKAGES_FILE, e);
        }
    }

    public synchronized int balance(int userid) {
        Integer fen = balances.get(userid);
        return fen == null ? 0 : fen;
    }

    /** Tests only: raises the balance (billing itself never does). */
    public synchronized void credit(int userid, int fen) {
        balances.put(userid, balance(userid) + fen);
    }

    /**
     * A purchase from the phone (the store's buy_watch_app): takes the price from the balance and
     * records a "buy"; false, with nothing taken, when the balance is short.
     */
    public boolean charge(int userid, String appName, String item, int fen) {
        return spend(userid, "buy", appName, item, fen);
    }

    /** The watch (a device the run drives) pays a fee point of an app from the balance: a "pay" record. */
    public boolean watchPay(int userid, String appName, String item, int fen) {
        return spend(userid, "pay", appName, item, fen);
    }

    private synchronized boolean spend(int userid, String type, String appName, String item, int fen) {
        if (balance(userid) < fen) {
            return false;
        }
        balances.put(userid, balance(userid) - fen);
        List<Spending> list = spendings.get(userid);
        if (list == null) {
            list = new ArrayList<Spending>();
            spendings.put(userid, list);
        }
        list.add(new Spending(new Date(), type, appName, item, fen));
        return true;
    }

    /** The account's spending records from {@code from} to {@code to}, both included, oldest first. */
    synchronized List<Spending> spendings(int userid, Date from, Date to) {
        List<Spending> list = new ArrayList<Spending>();
        if (spendings.containsKey(userid)) {
            for (Spending s : spendings.get(userid)) {
                if (!s.time.before(from) && !s.time.after(to)) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    synchronized Order newOrder(int uid, int fee, Map<String, String> params) {
        String orderid = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + String.format("%06d", nextOrder++);
        Order order = new Order(orderid, uid, fee, params);
        orders.add(order);
        return order;
    }

    /** The recharge orders made for this account, oldest first. */
    public synchronized List<Order> orders(int uid) {
        List<Order> list = new ArrayList<Order>();
        for (Order order : orders) {
            if (order.uid == uid) {
                list.add(order);
            }
        }
        return list;
    }

    /** The run adds a recharge package (prices in fen; type "0" plain, otherwise with a bonus). */
    public synchronized void addPackage(String type, int priceFen, int rechargeFen) {
        JsonObject p = new JsonObject();
        p.addProperty("recharge_id", String.valueOf(packages.size() + 1));
        p.addProperty("type", type);
        p.addProperty("price", String.valueOf(priceFen));
        p.addProperty("recharge", String.valueOf(rechargeFen));
        packages.add(p);
    }

    synchronized JsonArray packages() {
        return packages.deepCopy();
    }
}
