/*
 * One bounded, cancellable attempt to reach a CM: the directory call, the socket connect, the logon
 * and the wait for its answer all run under it. Its deadline counts from construction. What is
 * registered with it (an HTTP connection, a socket) is shut when the deadline passes, or when it
 * is closed before complete, so a blocked read ends at once. complete marks success: the deadline
 * is cancelled and the registered resources are forgotten without being shut, since the session
 * now owns them. Closing before complete is a cancellation: execute and remainingMillis then throw
 * CancellationException, while an expired attempt fails with an IOException.
 */
package com.talnotia.skazkanexus.steam.ws;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ConnectionAttempt implements AutoCloseable {
    /** One daemon thread runs every deadline, so a pending one never keeps the process alive. */
    private static final ScheduledThreadPoolExecutor DEADLINES = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "steam-connect-deadline");
        thread.setDaemon(true);
        return thread;
    });

    static {
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    private final long deadline;
    private final List<Closeable> resources = new ArrayList<>();
    private final ScheduledFuture<?> timeout;
    private boolean completed;
    private volatile boolean cancelled;

    public ConnectionAttempt(long timeoutMillis) {
        deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        timeout = DEADLINES.schedule(this::shutAll, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Runs body on the calling thread; a failure after cancellation becomes CancellationException. */
    public <T> T execute(Callable<T> body) throws Exception {
        if (cancelled) throw new CancellationException("cm_attempt_cancelled");
        try {
            return body.call();
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            if (!cancelled) throw e;
            CancellationException stale = new CancellationException("cm_attempt_cancelled");
            stale.initCause(e);
            throw stale;
        }
    }

    /** The time left, at most cap and at least 1 ms; throws once the deadline has passed. */
    public int remainingMillis(int cap) throws IOException {
        if (cancelled) throw new CancellationException("cm_attempt_cancelled");
        long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (left <= 0) throw new IOException("cm_attempt_expired");
        return (int) Math.max(1L, Math.min(cap, left));
    }

    /** Shuts resource when the attempt ends unfinished; at once if it already has. */
    public void register(Closeable resource) {
        synchronized (this) {
            if (completed) return;
            if (!cancelled && System.nanoTime() < deadline) {
                resources.add(resource);
                return;
            }
        }
        shut(resource);
    }

    public void complete() {
        synchronized (this) {
            completed = true;
            resources.clear();
        }
        timeout.cancel(false);
    }

    @Override
    public void close() {
        synchronized (this) {
            if (completed) return;
            cancelled = true;
        }
        timeout.cancel(false);
        shutAll();
    }

    private void shutAll() {
        List<Closeable> taken;
        synchronized (this) {
            if (completed) return;
            taken = new ArrayList<>(resources);
            resources.clear();
        }
        for (Closeable resource : taken) shut(resource);
    }

    private static void shut(Closeable resource) {
        try {
            resource.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
