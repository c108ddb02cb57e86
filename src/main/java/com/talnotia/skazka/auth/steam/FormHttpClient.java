/*
 * The small HTTPS client SteamAuthApi talks to Steam's authentication service with: GET with a
 * query, or POST with a url-encoded form, and the reply body as UTF-8 text, at most 1 MiB.
 * Redirects are not followed. A status outside 2xx throws an IOException naming "HTTP <code>",
 * and so does a reply whose X-eresult header reports anything but success (1), which is how
 * Steam refuses a password or a guard code. The connection lifecycle sees every request:
 * beforeOpen before it opens and again before the reply is read, opened right after it opens,
 * closed in finally, even when disconnect throws.
 */
package com.talnotia.skazka.auth.steam;

import com.talnotia.skazka.download.HttpTransferClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FormHttpClient {
    /** The same hooks as a transfer's lifecycle, for SteamAuthApi's requests. */
    public interface ConnectionLifecycle extends HttpTransferClient.ConnectionLifecycle {
    }

    private static final int MAX_BYTES = 1024 * 1024;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final String userAgent;
    private final ConnectionLifecycle lifecycle;

    public FormHttpClient(int connectTimeoutMs, int readTimeoutMs, String userAgent) {
        this(connectTimeoutMs, readTimeoutMs, userAgent, new ConnectionLifecycle() {
        });
    }

    public FormHttpClient(int connectTimeoutMs, int readTimeoutMs, String userAgent,
                          ConnectionLifecycle lifecycle) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.userAgent = userAgent;
        this.lifecycle = lifecycle == null ? new ConnectionLifecycle() {
        } : lifecycle;
    }

    /** Alternating names and values, in order; a null value is sent as "". */
    public static Map<String, String> params(String... keyValues) {
        if (keyValues.length % 2 != 0) throw new IllegalArgumentException("params");
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        return params;
    }

    public String get(String url, Map<String, String> params) throws IOException {
        String query = encode(params);
        return send(URI.create(query.isEmpty() ? url : url + "?" + query), null);
    }

    public String post(String url, Map<String, String> params) throws IOException {
        return send(URI.create(url), encode(params).getBytes(StandardCharsets.UTF_8));
    }

    private String send(URI uri, byte[] form) throws IOException {
        lifecycle.beforeOpen(uri);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            lifecycle.opened(uri, connection);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "application/json");
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(form.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form);
                }
            }
            lifecycle.beforeOpen(uri);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new IOException("Steam auth HTTP " + status);
            String eresult = connection.getHeaderField("X-eresult");
            if (eresult != null && !"1".equals(eresult.trim())) {
                throw new IOException("Steam auth eresult " + eresult.trim());
            }
            try (InputStream in = connection.getInputStream()) {
                return read(in);
            }
        } finally {
            try {
                connection.disconnect();
            } finally {
                lifecycle.closed(uri, connection);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            if (out.size() + read > MAX_BYTES) throw new IOException("steam_auth_response_too_large");
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String encode(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (out.length() > 0) out.append('&');
            out.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }
}
