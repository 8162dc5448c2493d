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
        int from = start(exchange, data.length);
        if (from < 0) {
            return;
        }
        OutputStream out = exchange.getResponseBody();
        out.write(data, from, data.length - from);
        out.close();
    }

    /**
     * Sends the headers for a file of this length from where the request asks: a download that
     * stopped asks for the rest ("Range: bytes=<offset>-"). Returns that offset, or -1 when the
     * file holds nothing past it (416, sent and closed).
     */
    static int start(HttpExchange exchange, int length) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return -1;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        return from;
    }
}
