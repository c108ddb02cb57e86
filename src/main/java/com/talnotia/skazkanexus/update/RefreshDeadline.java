/*
 * Puts one wall-clock limit, at most 60 seconds, on a refresh that may open several HTTP
 * connections. One shared daemon timer fires expire when the time is up. expire runs an optional
 * callback and disconnects every connection registered through opened. Callers call check or
 * timeout between steps. They register each connection with opened, unregister it with closed, and
 * end with close, which cancels the timer and disconnects whatever is still registered. The ended
 * flag makes expire and close mutually final: whichever comes first wins, and expire then does
 * nothing.
 */
package com.talnotia.skazkanexus.update;

import com.talnotia.skazkanexus.net.TransportAbort;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

public final class RefreshDeadline implements AutoCloseable {
    public static final long DEFAULT_TIMEOUT_MS = 60_000L;
    /**
     * A single scheduler thread serves every instance; as a daemon it never keeps the process
     * alive.
     */
    private static final ScheduledThreadPoolExecutor CLOCK =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread worker = new Thread(runnable, "nexus-refresh-deadline");
                worker.setDaemon(true);
                return worker;
            });

    static {
        // Cancelled alarms are taken out of the queue at once, so the many deadlines that close
        // early do not pile up there.
        CLOCK.setRemoveOnCancelPolicy(true);
    }

    /**
     * Measured on the supplied monotonic clock (nanoTime by default), so wall-clock changes do not
     * move the deadline.
     */
    private final long expiresAt;
    private final LongSupplier clock;
    private final Runnable onExpired;
    private final AtomicBoolean ended = new AtomicBoolean();
    private final Set<HttpURLConnection> active =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final ScheduledFuture<?> alarm;
    private volatile boolean expired;

    public RefreshDeadline() {
        this(DEFAULT_TIMEOUT_MS, System::nanoTime, () -> {});
    }

    RefreshDeadline(long timeoutMs, Runnable onExpired) {
        this(timeoutMs, System::nanoTime, onExpired);
    }

    RefreshDeadline(long timeoutMs, LongSupplier clock, Runnable onExpired) {
        // Only 1 to 60,000 ms is accepted; anything else throws before the alarm is scheduled.
        if (timeoutMs < 1L || timeoutMs > DEFAULT_TIMEOUT_MS) {
            throw new IllegalArgumentException("refresh_timeout");
        }
        this.clock = clock;
        expiresAt = clock.getAsLong() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        this.onExpired = onExpired;
        alarm = CLOCK.schedule(this::expire, timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void check() throws IOException {
        // Expiry is tested before the closed flag, so an expired deadline reports "deadline" even
        // though expire also sets ended.
        if (expired || clock.getAsLong() >= expiresAt) {
            expire();
            throw new IOException("dynamic_refresh_deadline");
        }
        if (ended.get()) throw new IOException("dynamic_refresh_closed");
        if (Thread.currentThread().isInterrupted())
            throw new IOException("dynamic_refresh_cancelled");
    }

    /**
     * Gives a per-operation timeout in ms that never runs past the deadline. With streamMs=15000
     * and 2.5 s left it returns 2500. With under 1 ms left it returns 1, because check has already
     * thrown for any time at or past the deadline.
     */
    public int timeout(int streamMs) throws IOException {
        check();
        long remaining = expiresAt - clock.getAsLong();
        long bounded = Math.min(streamMs, remaining / 1_000_000L);
        return (int) Math.max(1L, bounded);
    }

    public void opened(HttpURLConnection connection) throws IOException {
        check();
        boolean closedAfterAdd;
        // The ended test and the add happen under the same lock that expire and close use to take
        // their snapshot, so every connection is either added before that snapshot or refused
        // here.
        synchronized (active) {
            closedAfterAdd = ended.get();
            if (!closedAfterAdd) active.add(connection);
        }
        if (closedAfterAdd) {
            TransportAbort.disconnect(connection);
            // Rethrows as a deadline error if expiry was the reason the deadline ended; otherwise
            // it reports closed.
            check();
            throw new IOException("dynamic_refresh_closed");
        }
        // Catches expiry that happened right after the add; expire has then already disconnected
        // this connection.
        check();
    }

    /**
     * Only unregisters the connection and does not disconnect it; the caller still owns it.
     */
    public void closed(HttpURLConnection connection) {
        synchronized (active) {
            active.remove(connection);
        }
    }

    public boolean expired() {
        return expired;
    }

    /**
     * The compareAndSet lets this body run once, and never after close. The finally block
     * disconnects connections even when the callback throws.
     */
    private void expire() {
        if (ended.compareAndSet(false, true)) {
            expired = true;
            try {
                onExpired.run();
            } finally {
                List<HttpURLConnection> open;
                synchronized (active) {
                    // Copies and empties the set under the lock, then disconnects outside it, so
                    // slow disconnects do not block opened or closed.
                    open = new ArrayList<>(active);
                    active.clear();
                }
                for (HttpURLConnection connection : open) TransportAbort.disconnect(connection);
            }
        }
    }

    @Override
    public void close() {
        ended.set(true);
        ScheduledFuture<?> scheduled = alarm;
        if (scheduled != null) scheduled.cancel(false);
        List<HttpURLConnection> open;
        synchronized (active) {
            open = new ArrayList<>(active);
            active.clear();
        }
        for (HttpURLConnection connection : open) TransportAbort.disconnect(connection);
    }
}
