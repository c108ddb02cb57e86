/*
 * Sends each request to the handler registered for its host and path: an exact path first, then
 * the longest registered prefix (a path that ends in '/'). Unknown routes answer 404; a handler's
 * exception answers 500 with its message.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Routes implements HttpHandler {
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final Map<String, Handler> exact = new ConcurrentHashMap<>();
    private final Map<String, Handler> prefixes = new ConcurrentHashMap<>();

    /** Registers a handler for host and path; a path ending in '/' also takes everything below it. */
    public void on(String host, String path, Handler handler) {
        String key = host.toLowerCase(Locale.ROOT) + path;
        if (path.endsWith("/")) {
            prefixes.put(key, handler);
        }
        exact.put(key, handler);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = Request.read(exchange);
            Handler handler = find(request.host() + request.path());
            response = handler == null ? Response.status(404, "no stand-in route for "
                    + request.host() + request.path()) : handler.handle(request);
        } catch (Exception e) {
            response = Response.status(500, String.valueOf(e));
        }
        write(exchange, response);
    }

    private Handler find(String key) {
        Handler handler = exact.get(key);
        if (handler != null) {
            return handler;
        }
        String best = null;
        for (String prefix : prefixes.keySet()) {
            if (key.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : prefixes.get(best);
    }

    private static void write(HttpExchange exchange, Response response) throws IOException {
        for (Map.Entry<String, List<String>> header : response.headers().entrySet()) {
            for (String value : header.getValue()) {
                exchange.getResponseHeaders().add(header.getKey(), value);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType());
        byte[] body = response.body();
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(response.status(), head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
