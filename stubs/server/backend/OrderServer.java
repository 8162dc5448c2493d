// Stand-in backend: the recharge order server (imorder.example:8989/imorder/OrderReq), plain JSON.
// It makes an unpaid order for the app's PayParam and answers its id; no payment ever completes it.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class OrderServer implements HttpHandler {

    private final Backend backend;

    OrderServer(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        backend.count("OrderReq");
        JsonObject reply = new JsonObject();
        try {
            JsonObject req = AesHandler.readJson(exchange);
            Money.Order order = order(req);
            reply.addProperty("code", 1);
            reply.addProperty("orderid", order.orderid);
            reply.addProperty("msg", "");
            reply.add("reserved", new JsonObject());
        } catch (Reply.Fail fail) {
            reply.addProperty("code", fail.result);
            reply.addProperty("msg", fail.getMessage());
        } catch (RuntimeException e) {
            reply.addProperty("code", -1);
            reply.addProperty("msg", "bad request: " + e);
        }
        AesHandler.sendJson(exchange, reply);
    }

    private Money.Order order(JsonObject req) throws Reply.Fail {
        int uid = req.has("uid") ? req.get("uid").getAsInt() : -1;
        int fee = req.has("fee") ? req.get("fee").getAsInt() : 0;
        if (backend.state.account(uid) == null) {
            throw new Reply.Fail(-1, "用户不存在");
        }
        if (fee <= 0) {
            throw new Reply.Fail(-2, "金额错误");
        }
        // ext (Base64, wrapped lines allowed): "userid|fee|time|0|versionCode|mobile|", the order's
        // owner and amount as the payment notice will credit them; it must agree with uid and fee.
        String[] ext = new String(Base64.getMimeDecoder().decode(Reply.str(req, "ext")), StandardCharsets.UTF_8).split("\\|", -1);
        if (ext.length < 6 || !ext[0].equals(String.valueOf(uid)) || !ext[1].equals(String.valueOf(fee))
                || !ext[5].equals(backend.state.account(uid).mobile)) {
            throw new Reply.Fail(-3, "扩展参数错误");
        }
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, JsonElement> e : req.entrySet()) {
            params.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
        }
        return backend.money.newOrder(uid, fee, params);
    }
}
