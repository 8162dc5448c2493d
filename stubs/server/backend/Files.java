// Stand-in backend: serves files that earlier calls stored (heads, APKs), by their path.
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
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
