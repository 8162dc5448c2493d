// Stand-in backend: the dev_manage host (appdev.example:9029): accounts, and the watches
// bound to them. Add a call with a case in answer().
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Answers the account and watch-binding calls by name, giving null for a call it does not know;
 * each call reads or changes the shared State and most first check the session or that the asker
 * guards the watch. Register and password changes consume an SMS code through backend.sms, and
 * every binding, unbinding or watch-detail change tells backend.contacts whose address books
 * changed. Watch fields are read and written under the watch's own lock, and a head upload is
 * decrypted with HEAD_KEY before it is stored.
 */
final class DevManage implements Calls {

    /** The key the app's head upload encrypts the picture with (DevManageProxy.uploadHead). */
    static final String HEAD_KEY = "YOUR_AES_KEY_16B";

    private final Backend backend;
    private final State state;

    DevManage(Backend backend) {
        this.backend = backend;
        this.state = backend.state;
    }

    @Override
    public JsonObject answer(String call, JsonObject req, Map<String, String> headers, byte[] body) throws Exception {
        switch (call) {
            case "get_verify_code":
                backend.sms.newCode(Reply.str(req, "mobile"));
                return Reply.ok();
            case "register":
                return register(req);
            case "login":
                return login(req);
            case "modify_password":
                return modifyPassword(req);
            case "update_app_nickname": {
                State.Account account = state.session(req);
                account.nickname = Reply.str(req, "nickname");
                account.nickpy = Reply.str(req, "nickpy");
                return Reply.ok();
            }
            case "set_head":
                return setHead(headers, body);
            case "check_version":
                state.session(req);
                return backend.release.check(Reply.str(req, "version"));
            case "get_bind_watch_list":
                return bindWatchList(req);
            case "get_watch_dev_info": {
                State.Watch watch = state.guarded(req);
                return watchInfo(Reply.ok(), watch, state.session(req).userid);
            }
            case "set_watch_dev_info":
                return setWatchDevInfo(req);
            case "get_watch_phone":
                return watchPhone(req);
            case "bind":
                return bind(req);
            case "unbind_watch": {
                State.Watch watch = state.guarded(req);
                int appUserid = state.session(req).userid;
                state.unbind(watch.userid, appUserid);
                backend.contacts.changed(appUserid, watch.userid);
                return Reply.ok();
            }
            case "quick_bind":
                return quickBind(req);
            case "get_watch_bind_app_list":
                return watchBindAppList(req);
            default:
                return null;
        }
    }

    private JsonObject register(JsonObject req) throws Reply.Fail {
        String mobile = Reply.str(req, "mobile");
        if (state.account(mobile) != null) {
            throw new Reply.Fail(-1, "该手机号已注册");
        }
        if (!backend.sms.take(mobile, Reply.str(req, "verify_code"))) {
            throw new Reply.Fail(-1, "验证码错误");
        }
        return loginReply(state.create(mobile, Reply.str(req, "password"), Reply.str(req, "nickname")));
    }

    private JsonObject login(JsonObject req) throws Reply.Fail {
        State.Account account = state.account(Reply.str(req, "mobile"));
        if (account == null || !account.password.equals(Reply.str(req, "password"))) {
            throw new Reply.Fail(-1, "手机号或密码错误");
        }
        return loginReply(account);
    }

    private JsonObject modifyPassword(JsonObject req) throws Reply.Fail {
        String mobile = Reply.str(req, "mobile");
        State.Account account = state.account(mobile);
        if (account == null) {
            throw new Reply.Fail(-1, "该手机号未注册");
        }
        if (!backend.sms.take(mobile, Reply.str(req, "verify_code"))) {
            throw new Reply.Fail(-1, "验证码错误");
        }
        account.password = Reply.str(req, "new_pwd");
        return loginReply(account);
    }

    private JsonObject loginReply(State.Account account) {
        JsonObject reply = Reply.ok();
        reply.addProperty("app_userid", String.valueOf(account.userid));
        reply.addProperty("nickname", account.nickname);
        reply.addProperty("head_url", account.headUrl);
        reply.addProperty("token", state.newToken(account));
        return reply;
    }

    private JsonObject setHead(Map<String, String> headers, byte[] body) throws Exception {
        State.Account account = state.session(headers.get("app_userid"), headers.get("token"));
        String owner = headers.get("head_userid");
        byte[] image = AesHandler.decryptBytes(HEAD_KEY, new String(body, "UTF-8"));
        String url = state.storeHead(headers.get("head_type"), owner, image);
        if ("app".equals(headers.get("head_type"))) {
            account.headUrl = url;
        } else if ("watch".equals(headers.get("head_type"))) {
            State.Watch watch = state.guarded(account, owner);
            synchronized (watch) {
                watch.headUrl = url;
            }
        }
        JsonObject reply = Reply.ok();
        reply.addProperty("headurl", url);
        return reply;
    }

