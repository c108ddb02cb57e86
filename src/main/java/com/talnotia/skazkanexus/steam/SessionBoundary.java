/*
 * The process-wide fence between sign-in sessions. It keeps an epoch that screens, services and
 * workers capture and check again before they show or store anything. A stable epoch is even;
 * begin opens a Change, which makes the epoch odd, so every epoch captured before it stops being
 * current at once. When the last open Change closes, the epoch moves on to the next even value.
 * Observers run after each begin and each closing that ends a transition, on the caller's thread
 * and outside the internal lock. EFFECTS is the monitor that callers hold around the local side
 * effects of a sign-in; it comes before every store lock, and this class never takes it.
 */
package com.talnotia.skazkanexus.steam;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SessionBoundary {
    public static final Object EFFECTS = new Object();

    private static final Object LOCK = new Object();
    private static final CopyOnWriteArrayList<Runnable> OBSERVERS = new CopyOnWriteArrayList<>();
    private static long epoch;
    private static int open;

    private SessionBoundary() {}

    public static long epoch() {
        synchronized (LOCK) {
            return epoch;
        }
    }

    /** True only for the live epoch while no transition is open. */
    public static boolean current(long captured) {
        synchronized (LOCK) {
            return open == 0 && captured == epoch;
        }
    }

    /**
     * Opens a transition. An even epoch becomes odd; an already odd one moves on by two, so a
     * change that begins after another closed still ends past that one's completed epoch.
     */
    public static Change begin() {
        Change change = new Change();
        synchronized (LOCK) {
            epoch += (epoch & 1L) == 0L ? 1L : 2L;
            open++;
        }
        notifyObservers();
        return change;
    }

    /** Registers an observer; closing the handle unregisters it and may be repeated. */
    public static AutoCloseable observe(Runnable observer) {
        Runnable entry = observer::run;
        OBSERVERS.add(entry);
        return () -> OBSERVERS.remove(entry);
    }

    private static void notifyObservers() {
        for (Runnable observer : OBSERVERS) {
            observer.run();
        }
    }

    /** One open transition; close is idempotent and throws nothing. */
    public static final class Change implements AutoCloseable {
        private final AtomicBoolean closed = new AtomicBoolean();
        private volatile long completed = -1L;

        private Change() {}

        @Override
        public void close() {
            if (!closed.compareAndSet(false, true)) return;
            boolean last;
            synchronized (LOCK) {
                open--;
                last = open == 0;
                if (last) epoch++;
                // With other changes still open, the epoch they will leave behind is the next
                // even value, unless yet another change begins.
                completed = last ? epoch : epoch + 1L;
            }
            if (last) notifyObservers();
        }

        /** The even epoch that follows this change; only known once it is closed. */
        public long completedEpoch() {
            long value = completed;
            if (value < 0L) throw new IllegalStateException("change_open");
            return value;
        }
    }
}
