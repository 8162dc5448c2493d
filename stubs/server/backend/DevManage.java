// Stand-in backend: the dev_manage host (appdev.example:9029): accounts, and later the watches
// bound to them. Add a call with a case in answer().
package backend;

import com.google.gson.JsonObject;

import java.util.Map;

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
        String url = "http://appdev.example:9029/head/" + headers.get("head_type") + owner + "_" + System.currentTimeMillis() + ".jpg";
        state.heads.put(url.substring(url.indexOf("/head/")), image);
        if ("app".equals(headers.get("head_type"))) {
            account.headUrl = url;
        }
        JsonObject reply = Reply.ok();
        reply.addProperty("headurl", url);
        return reply;
    }
}
