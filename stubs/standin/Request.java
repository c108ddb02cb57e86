/*
 * One request as the stand-in's parts read it: method, host (without port), path, the query and
 * the url-encoded form fields (first value of each name), headers, cookies and the raw body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public record Request(
        String method,
        String host,
        String path,
        Map<String, String> query,
        Map<String, String> form,
        Map<String, String> headers,
        Map<String, String> cookies,
        byte[] body
) {
    static Request read(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) ->
                headers.put(name.toLowerCase(Locale.ROOT), values.isEmpty() ? "" : values.get(0)));
        String host = headers.getOrDefault("host", "");
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String contentType = headers.getOrDefault("content-type", "");
        Map<String, String> form = contentType.startsWith("application/x-www-form-urlencoded")
                ? decode(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String pair : headers.getOrDefault("cookie", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).strip(),
                        URLDecoder.decode(pair.substring(eq + 1).strip(), StandardCharsets.UTF_8));
            }
        }
        return new Request(exchange.getRequestMethod(), host.toLowerCase(Locale.ROOT),
                exchange.getRequestURI().getRawPath(), decode(exchange.getRequestURI().getRawQuery()),
                form, headers, cookies, body);
    }

    /** Decodes "a=1&b=2" into its fields; the first value of a repeated name wins. */
    public static Map<String, String> decode(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(name, value);
        }
        return out;
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** A query field, else a form field, else the fallback. */
    public String param(String name, String fallback) {
        String value = query.get(name);
        if (value == null) {
            value = form.get(name);
        }
        return value == null ? fallback : value;
    }

    public String header(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }
}
