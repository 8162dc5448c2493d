// Stand-in backend: what the servers keep, in memory: accounts and their sessions, shared by
// every host (and later by the socket servers).
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class State {

    /** An app account, as register and the later calls leave it. */
    public static final class Account {
        public final int userid;
        public final String mobile;
        String password;
        String nickname;
        String nickpy = "";
        String headUrl = "";
        String token = "";

        Account(int userid, String mobile) {
            this.userid = userid;
            this.mobile = mobile;
        }

        public String nickname() {
            return nickname;
        }

        public String headUrl() {
            return headUrl;
        }

        /** The password as the app sent it (the MD5 hex). */
        public String password() {
            return password;
        }

        /** The token of the account's current session (the last login's). */
        public String token() {
            return token;
        }
    }

    /** A watch: a device the run registers (its id, bind code and number), and its guardians. */
    public static final class Watch {
        public final int userid;
        public final String bindCode;
        String mobile;
        String name;
        String headUrl = "";
        String age = "";
        String sex = "0";
        /** The app accounts bound to it, first binder first. */
        final List<Integer> guardians = new ArrayList<Integer>();
        /** Each guardian's own name for it (set_watch_dev_info's markName). */
        final Map<Integer, String> markNames = new HashMap<Integer, String>();
        /** Contact firewall: calls from numbers outside its address book are rejected. */
        boolean firewall;
        /** Installed apps by app_id, as get_watch_local_list lists them, and whether each may run ("1"/"0"). */
        final Map<String, JsonObject> apps = new LinkedHashMap<String, JsonObject>();
        final Map<String, String> priorities = new HashMap<String, String>();
        /** Where it was and is, by time (ms): the fixes the device reports, which the lbs calls answer from. */
        final java.util.TreeMap<Long, Lbs.Fix> fixes = new java.util.TreeMap<Long, Lbs.Fix>();

        Watch(int userid, String bindCode, String mobile, String name) {
            this.userid = userid;
            this.bindCode = bindCode;
            this.mobile = mobile;
            this.name = name;
        }

        public synchronized List<Integer> guardians() {
            return new ArrayList<Integer>(guardians);
        }

        /** The run: the watch was here at this time (ms), found to this many metres by "gps", "wifi" or "lbs". */
        public synchronized Watch at(long time, double lat, double lng, int precision, String type) {
            fixes.put(time, new Lbs.Fix(time, lat, lng, precision, type));
            return this;
        }

        /**
         * The run installs an app on the watch; it may run until a guardian forbids it. (Public
         * members take no Gson types: the tests see Gson through another class loader.)
         */
        public synchronized Watch install(String appId, String appName) {
            JsonObject app = new JsonObject();
            app.addProperty("app_id", appId);
            app.addProperty("app_name", appName);
            app.addProperty("icon_url", "");
            apps.put(appId, app);
            priorities.put(appId, "1");
            return this;
        }

        /** Whether the installed app may run (its priority is "1"). */
        public synchronized boolean allowed(String appId) {
            return "1".equals(priorities.get(appId));
        }

        public synchronized boolean firewall() {
            return firewall;
        }

        public synchronized String name() {
            return name;
        }

        public synchronized String mobile() {
            return mobile;
        }

        public synchronized String age() {
            return age;
        }

        public synchronized String sex() {
            return sex;
        }

        public synchronized String headUrl() {
            return headUrl;
        }

        /** This guardian's mark name for the watch, or null. */
        public synchronized String markName(int appUserid) {
            return markNames.get(appUserid);
        }

        /** The run: another guardian's phone renamed the watch. */
        public synchronized void rename(String name) {
            this.name = name;
        }

        /** The run: the mark name this guardian gave the watch earlier (on another phone). */
        public synchronized void setMarkName(int appUserid, String markName) {
            markNames.put(appUserid, markName);
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Watch> watches = new LinkedHashMap<Integer, Watch>();
    private int nextWatchUserid = 20001;
    private final Map<String, Account> byMobile = new HashMap<String, Account>();
    private final Map<Integer, Account> byId = new HashMap<Integer, Account>();
    private int nextUserid = 10001;
    /** Head images stored by set_head, served back at their url. */
    final Map<String, byte[]> heads = java.util.Collections.synchronizedMap(new HashMap<String, byte[]>());

    public synchronized Account account(String mobile) {
        return byMobile.get(mobile);
    }

    public synchronized Account account(int userid) {
        return byId.get(userid);
    }

    synchronized Account create(String mobile, String password, String nickname) {
        Account account = new Account(nextUserid++, mobile);
        account.password = password;
        account.nickname = nickname;
        byMobile.put(mobile, account);
        byId.put(account.userid, account);
        return account;
    }

    /**
     * The account whose id and current token the request carries (every call after login sends
     * them); otherwise the app's -201, "account anomaly", which sends it back to the login screen.
     */
    Account session(JsonObject request) throws Reply.Fail {
        return session(Reply.str(request, "app_userid"), Reply.str(request, "token"));
    }

    synchronized Account session(String userid, String token) throws Reply.Fail {
        Account account = null;
        try {
            account = byId.get(Integer.parseInt(userid));
        } catch (NumberFormatException e) {
            // no such account
        }
        if (account == null || !account.token.equals(token)) {
            throw new Reply.Fail(-201, "账户存在异常，请重新登录");
        }
        return account;
    }

    /** A new session: the token a login hands out; the account's earlier token stops working. */
    synchronized String newToken(Account account) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            token.append(String.format("%02x", random.nextInt(256)));
        }
        account.token = token.toString();
        return account.token;
    }

    /** The run: the account's password changed elsewhere (given as the app sends it, the MD5 hex). */
    public synchronized void changePassword(String mobile, String md5Password) {
        byMobile.get(mobile).password = md5Password;
    }

    private int headCount;

    /** Keeps a head picture (set_head's head_type and owner id) and returns the url it is served at. */
    synchronized String storeHead(String type, String owner, byte[] image) {
        String path = "/head/" + type + owner + "_" + (++headCount) + ".jpg";
        heads.put(path, image);
        return "http://appdev.example:9029" + path;
    }

    /** The run: the account has this head picture (as a set_head from another phone leaves it); its url. */
    public synchronized String setHead(Account account, byte[] jpeg) {
        account.headUrl = storeHead("app", String.valueOf(account.userid), jpeg);
        return account.headUrl;
    }

    /** The run registers a watch (a device); {@code mobile} may be empty: its number is not known yet. */
    public synchronized Watch addWatch(int userid, String bindCode, String mobile, String name) {
        Watch watch = new Watch(userid, bindCode, mobile, name);
        watches.put(userid, watch);
        return watch;
    }

    public synchronized Watch watch(int userid) {
        return watches.get(userid);
    }

    /** A watch id no watch of this run has yet. */
    public synchronized int newWatchUserid() {
        while (watches.containsKey(nextWatchUserid)) {
            nextWatchUserid++;
        }
        return nextWatchUserid++;
    }

    /** The account becomes a guardian of the watch (as a bind leaves it); false if it already was. */
    public synchronized boolean bind(int watchUserid, int appUserid) {
        Watch watch = watches.get(watchUserid);
        synchronized (watch) {
            if (watch.guardians.contains(appUserid)) {
                return false;
            }
            watch.guardians.add(appUserid);
            return true;
        }
    }

    /** The account stops being a guardian of the watch; false if it was none. */
    public synchronized boolean unbind(int watchUserid, int appUserid) {
        Watch watch = watches.get(watchUserid);
        synchronized (watch) {
            watch.markNames.remove(appUserid);
            return watch.guardians.remove(Integer.valueOf(appUserid));
        }
    }

    /**
     * The watch the request names (watch_userid), if the session's account is one of its
     * guardians; otherwise a failure.
     */
    Watch guarded(JsonObject request) throws Reply.Fail {
        return guarded(session(request), Reply.str(request, "watch_userid"));
    }

    /** The watch of this id, if the account is one of its guardians; otherwise a failure. */
    Watch guarded(Account account, String watchUserid) throws Reply.Fail {
        Watch watch = watchNamed(watchUserid);
        if (watch == null || !watch.guardians().contains(account.userid)) {
            throw new Reply.Fail(-1, "没有该手表的权限");
        }
        return watch;
    }

    /** The watch of this id as a request writes it, or null. */
    Watch watchNamed(String watchUserid) {
        try {
            return watch(Integer.parseInt(watchUserid));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The watches this account is a guardian of. */
    public synchronized List<Watch> watchesOf(int appUserid) {
        List<Watch> list = new ArrayList<Watch>();
        for (Watch watch : watches.values()) {
            if (watch.guardians().contains(appUserid)) {
                list.add(watch);
            }
        }
        return list;
    }

    synchronized List<Account> accounts() {
        return new ArrayList<Account>(byId.values());
    }
}
