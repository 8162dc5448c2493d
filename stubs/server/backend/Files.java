// Stand-in backend: serves files that earlier calls stored (heads, APKs), by their path; a
// "Range: bytes=<offset>-" request gets the rest from that offset.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

final class Files implements HttpHandler {

    private final Map<String, byte[]> files;

    Files(Map<String, byte[]> files) {
        this.files = files;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] data;
        synchronized (files) {
            data = files.get(exchange.getRequestURI().getPath());
        }
        if (data == null) {
            AesHandler.send(exchange, 404, "not found");
            return;
        }
        // A download that stopped asks for the rest: "Range: bytes=<offset>-".
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        OutputStream out = exchange.getResponseBody();
        out.write(data, from, data.length - from);
        out.close();
    }
}
