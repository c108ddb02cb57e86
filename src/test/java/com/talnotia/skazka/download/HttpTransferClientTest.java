/*
 * Runs HttpTransferClient against a JDK HttpServer on a loopback port picked by the system,
 * testing its size cap and its cancellation. /sized sends a body with a declared length and
 * /chunked sends the same number of bytes with no length. /trickle streams slowly until a shared
 * latch is released. Each client accepts every URI, ignores its other callbacks and sends a fixed
 * Accept header, so only the gate and the connection lifecycle vary per test. After any failure
 * neither the target file nor its ".part" sibling may remain.
 */
package com.talnotia.skazka.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicBoolean;

/** The size cap and cancellation of a transfer, against a local server. */
public class HttpTransferClientTest {
    private static HttpServer server;
    /**
     * Counts hits on /trickle so the cancel test can prove that no retry was made.
     */
    private static final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down only in stop, so until then a trickle response lasts for its full 200 writes
     * unless the client leaves first.
     */
    private static final CountDownLatch release = new CountDownLatch(1);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void serve() throws IOException {
        // Port 0 lets the system pick a free port, and uri reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sized", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Declares a Content-Length of 4096 bytes, so the size is known before the body is
            // read.
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
            }
        });
        server.createContext("/chunked", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of 0 makes this server send the body chunked with no declared size, so the
            // client can only find the 8 KiB by counting.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 8; i++) out.write(new byte[1024]);
            }
        });
        // Trickles 1 KiB every 100 ms for up to 20 s.
        server.createContext("/trickle", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // await returns true once release is counted down, which ends the loop early; each
                // 100 ms timeout writes another 1 KiB.
                for (int i = 0; i < 200 && !release.await(100, TimeUnit.MILLISECONDS); i++) {
                    out.write(new byte[1024]);
                    out.flush();
                }
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        // Lets any trickle handler still writing finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static HttpTransferRequest request(URI uri, long maxBytes, int retries) {
        // The header, timing and content-type arguments are fixed here; only URI, cap and retry
        // count vary.
        return new HttpTransferRequest(uri, Map.of(), maxBytes, retries, 2_000, 10_000, "application/json", false);
    }

    private static HttpTransferClient client(HttpTransferClient.Gate gate,
                                             HttpTransferClient.ConnectionLifecycle lifecycle) {
        // Every URI is allowed and the other hooks do nothing, so a run depends only on the gate
        // and lifecycle given.
        return new HttpTransferClient(target -> true, gate, (requested, status, finalUri) -> {}, millis -> {},
                target -> Map.of("Accept", "application/json"), lifecycle);
    }

    private void assertNothingLeft(Path target) {
        // Neither the final file nor its ".part" sibling may be left behind.
        assertFalse(Files.exists(target));
        assertFalse(Files.exists(target.resolveSibling(target.getFileName() + ".part")));
    }

    @Test
    public void bodiesOverTheCapFailAsTooLargeWhetherAnnouncedOrCounted() throws Exception {
        Path target = folder.getRoot().toPath().resolve("body.json");
        HttpTransferClient client = client(() -> {}, new HttpTransferClient.ConnectionLifecycle() {});

        // Both paths send 4096 bytes against a 2048 cap with 3 retries allowed. The same
        // "transfer_too_large" message for both shows the cap holds whether the size is declared
        // or counted, and the cleanup runs each time.
        for (String path : new String[] {"/sized", "/chunked"}) {
            IOException failure = assertThrows(IOException.class,
                    () -> client.download(request(uri(path), 2048, 3), target));
            assertEquals("transfer_too_large", failure.getMessage());
            assertNothingLeft(target);
        }
        // A cap equal to the body size is allowed: 4096 bytes under a 4096 cap succeed, so the
        // limit is inclusive.
        client.download(request(uri("/sized"), 4096, 0), target);
        assertEquals(4096L, Files.size(target));
    }

    @Test
    public void aCancelSeenBetweenChunksEndsTheTransferAtOnceWithoutRetry() throws Exception {
        Path target = folder.getRoot().toPath().resolve("cancelled.json");
        CountDownLatch opened = new CountDownLatch(1);
        AtomicInteger closed = new AtomicInteger();
        InterruptedIOException cancel = new InterruptedIOException("cancelled");
        AtomicBoolean cancelled = new AtomicBoolean();
        // The gate throws one fixed exception once cancelled is set, so the test can check that
        // exactly that instance comes out.
        HttpTransferClient client = client(() -> {
            if (cancelled.get()) throw cancel;
        }, new HttpTransferClient.ConnectionLifecycle() {
            // Signals the canceller that the connection is open; closed counts how often it was
            // released.
            @Override public void opened(URI uri, HttpURLConnection connection) {
                opened.countDown();
            }

            @Override public void closed(URI uri, HttpURLConnection connection) {
                closed.incrementAndGet();
            }
        });
        // The cap is 1 MiB with 3 retries allowed. The trickle sends at most 200 KiB, so the cap
        // never trips and only the cancel can end the transfer early, while a retry would show as
        // a second request.
        HttpTransferRequest request = new HttpTransferRequest(uri("/trickle"), Map.of(), 1 << 20, 3, 2_000, 20_000, "", false);
        Thread canceller = new Thread(() -> {
            try {
                // Waits for the connection to open and then 300 ms more, so a few chunks arrive
                // before the cancel.
                opened.await(10, TimeUnit.SECONDS);
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            cancelled.set(true);
        });
        canceller.start();
        long start = System.nanoTime();

        IOException failure = assertThrows(IOException.class, () -> client.download(request, target));

        // The very same exception instance must come out, neither wrapped nor replaced.
        assertSame(cancel, failure);
        // The transfer must end well before the trickle's 20 s limit.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
        // One request even though 3 retries were allowed, so the cancel was not retried.
        assertEquals(1, requests.get());
        // The connection is closed exactly once.
        assertEquals(1, closed.get());
        assertNothingLeft(target);
    }
}
