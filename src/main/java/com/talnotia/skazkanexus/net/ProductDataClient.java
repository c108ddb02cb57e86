/*
 * Fetches JSON from the product API under a per-client deadline, trying the primary origin first
 * and then each usable configured product route until one succeeds. get and post check the path,
 * then request takes one of four process-wide slots. For each origin, request arms a cancel timer
 * on a shared daemon thread and runs either a streaming GET into a cache temp file or an in-memory
 * POST. It always releases the timer, temp files and active connection afterwards. cancel may be
 * called from any thread; it marks the client cancelled and disconnects the active connection, and
 * every check after that fails.
 */
package com.talnotia.skazkanexus.net;

import android.content.Context;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.runtime.HttpsEndpointPolicy;
import com.talnotia.skazkanexus.update.RouteEndpoint;
import com.talnotia.skazkanexus.update.RuntimeControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public final class ProductDataClient implements AutoCloseable {
    private static final String PRIMARY = "https://product-api.example";
    /**
     * Caps concurrent requests across all instances at four; fairness admits waiting requests
     * first come, first served.
     */
    private static final Semaphore SLOTS = new Semaphore(4, true);
    /**
     * One daemon thread fires the per-route abort timers for every instance, so it never keeps the
     * process alive.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES =
            new ScheduledThreadPoolExecutor(1, r -> {
                Thread thread = new Thread(r, "nexus-product-deadline");
                thread.setDaemon(true);
                return thread;
            });
    private final Context context;
    private final long timeoutNanos;
    /**
     * Absolute System.nanoTime value, where 0 means not yet set. request fills it on first use, so
     * later calls on the same instance share the remaining time rather than getting a fresh
     * timeout.
     */
    private long deadline;
    /**
     * Connection currently in flight, published so cancel on another thread or the timer can
     * disconnect it.
     */
    private volatile HttpURLConnection active;
    /**
     * Sticky: once set, check throws for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    static {
        // Drops cancelled timers from the queue at once, since most routes finish before their
        // abort would fire.
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    public ProductDataClient(Context context) { this(context, 60_000); }
    /**
     * Accepts timeouts from 1 to 120 seconds inclusive and keeps only the application context.
     */
    public ProductDataClient(Context context, long timeoutMillis) {
        if (context == null || timeoutMillis < 1_000 || timeoutMillis > 120_000) {
            throw new IllegalArgumentException("product_operation");
        }
        this.context = context.getApplicationContext();
        timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    }
    /**
     * The deadline must be in the future and at most 60 seconds away. Setting deadline here stops
     * request from replacing it with now plus the default 60 seconds.
     */
    public static ProductDataClient forAdmission(Context context, long deadlineAtNanos) {
        long remaining = deadlineAtNanos - System.nanoTime();
        if (remaining <= 0 || remaining > TimeUnit.SECONDS.toNanos(60)) {
            throw new IllegalArgumentException("product_admission_deadline");
        }
        ProductDataClient client = new ProductDataClient(context);
        client.deadline = deadlineAtNanos;
        return client;
    }
    /**
     * synchronized runs one call per instance at a time; cancel is not synchronized, so it can
     * still interrupt a running call.
     */
    public synchronized String get(String path, int maxBytes) throws IOException {
        return request(path, null, maxBytes);
    }
    /**
     * Only two POST targets pass: exactly /api/v1/catalog/category-facts, or /api/v1/store with a
     * query. The body must be non-null and at most 256 KiB once encoded as UTF-8.
     */
    public synchronized String post(String path, String body, int maxBytes) throws IOException {
        String resolved = apiPath(path);
        if (!resolved.equals("/api/v1/catalog/category-facts") && !resolved.startsWith("/api/v1/store?")) {
            throw new IOException("product_post_path_rejected");
        }
        if (body == null || body.getBytes(StandardCharsets.UTF_8).length > 256 * 1024) {
            throw new IOException("product_request_too_large");
        }
        return request(path, body, maxBytes);
    }

    private String request(String path, String body, int maxBytes) throws IOException {
        // maxBytes is limited to 1 byte through 8 MiB.
        if (maxBytes < 1 || maxBytes > 8_388_608) {
            throw new IllegalArgumentException("product_max_bytes");
        }
        if (deadline == 0) deadline = System.nanoTime() + timeoutNanos;
        check();
        String resolved = apiPath(path);
        boolean leased = false;
        try {
            try {
                // Waits for a slot only as long as the deadline allows. Math.max keeps the wait at
                // 1 ms or more when the remaining time has rounded to zero or gone negative.
                leased = SLOTS.tryAcquire(Math.max(1, remainingMillis()), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and cancels the client so later checks also see the
                // failure.
                Thread.currentThread().interrupt();
                cancel();
                throw new IOException("product_cancelled", e);
            }
            if (!leased) throw new IOException("product_capacity_deadline");
            IOException last = null;
            // Try each route in turn; a failed route falls through to the next one.
            for (String origin : origins()) {
                check();
                URI uri = URI.create(origin + resolved);
                // Download target in the cache directory; the finally block deletes it and its
                // .part and .meta siblings whatever the outcome.
                File part = File.createTempFile("nexus-product-", ".json", context.getCacheDir());
                // Calls cancel when the overall deadline passes, which disconnects a connect or
                // read blocked on this route.
                ScheduledFuture<?> abort = DEADLINES.schedule(
                        this::cancel,
                        Math.max(1, remainingMillis()),
                        TimeUnit.MILLISECONDS);
                try {
                    if (body != null) return postJson(uri, body, maxBytes);
                    // The transfer client gets uri::equals and callbacks that run check, tying the
                    // download to this URI and to this client's cancellation and deadline.
                    HttpTransferClient http = new HttpTransferClient(
                            uri::equals,
                            this::check,
                            (ignored, count, sample) -> {},
                            millis -> check(),
                            ignored -> Map.of(
                                    "Accept", "application/json",
                                    "User-Agent", "Skazka-Nexus/Product"),
                            new HttpTransferClient.ConnectionLifecycle() {
                                @Override public void opened(URI ignored, HttpURLConnection connection) {
                                    active = connection;
                                    // Covers a cancel that ran before this connection was
                                    // published and so had nothing to disconnect.
                                    if (cancelled) connection.disconnect();
                                }

                                @Override public void closed(URI ignored, HttpURLConnection connection) {
                                    // Compared by identity so an earlier connection closing does
                                    // not clear a later one.
                                    if (active == connection) active = null;
                                }
                            });
                    // Connect timeout is the remaining time clamped to 1–7 s and read timeout is
                    // clamped to 1–15 s. For example, 4,000 ms left gives 4,000 for both, 30,000
                    // gives 7,000 and 15,000, and 500 gives 1,000 for both.
                    http.download(
                            new HttpTransferRequest(
                                    uri,
                                    Map.of(),
                                    maxBytes,
                                    0,
                                    (int) Math.max(1_000, Math.min(7_000, remainingMillis())),
                                    (int) Math.max(1_000, Math.min(15_000, remainingMillis())),
                                    "application/json",
                                    false),
                            part.toPath());
                    // Re-checks after the transfer so a response that completed just as the client
                    // was cancelled is not returned.
                    check();
                    return new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // Records the failure and moves to the next origin. If check shows the failure
                    // came from cancellation or the deadline, that error ends the loop instead.
                    last = e;
                    check();
                } finally {
                    // false only dequeues the timer task and never interrupts it.
                    abort.cancel(false);
                    active = null;
                    Files.deleteIfExists(part.toPath());
                    Files.deleteIfExists(new java.io.File(part.getPath() + ".part").toPath());
                    Files.deleteIfExists(new java.io.File(part.getPath() + ".meta").toPath());
                }
            }
            // Rethrows the last route's error so the caller sees why the final attempt failed.
            throw last == null ? new IOException("product_no_usable_route") : last;
        } finally {
            // Released only if acquired, so a timed-out or interrupted wait never inflates the
            // permit count.
            if (leased) SLOTS.release();
        }
    }

    /**
     * Sends the body without following redirects and accepts only status 200. Any other status
     * throws product_http_<status>, which request treats as a route failure.
     */
    private String postJson(URI uri, String body, int maxBytes) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        active = connection;
        try {
            check();
            connection.setConnectTimeout((int) Math.max(1_000, Math.min(7_000, remainingMillis())));
            connection.setReadTimeout((int) Math.max(1_000, Math.min(15_000, remainingMillis())));
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            // gzip is requested explicitly, so the response is decompressed by hand below.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "Skazka-Nexus/Product");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends a Content-Length header instead of buffering or chunking the
            // body.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                check();
                output.write(bytes);
            }
            check();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("product_http_" + status);
            // An advertised length is rejected early; an unknown length of -1 passes and the loop
            // below enforces the cap.
            if (connection.getContentLengthLong() > maxBytes) throw new IOException("product_response_too_large");
            try (InputStream input = connection.getInputStream();
                 InputStream decoded = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                         ? new GZIPInputStream(input)
                         : input;
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                // Counts decompressed bytes, so maxBytes limits the decoded text even when the
                // wire data is gzip.
                for (int read = decoded.read(buffer); read >= 0; read = decoded.read(buffer)) {
                    check();
                    total += read;
                    if (total > maxBytes) throw new IOException("product_response_too_large");
                    output.write(buffer, 0, read);
                }
                check();
                return output.toString(StandardCharsets.UTF_8);
            }
        } finally {
            // Always disconnects, and clears active only if cancel has not already taken it.
            connection.disconnect();
            if (active == connection) active = null;
        }
    }

    /**
     * Skips unusable routes and any whose normalized URL has a path other than / or has a query or
     * fragment. It also strips trailing slashes and drops duplicates in first-seen order.
     */
    private List<String> origins() {
        ArrayList<String> result = new ArrayList<>();
        for (RouteEndpoint endpoint : new RuntimeControl(context).productRoutes()) {
            if (!endpoint.usable()) continue;
            String origin = HttpsEndpointPolicy.normalize(endpoint.baseUrl, false);
            URI uri = URI.create(origin);
            if (uri.getPath() != null && !uri.getPath().equals("") && !uri.getPath().equals("/")) continue;
            if (uri.getQuery() != null || uri.getFragment() != null) continue;
            if (!result.contains(origin.replaceAll("/+$", ""))) {
                result.add(origin.replaceAll("/+$", ""));
            }
        }
        // The primary origin is always tried first.
        result.remove(PRIMARY);
        result.add(0, PRIMARY);
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(result);
    }

    private String apiPath(String path) throws IOException {
        try {
            URI uri = URI.create(path);
            if (uri.isAbsolute()
                    && (!"https".equals(uri.getScheme())
                    || !"product-api.example".equals(uri.getHost())
                    || (uri.getPort() != -1 && uri.getPort() != 443))) {
                throw new IOException("product_origin_rejected");
            }
            String rawPath = uri.getRawPath();
            if (rawPath == null
                    || !rawPath.startsWith("/api/")
                    || rawPath.contains("..")
                    || uri.getRawFragment() != null
                    || uri.getRawUserInfo() != null
                    || (!uri.isAbsolute() && uri.getRawAuthority() != null)) {
                throw new IOException("product_path_rejected");
            }
            return rawPath + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (IllegalArgumentException failure) {
            throw new IOException("product_path_rejected", failure);
        }
    }

    private long remainingMillis() {
        // Negative once the deadline has passed; callers clamp it with Math.max.
        return (deadline - System.nanoTime()) / 1_000_000L;
    }

    private void check() throws IOException {
        // The deadline test is skipped while deadline is still 0.
        if (cancelled || Thread.currentThread().isInterrupted()
                || deadline != 0 && System.nanoTime() >= deadline) {
            throw new IOException("product_cancelled_or_deadline");
        }
    }

    /**
     * Callable from any thread, including the deadline timer. It never resets, so a cancelled
     * client cannot run further requests.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection connection = active;
        active = null;
        if (connection != null) TransportAbort.disconnect(connection);
    }
    @Override public void close() { cancel(); }
}
