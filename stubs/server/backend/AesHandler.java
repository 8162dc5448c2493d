// Stand-in backend: HTTP exchange of the app's protocol: hex of AES/CBC (key and IV are the
// shared seed) around a JSON body, both ways.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesHandler implements HttpHandler {

    /** The app's AESSeed.AES_SEED: the key the protocol shares. */
    static final String SEED = "AES_SEED_16BYTES";

    private final Backend backend;
    private final String path;
    private final Calls[] calls;

    AesHandler(Backend backend, String path, Calls[] calls) {
        this.backend = backend;
        this.path = path;
        this.calls = calls;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String call = exchange.getRequestURI().getPath().substring(path.length());
            backend.count(call);
            backend.pass(call);
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            JsonObject request = new JsonObject();
            if (!headers.containsKey("image_len") && !headers.containsKey("aud_name") && body.length > 0) {
                request = JsonParser.parseString(decrypt(SEED, new String(body, StandardCharsets.UTF_8))).getAsJsonObject();
            }
            JsonObject reply = null;
            try {
                for (int i = 0; reply == null && i < calls.length; i++) {
                    reply = calls[i].answer(call, request, headers, body);
                }
            } catch (Reply.Fail fail) {
                reply = Reply.result(fail.result, fail.getMessage());
            }
            if (reply == null) {
                send(exchange, 404, "unknown call " + call);
            } else {
                send(exchange, 200, encrypt(SEED, reply.toString().getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        }
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A plain JSON body (the calls that the protocol leaves unencrypted). */
    static JsonObject readJson(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static void sendJson(HttpExchange exchange, JsonObject reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, reply.toString());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String encrypt(String key, byte[] clear) throws Exception {
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, key).doFinal(clear);
        StringBuilder hex = new StringBuilder();
        for (byte b : enc) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    static byte[] decryptBytes(String key, String hex) throws Exception {
        hex = hex.trim();
        byte[] enc = new byte[hex.length() / 2];
        for (int i = 0; i < enc.length; i++) {
            enc[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(enc);
    }

    static String decrypt(String key, String hex) throws Exception {
        return new String(decryptBytes(key, hex), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // On a desktop JVM PKCS5Padding pads 16-byte blocks exactly as the app's PKCS7Padding.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        cipher.init(mode, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 0, 16));
        return cipher;
    }
}
