/*
 * Orders service commands carried as tickets and applies each through a Handler while holding the
 * SessionBoundary.EFFECTS lock. STOP_SESSION tickets go to the static STOPS map and a shared
 * cleanup thread, so a stop can settle from any queue or from settlePendingStops. All other
 * tickets go into this instance's pending deque, drained on the caller-supplied executor.
 * APPLIED_LIFECYCLE is shared across all queues, so a ticket whose order is not above the highest
 * applied lifecycle order completes false. Every submit returns a future that is true only when
 * the handler reported the ticket applied.
 */
package com.talnotia.skazkanexus.service;

import android.content.Context;

import com.talnotia.skazkanexus.net.ServiceAccountHandoff;
import com.talnotia.skazkanexus.steam.SessionBoundary;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class ServiceCommandQueue implements AutoCloseable {
    public interface Handler {
        boolean apply(ServiceAccountHandoff.Ticket ticket, long order) throws Exception;
    }

    private static final int MAX_PENDING = 32;
    // Highest ticket order of an applied lifecycle command; older tickets are dropped.
    private static final AtomicLong APPLIED_LIFECYCLE = new AtomicLong();
    /**
     * One stop per expected key; insertion order makes the first key the oldest, evicted at 32.
     */
    private static final LinkedHashMap<Object, Work> STOPS = new LinkedHashMap<>();
    private static final ThreadPoolExecutor CLEANUP =
            new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(MAX_PENDING), runnable -> {
                        Thread thread = new Thread(runnable, "nexus-session-stop");
                        thread.setDaemon(true);
                        return thread;
                    }, new ThreadPoolExecutor.AbortPolicy());
    static {
        CLEANUP.allowCoreThreadTimeOut(true);
    }

    /**
     * Only stop tickets are run as tasks; running one just settles it.
     */
    private static final class Work implements Runnable {
        final CompletableFuture<Boolean> done = new CompletableFuture<>();
        final ServiceCommandQueue queue;
        final ServiceAccountHandoff.Ticket ticket;

        Work(ServiceCommandQueue queue, ServiceAccountHandoff.Ticket ticket) {
            this.queue = queue;
            this.ticket = ticket;
        }

        @Override
        public void run() {
            settle(this);
        }
    }

    private final Context app;
    private final Executor worker;
    private final Handler handler;
    private final ArrayDeque<Work> pending = new ArrayDeque<>();
    /**
     * True while a drain is queued or running, so at most one drain per queue exists at a time.
     */
    private boolean scheduled;
    private boolean closed;

    public ServiceCommandQueue(Context context, Executor worker, Handler handler) {
        app = context.getApplicationContext();
        this.worker = worker;
        this.handler = handler;
    }

    public CompletableFuture<Boolean> submit(ServiceAccountHandoff.Ticket ticket) {
        if (ticket == null || !ticket.live()) return CompletableFuture.completedFuture(false);
        Work work = new Work(this, ticket);
        synchronized (this) {
            if (closed) return CompletableFuture.completedFuture(false);
        }
        if (isStop(ticket.action)) {
            synchronized (STOPS) {
                // A newer stop for the same key supersedes the older one, which completes false
                // and leaves the cleanup queue if it has not started.
                Work old = STOPS.remove(ticket.expected);
                if (old != null) {
                    old.done.complete(false);
                    CLEANUP.remove(old);
                }
                while (STOPS.size() >= MAX_PENDING) {
                    Work evicted = STOPS.remove(STOPS.keySet().iterator().next());
                    evicted.done.complete(false);
                    CLEANUP.remove(evicted);
                }
                STOPS.put(ticket.expected, work);
            }
            try {
                CLEANUP.execute(work);
            } catch (RejectedExecutionException e) {
                // If the cleanup queue is full, the drain's settlePendingStops still picks the
                // stop up from STOPS.
                schedule();
            }
            return work.done;
        }
        synchronized (this) {
            if (closed) return CompletableFuture.completedFuture(false);
            Iterator<Work> matches = pending.iterator();
            while (matches.hasNext()) {
                Work old = matches.next();
                // Keys are compared by reference, and only tickets in the same priority tier
                // replace each other, so a queued PAUSE_FARM survives a newer ordinary command.
                if (old.ticket.expected == ticket.expected
                        && priority(old.ticket.action) == priority(ticket.action)) {
                    matches.remove();
                    old.done.complete(false);
                }
            }
            while (pending.size() >= MAX_PENDING) {
                // At the 32 limit the oldest pending tickets are failed to make room.
                pending.removeFirst().done.complete(false);
            }
            pending.addLast(work);
            schedule();
        }
        return work.done;
    }

    private synchronized void schedule() {
        if (scheduled || closed) return;
        scheduled = true;
        try {
            worker.execute(this::drain);
        } catch (RejectedExecutionException e) {
            scheduled = false;
            for (Work work : pending) work.done.complete(false);
            pending.clear();
        }
    }

    private void drain() {
        settlePendingStops();
        int burst = 0;
        try {
            // At most eight tickets per run; the finally then queues a new drain if work is left,
            // which frees the executor between bursts.
            while (burst < 8) {
                Work work;
                synchronized (this) {
                    if (closed || pending.isEmpty()) return;
                    work = next();
                }
                apply(work);
                burst++;
            }
        } finally {
            synchronized (this) {
                scheduled = false;
                if (!closed && !pending.isEmpty()) schedule();
            }
        }
    }

    /**
     * Tickets ending in .PAUSE_FARM or .STOP_FARM jump the line: pending [RESTORE_SESSION,
     * x.STOP_FARM] yields STOP_FARM first; otherwise the oldest ticket goes.
     */
    private Work next() {
        Iterator<Work> values = pending.iterator();
        while (values.hasNext()) {
            Work work = values.next();
            if (priority(work.ticket.action) > 0) {
                values.remove();
                return work;
            }
        }
        return pending.removeFirst();
    }

    private static int priority(String action) {
        return action.endsWith(".PAUSE_FARM")
                || action.endsWith(".STOP_FARM") ? 1 : 0;
    }

    private static boolean isStop(String action) {
        return "com.talnotia.skazkanexus.action.STOP_SESSION".equals(action);
    }

    private static boolean lifecycle(String action) {
        // Applying a REFRESH_FARM_PLAN or RESTORE_SESSION ticket never makes older tickets
        // obsolete; every other applied action raises APPLIED_LIFECYCLE.
        return !action.endsWith(".REFRESH_FARM_PLAN")
                && !"com.talnotia.skazkanexus.action.RESTORE_SESSION".equals(action);
    }

    private void apply(Work work) {
        try {
            // Lock order is EFFECTS, then STOPS or this, matching settle and BootReceiver.
            synchronized (SessionBoundary.EFFECTS) {
                work.ticket.check(app);
                settlePendingStops();
                synchronized (this) {
                    if (closed) {
                        work.done.complete(false);
                        return;
                    }
                }
                // The ticket is checked again because settling stops may have run the handler and
                // changed session state since the first check.
                work.ticket.check(app);
                // With APPLIED_LIFECYCLE at 5, a ticket of order 5 is dropped; one of order 6 runs
                // and, if it is lifecycle, raises the mark to 6.
                if (work.ticket.order <= APPLIED_LIFECYCLE.get()) {
                    work.done.complete(false);
                    return;
                }
                boolean applied = handler.apply(work.ticket, work.ticket.order);
                if (applied && lifecycle(work.ticket.action)) {
                    APPLIED_LIFECYCLE.accumulateAndGet(work.ticket.order, Math::max);
                }
                work.done.complete(applied);
            }
        } catch (Exception ignored) {
            work.done.complete(false);
        }
    }

    public static void settlePendingStops() {
        List<Work> snapshot;
        synchronized (STOPS) {
            snapshot = new ArrayList<>(STOPS.values());
        }
        for (Work work : snapshot) settle(work);
    }

    /**
     * Static so the cleanup thread, any drain and BootReceiver can all settle the same stop; the
     * done check makes repeat calls no-ops.
     */
    private static void settle(Work work) {
        if (work.done.isDone()) return;
        try {
            synchronized (SessionBoundary.EFFECTS) {
                synchronized (STOPS) {
                    // A stop that was replaced or evicted no longer maps to its key and is skipped
                    // here.
                    if (STOPS.get(work.ticket.expected) != work || work.done.isDone()) return;
                }
                work.ticket.check(work.queue.app);
                if (work.ticket.order <= APPLIED_LIFECYCLE.get()) {
                    work.done.complete(false);
                    return;
                }
                boolean applied = work.queue.handler.apply(work.ticket, work.ticket.order);
                if (applied) {
                    // An applied stop always raises the mark, making every older ticket obsolete.
                    APPLIED_LIFECYCLE.accumulateAndGet(work.ticket.order, Math::max);
                }
                work.done.complete(applied);
            }
        } catch (Exception ignored) {
            work.done.complete(false);
        } finally {
            synchronized (STOPS) {
                // Removes the entry only if a newer stop has not taken the key meanwhile.
                if (STOPS.get(work.ticket.expected) == work) STOPS.remove(work.ticket.expected);
            }
        }
    }

    public boolean hasWork() {
        synchronized (this) {
            if (scheduled || !pending.isEmpty()) return true;
        }
        synchronized (STOPS) {
            for (Work work : STOPS.values()) {
                // Also counts this queue's stops still in the shared map.
                if (work.queue == this && !work.done.isDone()) return true;
            }
        }
        return false;
    }

    public synchronized int pendingCount() {
        return pending.size();
    }

    public static boolean obsolete(ServiceAccountHandoff.Ticket ticket) {
        return ticket.order <= APPLIED_LIFECYCLE.get();
    }

    @Override
    public synchronized void close() {
        // Only pending tickets are failed; this queue's stops already in STOPS can still settle
        // later.
        closed = true;
        for (Work work : pending) work.done.complete(false);
        pending.clear();
    }
}
