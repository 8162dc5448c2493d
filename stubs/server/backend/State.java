// Stand-in backend: what the servers keep, in memory: accounts and their sessions, shared by
// every host (and later by the socket servers).
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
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

        Watch(int userid, String bindCode, String mobile, String name) {
            this.userid = userid;
            this.bindCode = bindCode;
            this.mobile = mobile;
            this.name = name;
        }

        public synchronized List<Integer> guardians() {
            return new ArrayList<Integer>(guardians);
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Watch> watches = new HashMap<Integer, Watch>();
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

    /** The run registers a watch (a device); {@code mobile} may be empty: its number is not known yet. */
    public synchronized Watch addWatch(int userid, String bindCode, String mobile, String name) {
        Watch watch = new Watch(userid, bindCode, mobile, name);
        watches.put(userid, watch);
        return watch;
    }

    public synchronized Watch watch(int userid) {
        return watches.get(userid);
    }

    /** The watches this account is a guardian of. */
    public synchronized List<Watch> watchesOf(int appUserid) {
        List<Watch> list = new ArrayList<Watch>();
        for (Watch watch : watches.values()) {
            if (watch.guardians.contains(appUserid)) {
                list.add(watch);
            }
        }
        return list;
    }

    synchronized List<Account> accounts() {
        return new ArrayList<Account>(byId.values());
    }
}
