/*
 * Streams the body of an HTTP GET into a file. The body goes to a ".part" sibling of the target
 * and is moved over the target only when it is complete; a failed transfer leaves no target and
 * deletes the part file, unless the request asks to resume, in which case the part file and a
 * ".meta" sibling (URI and validator) stay for the next call to continue with a Range request.
 * Every hop, redirects included, must pass the URI policy; the gate is checked before each
 * connection and between read chunks, and the lifecycle sees each connection (beforeOpen, opened,
 * closed in finally), so callers can cancel or disconnect a transfer from another thread. The
 * size cap holds for Content-Length and for the bytes read. Network failures and 408, 429 and
 * 5xx replies are retried as often as the request allows, with a growing pause announced to the
 * backoff callback first; everything else fails at once. Messages: transfer_uri_rejected,
 * transfer_http_<status>, transfer_too_large, transfer_content_type, transfer_too_many_redirects,
 * transfer_move_failed.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HttpTransferClient {
    /** Decides whether a URI, the first or a redirect target, may be fetched. */
    @FunctionalInterface
    public interface UriPolicy {
        boolean allows(URI uri);
    }

    /** Cancellation and deadline checkpoint; throwing ends the transfer. */
    @FunctionalInterface
    public interface Gate {
        void check() throws IOException;
    }

    /** Told the status of each reply, with the URI first asked for and the one that answered. */
    @FunctionalInterface
    public interface ResponseObserver {
        void onResponse(URI requested, int status, URI finalUri);
    }

    /** Told the pause before a retry; throwing ends the transfer instead. */
    @FunctionalInterface
    public interface Backoff {
        void beforePause(long millis) throws IOException;
    }

    /** Request headers for a connection to the given URI. */
    @FunctionalInterface
    public interface HeaderProvider {
        Map<String, String> headers(URI uri);
    }

    /** Hooks around each connection; every one has an empty default. */
    public interface ConnectionLifecycle {
        default void beforeOpen(URI uri) throws IOException {
        }

        default void opened(URI uri, HttpURLConnection connection) {
        }

        default void closed(URI uri, HttpURLConnection connection) {
        }
    }

    private static final int MAX_REDIRECTS = 5;
    private final UriPolicy policy;
    private final Gate gate;
    private final ResponseObserver observer;
    private final Backoff backoff;
    private final HeaderProvider headers;
    private final ConnectionLifecycle lifecycle;

    public HttpTransferClient(UriPolicy policy, Gate gate, ResponseObserver observer, Backoff backoff,
                              HeaderProvider headers, ConnectionLifecycle lifecycle) {
        this.policy = policy;
        this.gate = gate;
        this.observer = observer;
        this.backoff = backoff;
        this.headers = headers;
        this.lifecycle = lifecycle;
    }

    public void download(HttpTransferRequest request, Path target) throws IOException {
        Path part = target.resolveSibling(target.getFileName() + ".part");
        Path meta = target.resolveSibling(target.getFileName() + ".meta");
        boolean done = false;
        boolean keep = false;
        try {
            for (int failures = 0; ; ) {
                try {
                    transfer(request, part, meta);
                    break;
                } catch (Final failure) {
                    keep = request.resume();
                    throw failure.reason;
                } catch (IOException failure) {
                    if (failures >= request.retries()) {
                        keep = request.resume();
                        throw failure;
                    }
                    failures++;
                    long pause = Math.min(16_000L, 1_000L << Math.min(4, failures - 1));
                    gate.check();
                    backoff.beforePause(pause);
                    sleep(pause);
                }
            }
            try {
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException failure) {
                throw new IOException("transfer_move_failed", failure);
            }
            done = true;
        } finally {
            if (!keep) {
                if (!done) Files.deleteIfExists(part);
                Files.deleteIfExists(meta);
            }
        }
    }

    private void transfer(HttpTransferRequest request, Path part, Path meta) throws IOException {
        long have = request.resume() ? resumable(request.uri(), part, meta) : 0L;
        URI uri = request.uri();
        for (int hop = 0; ; hop++) {
            checkpoint(uri);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            try {
                lifecycle.opened(uri, connection);
                connection.setConnectTimeout(request.connectTimeoutMs());
                connection.setReadTimeout(request.readTimeoutMs());
                connection.setInstanceFollowRedirects(false);
                Map<String, String> provided = headers.headers(uri);
                if (provided != null) provided.forEach(connection::setRequestProperty);
                request.headers().forEach(connection::setRequestProperty);
                if (have > 0L) {
                    connection.setRequestProperty("Range", "bytes=" + have + "-");
                    connection.setRequestProperty("If-Range", Files.readAllLines(meta, StandardCharsets.UTF_8).get(1));
                }
                int status = connection.getResponseCode();
                observer.onResponse(request.uri(), status, uri);
                String location = connection.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    if (hop >= MAX_REDIRECTS) throw fail("transfer_too_many_redirects");
                    uri = uri.resolve(location);
                    continue;
                }
                if (status == 408 || status == 429 || status >= 500) throw new IOException("transfer_http_" + status);
                if (status != 200 && status != 206) throw fail("transfer_http_" + status);
                boolean append = status == 206 && have > 0L;
                String type = connection.getContentType();
                if (!request.expectedContentType().isEmpty() && (type == null
                        || !type.toLowerCase(Locale.ROOT).startsWith(request.expectedContentType()))) {
                    throw fail("transfer_content_type");
                }
                long total = append ? have : 0L;
                long length = connection.getContentLengthLong();
                if (length > 0L && total + length > request.maxBytes()) throw fail("transfer_too_large");
                if (request.resume() && !append) remember(connection, request.uri(), meta);
                checkpoint(uri);
                try (InputStream in = connection.getInputStream();
                     OutputStream out = append
                             ? Files.newOutputStream(part, StandardOpenOption.APPEND)
                             : Files.newOutputStream(part)) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                        gateCheck();
                        total += read;
                        if (total > request.maxBytes()) throw fail("transfer_too_large");
                        out.write(buffer, 0, read);
                    }
                }
                return;
            } finally {
                try {
                    connection.disconnect();
                } finally {
                    lifecycle.closed(uri, connection);
                }
            }
        }
    }

    /** Gate, policy and lifecycle before a connection; what they throw is not retried. */
    private void checkpoint(URI uri) throws Final {
        gateCheck();
        if (!policy.allows(uri)) throw fail("transfer_uri_rejected");
        try {
            lifecycle.beforeOpen(uri);
        } catch (IOException cancelled) {
            throw new Final(cancelled);
        }
    }

    private void gateCheck() throws Final {
        try {
            gate.check();
        } catch (IOException cancelled) {
            throw new Final(cancelled);
        }
    }

    /** The bytes of a part file that may be continued, or 0 after dropping a stale one. */
    private static long resumable(URI uri, Path part, Path meta) throws IOException {
        if (Files.isRegularFile(part) && Files.isRegularFile(meta)) {
            List<String> lines = Files.readAllLines(meta, StandardCharsets.UTF_8);
            if (lines.size() == 2 && lines.get(0).equals(uri.toString()) && !lines.get(1).isEmpty()) {
                return Files.size(part);
            }
        }
        Files.deleteIfExists(part);
        Files.deleteIfExists(meta);
        return 0L;
    }

    private static void remember(HttpURLConnection connection, URI uri, Path meta) throws IOException {
        String validator = connection.getHeaderField("ETag");
        if (validator == null) validator = connection.getHeaderField("Last-Modified");
        if (validator == null) {
            Files.deleteIfExists(meta);
        } else {
            Files.write(meta, List.of(uri.toString(), validator), StandardCharsets.UTF_8);
        }
    }

    private static void sleep(long millis) throws InterruptedIOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("transfer_interrupted");
        }
    }

    private static Final fail(String message) {
        return new Final(new IOException(message));
    }

    /** Carries a failure that ends the transfer without a retry. */
    private static final class Final extends IOException {
        final IOException reason;

        Final(IOException reason) {
            super(reason.getMessage(), reason);
            this.reason = reason;
        }
    }
}
