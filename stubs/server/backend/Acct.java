// Stand-in backend: the acct host (appaccount.example:9031): balance, recharge packages and
// spending records of the signed-in account (Money). Add a call with a case in answer().
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

final class Acct implements Calls {

    private final State state;
    private final Money money;

    Acct(Backend backend) {
        this.state = backend.state;
        this.money = backend.money;
    }

    @Override
    public JsonObject answer(String call, JsonObject req, Map<String, String> headers, byte[] body) throws Exception {
        switch (call) {
            case "get_balance": {
                JsonObject reply = Reply.ok();
                reply.addProperty("balance", String.valueOf(money.balance(account(req).userid)));
                return reply;
            }
            case "get_recharge": {
                account(req);
                JsonObject reply = Reply.ok();
                reply.add("recharges", money.packages());
                return reply;
            }
            case "get_consume":
                return consume(account(req), req);
            default:
                return null;
        }
    }

    /** The session's account; the query password (app_password) must be the account's. */
    private State.Account account(JsonObject req) throws Reply.Fail {
        State.Account account = state.session(req);
        if (!account.password.equals(Reply.str(req, "app_password"))) {
            throw new Reply.Fail(-1, "查询密码错误");
        }
        return account;
    }

    private JsonObject consume(State.Account account, JsonObject req) throws Reply.Fail {
        // The app sends the picker's days unpadded ("2016-3-5 00:00:00").
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.US);
        format.setLenient(false);
        Date from;
        Date to;
        try {
            from = format.parse(Reply.str(req, "start_time"));
            // The end second is included to its last millisecond.
            to = new Date(format.parse(Reply.str(req, "end_time")).getTime() + 999);
        } catch (ParseException e) {
            throw new Reply.Fail(-1, "时间格式错误");
        }
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JsonArray list = new JsonArray();
        for (Money.Spending s : money.spendings(account.userid, from, to)) {
            JsonObject item = new JsonObject();
            item.addProperty("time", shown.format(s.time));
            item.addProperty("type", s.type);
            item.addProperty("app_name", s.appName);
            item.addProperty("buy_item", s.item);
            item.addProperty("price", String.valueOf(s.fen));
            list.add(item);
        }
        JsonObject reply = Reply.ok();
        reply.add("consume", list);
        return reply;
    }
}
