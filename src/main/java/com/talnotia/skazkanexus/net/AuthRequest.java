/*
 * Bounds a credential exchange with a deadline and a caller-supplied guard. A shared scheduler
 * calls close when the timeout expires; beforeOpen runs check before each connection, and opened
 * and closed track the one active connection so close can disconnect it. finish ends a normal
 * exchange by cancelling the timeout without marking the request cancelled, while close is the
 * cancellation path and runs any cleanup registered with onCancel.
 */
package com.talnotia.skazkanexus.net;

import com.talnotia.skazka.download.HttpTransferClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Bounds Steam credential exchange and separates request validation from connection shutdown.
 */
public final class AuthRequest implements HttpTransferClient.ConnectionLifecycle, AutoCloseable {
    @FunctionalInterface
    public interface Guard {
        void check() throws Exception;
    }

    /**
     * A single daemon thread serves every request, so pending timeouts never keep the process
     * alive.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "nexus-auth-deadline");
        thread.setDaemon(true);
        return thread;
    });
    static {
        // Cancelled timeouts leave the queue at once instead of waiting until their delay runs
        // out.
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    private final Guard guard;
    private final AtomicReference<HttpURLConnection> active = new AtomicReference<>();
    private final long deadline;
    private volatile Runnable cancellationCleanup;
    private static final AtomicReferenceFieldUpdater<AuthRequest, Runnable> CLEANUP =
            AtomicReferenceFieldUpdater.newUpdater(AuthRequest.class, Runnable.class, "cancellationCleanup");
    private volatile ScheduledFuture<?> timeout;
    private volatile boolean cancelled;

    public AuthRequest(Guard guard, long timeoutMillis) {
        // Accepts 1 to 60000 milliseconds; the deadline uses nanoTime, so wall-clock changes do
        // not move it.
        if (timeoutMillis < 1L || timeoutMillis > 60_000L) throw new IllegalArgumentException("auth_timeout");
        this.guard = Objects.requireNonNull(guard);
        deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        timeout = DEADLINES.schedule(this::close, timeoutMillis, TimeUnit.MILLISECONDS);
        if (cancelled) timeout.cancel(false);
    }

    public AuthRequest(Guard guard) {
        this(guard, 60_000L);
    }

    /** Throws once cancellation, the deadline, interruption, or a failing guard is seen. */
    public void check() throws IOException {
        // Local state is tested before the guard, so an expired or cancelled request never calls
        // the guard.
        if (cancelled || Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline) {
            throw new IOException("auth_request_cancelled");
        }
        try {
            guard.check();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("auth_request_obsolete", e);
        }
    }

    @Override
    public void beforeOpen(URI uri) throws IOException {
        check();
    }

    @Override
    public void opened(URI uri, HttpURLConnection connection) {
        active.set(connection);
        // If close ran after the last check but before this connection was recorded, it found
        // nothing to disconnect, so the connection is torn down here.
        if (cancelled) {
            active.compareAndSet(connection, null);
            TransportAbort.disconnect(connection);
        }
    }

    @Override
    public void closed(URI uri, HttpURLConnection connection) {
        // compareAndSet clears the slot only if it still holds this connection, so a newer one is
        // not lost.
        active.compareAndSet(connection, null);
    }

    /** Attaches a cleanup action; runs it at once if the request is already cancelled. */
    public void onCancel(Runnable cleanup) {
        // Only one cleanup is kept; a later call replaces an earlier one. When already cancelled,
        // the cleanup runs on the caller's thread, and its exceptions reach the caller.
        cancellationCleanup = cleanup;
        if (cancelled && CLEANUP.compareAndSet(this, cleanup, null)) {
            cleanup.run();
        }
    }

    public void finish() {
        // cancelled stays false, so check still passes until the deadline, and an active
        // connection is forgotten but not disconnected.
        cancellationCleanup = null;
        ScheduledFuture<?> scheduled = timeout;
        if (scheduled != null) scheduled.cancel(false);
        active.set(null);
    }

    /** Cancellation is terminal; clearing object state can never admit later transport work. */
    @Override
    public void close() {
        cancelled = true;
        // The cleanup is taken and cleared before it runs, so a timeout firing alongside a manual
        // close runs it at most once; its runtime exceptions are swallowed.
        Runnable cleanup = CLEANUP.getAndSet(this, null);
        if (cleanup != null) {
            try { cleanup.run(); } catch (RuntimeException ignored) {}
        }
        ScheduledFuture<?> scheduled = timeout;
        if (scheduled != null) scheduled.cancel(false);
        HttpURLConnection connection = active.getAndSet(null);
        if (connection != null) TransportAbort.disconnect(connection);
    }
}
