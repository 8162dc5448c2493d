// Stand-in backend: what the chat servers keep about people: friendships (a bound watch is a
// friend of each of its guardians), friend requests, mark names, a watch's phone contacts,
// groups, and the version of each address book. A refusal is a Reply.Fail with the protocol's
// code (4000-4018, as the app's SocketMessageReceiver.showErrorNotice names them).
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Contacts {

    /** A friend request: {@code via} (an app account) asks {@code to} to befriend {@code from}. */
    static final class Request {
        final int msgId;
        final int from;
        final int to;
        final int via;
        final String verify;
        final String mark;
        /** 0 waiting, 1 accepted, 2 refused. */
        int state;

        Request(int msgId, int from, int to, int via, String verify, String mark) {
            this.msgId = msgId;
            this.from = from;
            this.to = to;
            this.via = via;
            this.verify = verify;
            this.mark = mark;
        }

        synchronized int state() {
            return state;
        }
    }

    /** A chat group: its members, the first of them its master. */
    public static final class Group {
        public final int id;
        String name;
        int master;
        int version = 1;
        final Set<Integer> members = new LinkedHashSet<Integer>();

        Group(int id, String name, int master) {
            this.id = id;
            this.name = name;
            this.master = master;
            members.add(master);
        }

        public synchronized String name() {
            return name;
        }

        public synchronized int master() {
            return master;
        }

        public synchronized List<Integer> members() {
            return new ArrayList<Integer>(members);
        }
    }

    private final State state;
    private final Map<Integer, Set<Integer>> links = new HashMap<Integer, Set<Integer>>();
    /** Each owner's mark name for a friend (a guardian's name for its watch lives in the watch). */
    private final Map<Integer, Map<Integer, String>> marks = new HashMap<Integer, Map<Integer, String>>();
    /** A watch's phone contacts: number and name, in the order they were added. */
    private final Map<Integer, Map<String, String>> phones = new HashMap<Integer, Map<String, String>>();
    private final Map<Integer, Request> requests = new LinkedHashMap<Integer, Request>();
    private final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    private final Map<Integer, Integer> versions = new HashMap<Integer, Integer>();
    private int nextMsgId = 1;
    private int nextGroupId = 50001;

    Contacts(State state) {
        this.state = state;
    }

    // ---- who is who: an id is an app account or a watch

    boolean exists(int id) {
        return state.account(id) != null || state.watch(id) != null;
    }

    boolean isWatch(int id) {
        return state.watch(id) != null;
    }

    String nick(int id) {
        State.Account a = state.account(id);
        if (a != null) {
            return a.nickname();
        }
        State.Watch w = state.watch(id);
        if (w == null) {
            return "";
        }
        return w.name();
    }

    String head(int id) {
        State.Account a = state.account(id);
        if (a != null) {
            return a.headUrl();
        }
        State.Watch w = state.watch(id);
        if (w == null) {
            return "";
        }
        return w.headUrl();
    }

    String phone(int id) {
        State.Account a = state.account(id);
        if (a != null) {
            return a.mobile;
        }
        State.Watch w = state.watch(id);
        if (w == null) {
            return "";
        }
        String mobile = w.mobile();
        return mobile == null ? "" : mobile;
    }

    /** The accounts a change of this id's address book concerns: itself, or a watch's guardians. */
    List<Integer> concerned(int id) {
        State.Watch w = state.watch(id);
        if (w != null) {
            return w.guardians();
        }
        List<Integer> one = new ArrayList<Integer>();
        one.add(id);
        return one;
    }

    private boolean guards(int app, int watch) {
        State.Watch w = state.watch(watch);
        return w != null && w.guardians().contains(app);
    }

    /** Fails with 4003 unless the account is a guardian of the watch. */
    void guard(int app, int watch) throws Reply.Fail {
        if (!guards(app, watch)) {
            throw new Reply.Fail(4003, "没有与手表形成绑定关系");
        }
    }

    // ---- address books

    public synchronized boolean areFriends(int a, int b) {
        return guards(a, b) || guards(b, a) || (links.containsKey(a) && links.get(a).contains(b));
    }

    /** The friends in this id's address book: stored friendships and guardian bonds. */
    public synchronized List<Integer> friends(int owner) {
        Set<Integer> all = new LinkedHashSet<Integer>();
        State.Watch w = state.watch(owner);
        if (w != null) {
            all.addAll(w.guardians());
        } else {
            for (State.Watch guarded : state.watchesOf(owner)) {
                all.add(guarded.userid);
            }
        }
        if (links.containsKey(owner)) {
            all.addAll(links.get(owner));
        }
        return new ArrayList<Integer>(all);
    }

    /** The owner's mark name for a friend, or "". */
    public synchronized String markName(int owner, int friend) {
        if (guards(owner, friend)) {
            String mark = state.watch(friend).markName(owner);
            return mark == null ? "" : mark;
        }
        Map<Integer, String> m = marks.get(owner);
        String mark = m == null ? null : m.get(friend);
        return mark == null ? "" : mark;
    }

    synchronized int version(int owner) {
        Integer v = versions.get(owner);
        return v == null ? 1 : v;
    }

    /** Each of these address books changed: its version goes up. */
    synchronized void changed(int... owners) {
        for (int owner : owners) {
            versions.put(owner, version(owner) + 1);
        }
    }

    /** The run: two people are friends already (e.g. met before the test). */
    public synchronized void befriend(int a, int b) {
        link(a, b);
        link(b, a);
        changed(a, b);
    }

    private void link(int a, int b) {
        Set<Integer> set = links.get(a);
        if (set == null) {
            set = new LinkedHashSet<Integer>();
            links.put(a, set);
        }
        set.add(b);
    }

    synchronized void setMark(int owner, int friend, String mark) throws Reply.Fail {
        if (!areFriends(owner, friend)) {
            throw new Reply.Fail(4007, "你们不是好友关系");
        }
        if (guards(owner, friend)) {
            state.watch(friend).setMarkName(owner, mark);
        } else {
            Map<Integer, String> m = marks.get(owner);
            if (m == null) {
                m = new HashMap<Integer, String>();
                marks.put(owner, m);
            }
            m.put(friend, mark);
        }
        changed(owner);
    }

    synchronized void unfriend(int a, int b) throws Reply.Fail {
        if (guards(a, b) || guards(b, a)) {
            throw new Reply.Fail(4017, "不能删除监护人");
        }
        if (!areFriends(a, b)) {
            throw new Reply.Fail(4007, "你们不是好友关系");
        }
        links.get(a).remove(b);
        links.get(b).remove(a);
        if (marks.containsKey(a)) {
            marks.get(a).remove(b);
        }
        if (marks.containsKey(b)) {
            marks.get(b).remove(a);
        }
        changed(a, b);
    }

    /** A watch's phone contacts: number to name. */
    public synchronized Map<String, String> phones(int watch) {
        Map<String, String> p = phones.get(watch);
        return p == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(p);
    }

    synchronized void addPhone(int watch, String number, String name) {
        Map<String, String> p = phones.get(watch);
        if (p == null) {
            p = new LinkedHashMap<String, String>();
            phones.put(watch, p);
        }
        p.put(number, name);
        changed(watch);
    }

    synchronized void removePhone(int watch, String number) throws Reply.Fail {
        Map<String, String> p = phones.get(watch);
        if (p == null || p.remove(number) == null) {
            throw new Reply.Fail(4000, "无该用户");
        }
        changed(watch);
    }

    /** Finds a person by id, or (id 0) by the phone number of an account or a watch; null if none. */
    synchronized Integer find(int id, String number) {
        if (id != 0) {
            return exists(id) ? id : null;
        }
        State.Account a = state.account(number);
        if (a != null) {
            return a.userid;
        }
        for (State.Account any : state.accounts()) {
            for (State.Watch w : state.watchesOf(any.userid)) {
                if (number.equals(phone(w.userid))) {
                    return w.userid;
                }
            }
        }
        return null;
    }

    // ---- friend requests

    synchronized Request request(int via, int from, int to, String verify, String mark) throws Reply.Fail {
        if (!exists(to)) {
            throw new Reply.Fail(4000, "无该用户");
        }
        if (from == to) {
            throw new Reply.Fail(4015, "不能添加自己为好友");
        }
        if (areFriends(from, to)) {
            throw new Reply.Fail(4016, "你们已经是好友关系了");
        }
        if (isWatch(to) && concerned(to).isEmpty()) {
            throw new Reply.Fail(4004, "手表没有绑定任何app，不能加为好友");
        }
        Request r = new Request(nextMsgId++, from, to, via, verify, mark);
        requests.put(r.msgId, r);
        return r;
    }

    /** The requests still waiting for an answer from this id (an account or a watch). */
    synchronized List<Request> waiting(int to) {
        List<Request> list = new ArrayList<Request>();
        for (Request r : requests.values()) {
            if (r.to == to && r.state() == 0) {
                list.add(r);
            }
        }
        return list;
    }

    /** The answer of {@code app} (the asked account, or a guardian of the asked watch). */
    synchronized Request answer(int app, int msgId, boolean accept) throws Reply.Fail {
        Request r = requests.get(msgId);
        if (r == null) {
            throw new Reply.Fail(4000, "无该用户");
        }
        if (r.to != app) {
            guard(app, r.to);
        }
        synchronized (r) {
            if (r.state != 0) {
                throw new Reply.Fail(4005, "该添加消息已经被其他监护人处理过");
            }
            r.state = accept ? 1 : 2;
        }
        if (accept && !areFriends(r.from, r.to)) {
            befriend(r.from, r.to);
            if (r.mark != null && r.mark.length() > 0) {
                setMark(r.from, r.to, r.mark);
            }
        }
        return r;
    }

    // ---- groups

    /** The groups this id is a member of. */
    public synchronized List<Group> groupsOf(int member) {
        List<Group> list = new ArrayList<Group>();
        for (Group g : groups.values()) {
            if (g.members().contains(member)) {
                list.add(g);
            }
        }
        return list;
    }

    private Group member(int id, int groupId) throws Reply.Fail {
        Group g = groups.get(groupId);
        if (g == null) {
            throw new Reply.Fail(4001, "无该群组");
        }
        if (!g.members().contains(id)) {
            throw new Reply.Fail(4006, "您不在此群组中");
        }
        return g;
    }

    /** The group, if {@code app} acts for a member of it (itself, or a watch it guards). */
    synchronized Group memberFor(int app, int member, int groupId) throws Reply.Fail {
        if (member != app) {
            guard(app, member);
        }
        return member(member, groupId);
    }

    /** The run: a group that exists already, its master first. */
    public synchronized Group group(String name, int master, int... members) {
        Group g = create(master, name);
        for (int m : members) {
            g.members.add(m);
            changed(m);
        }
        return g;
    }

    synchronized Group create(int master, String name) {
        Group g = new Group(nextGroupId++, name, master);
        groups.put(g.id, g);
        changed(master);
        return g;
    }

    synchronized Group join(int actor, int friend, int groupId) throws Reply.Fail {
        Group g = member(actor, groupId);
        synchronized (g) {
            if (g.master != actor) {
                throw new Reply.Fail(4014, "只有群主才能添加成员");
            }
            if (g.members.contains(friend)) {
                throw new Reply.Fail(4009, "好友已经在群里");
            }
            if (!areFriends(actor, friend)) {
                throw new Reply.Fail(4007, "你们不是好友关系");
            }
            g.members.add(friend);
            g.version++;
        }
        changed(friend);
        return g;
    }

    synchronized Group remove(int actor, int target, int groupId) throws Reply.Fail {
        Group g = member(actor, groupId);
        synchronized (g) {
            if (g.master != actor) {
                throw new Reply.Fail(4008, "您不是群创建者");
            }
            if (target == actor || !g.members.contains(target)) {
                throw new Reply.Fail(4006, "您不在此群组中");
            }
            g.members.remove(target);
            g.version++;
        }
        changed(target);
        return g;
    }

    synchronized Group rename(int actor, String name, int groupId) throws Reply.Fail {
        Group g = member(actor, groupId);
        synchronized (g) {
            if (g.master != actor) {
                throw new Reply.Fail(4008, "您不是群创建者");
            }
            if (g.name.equals(name)) {
                throw new Reply.Fail(4011, "新的群组名和原组名重复");
            }
            g.name = name;
        }
        for (int m : g.members()) {
            changed(m);
        }
        return g;
    }

    /** The member leaves; a master that leaves hands the group to the next member, the last one ends it. */
    synchronized Group quit(int member, int groupId) throws Reply.Fail {
        Group g = member(member, groupId);
        synchronized (g) {
            g.members.remove(member);
            g.version++;
            if (g.members.isEmpty()) {
                groups.remove(groupId);
            } else if (g.master == member) {
                g.master = g.members.iterator().next();
            }
        }
        changed(member);
        return g;
    }
}