    /** A watch as WatchInfo reads it; the mark name is the asking guardian's own. */
    private static JsonObject watchInfo(JsonObject into, State.Watch watch, int appUserid) {
        synchronized (watch) {
            into.addProperty("watch_userid", String.valueOf(watch.userid));
            into.addProperty("watch_mobile", watch.mobile);
            into.addProperty("name", watch.name);
            into.addProperty("head_url", watch.headUrl);
            into.addProperty("age", watch.age);
            into.addProperty("sex", watch.sex);
            if (watch.markNames.containsKey(appUserid)) {
                into.addProperty("markName", watch.markNames.get(appUserid));
            }
        }
        return into;
    }

    private JsonObject bindWatchList(JsonObject req) throws Reply.Fail {
        State.Account account = state.session(req);
        JsonArray list = new JsonArray();
        for (State.Watch watch : state.watchesOf(account.userid)) {
            list.add(watchInfo(new JsonObject(), watch, account.userid));
        }
        JsonObject reply = Reply.ok();
        reply.add("bind_list", list);
        return reply;
    }

    /** Changes what the request names: the profile from the settings screen, the mark name from its editor. */
    private JsonObject setWatchDevInfo(JsonObject req) throws Reply.Fail {
        State.Watch watch = state.guarded(req);
        int appUserid = state.session(req).userid;
        synchronized (watch) {
            if (req.has("name")) {
                watch.name = Reply.str(req, "name");
            }
            if (req.has("watch_mobile")) {
                watch.mobile = Reply.str(req, "watch_mobile");
            }
            if (req.has("age")) {
                watch.age = Reply.str(req, "age");
            }
            if (req.has("sex")) {
                watch.sex = Reply.str(req, "sex");
            }
            if (req.has("markName")) {
                watch.markNames.put(appUserid, Reply.str(req, "markName"));
            }
        }
        // the address books that show the watch (its guardians') and its own
        List<Integer> changed = watch.guardians();
        changed.add(watch.userid);
        for (int owner : changed) {
            backend.contacts.changed(owner);
        }
        return Reply.ok();
    }

    /**
     * The number of the watch about to be bound: "NULL" while the watch has none (the app then
     * asks for it), nothing for an id no watch has (the app reads that as a mismatch).
     */
    private JsonObject watchPhone(JsonObject req) throws Reply.Fail {
        state.session(req);
        State.Watch watch = state.watchNamed(Reply.str(req, "watch_userid"));
        JsonObject reply = Reply.ok();
        String mobile = watch == null ? "" : watch.mobile();
        reply.addProperty("watch_mobile", watch != null && mobile.isEmpty() ? "NULL" : mobile);
        return reply;
    }

    /** Binds with the code the watch shows; a watch without a number takes the one typed. */
    private JsonObject bind(JsonObject req) throws Reply.Fail {
        State.Account account = state.session(req);
        State.Watch watch = state.watchNamed(Reply.str(req, "watch_userid"));
        if (watch == null || !watch.bindCode.equals(Reply.str(req, "verify_code"))) {
            throw new Reply.Fail(-1, "你输入的验证码与手表编号不匹配");
        }
        synchronized (watch) {
            if (watch.mobile.isEmpty()) {
                watch.mobile = Reply.str(req, "watch_mobile");
            }
        }
        state.bind(watch.userid, account.userid);
        backend.contacts.changed(account.userid, watch.userid);
        return Reply.ok();
    }

    /** A guardian binds another account (by id, else by number) to the watch. */
    private JsonObject quickBind(JsonObject req) throws Reply.Fail {
        State.Watch watch = state.guarded(req);
        State.Account other = null;
        try {
            other = state.account(Integer.parseInt(Reply.str(req, "bind_userid")));
        } catch (NumberFormatException e) {
            // not an id: the number decides
        }
        if (other == null) {
            other = state.account(Reply.str(req, "bind_mobile"));
        }
        if (other == null) {
            throw new Reply.Fail(-1, "该用户不存在");
        }
        if (!state.bind(watch.userid, other.userid)) {
            throw new Reply.Fail(-1, "该用户已绑定此手表");
        }
        backend.contacts.changed(other.userid, watch.userid);
        return Reply.ok();
    }

    private JsonObject watchBindAppList(JsonObject req) throws Reply.Fail {
        State.Watch watch = state.guarded(req);
        JsonArray list = new JsonArray();
        for (Integer userid : watch.guardians()) {
            State.Account account = state.account(userid);
            JsonObject item = new JsonObject();
            item.addProperty("app_userid", String.valueOf(account.userid));
            item.addProperty("app_mobile", account.mobile);
            item.addProperty("nickname", account.nickname);
            item.addProperty("head_url", account.headUrl);
            list.add(item);
        }
        JsonObject reply = Reply.ok();
        reply.add("bind_list", list);
        return reply;
    }
}
