/*
 * What a stand-in handler answers: status, content type, body and extra headers.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record Response(int status, String contentType, byte[] body, Map<String, List<String>> headers) {
    public static Response of(int status, String contentType, byte[] body) {
        return new Response(status, contentType, body, new LinkedHashMap<>());
    }

    public static Response json(String json) {
        return json(200, json);
    }

    public static Response json(int status, String json) {
        return of(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static Response text(String contentType, String body) {
        return of(200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static Response status(int status, String message) {
        return of(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    public Response withHeader(String name, String value) {
        headers.computeIfAbsent(name, key -> new java.util.ArrayList<>()).add(value);
        return this;
    }
}
