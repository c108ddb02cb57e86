/*
 * Groups concurrent jobs into one shared flight so that a single worker serves them all. join adds
 * a job to the current flight, and leave detaches one and cancels the flight once it is empty.
 * finish hands back every member when the worker completes, and cancelAll stops whatever is
 * running. All bookkeeping is synchronized on this object.
 */
package com.talnotia.skazkanexus.prices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

public final class PriceWatchJobs<P> {
    public static final class Flight<P> {
        /**
         * Volatile because the worker thread and the job callbacks read and write these fields
         * without sharing a lock.
         */
        public volatile Runnable cancel;
        public volatile Thread worker;
        public volatile boolean stopped;

        /**
         * Keyed by the identity function, so joining the same job twice keeps one entry.
         */
        private final LinkedHashMap<Object, P> members = new LinkedHashMap<>();
        private boolean launched;

        public boolean takeLaunch() {
            synchronized (this) {
                if (launched) return false;
                launched = true;
                return true;
            }
        }
    }

    private final Function<P, Object> identity;
    private Flight<P> current;

    public PriceWatchJobs() {
        // Without an identity function, each parameters object is its own key.
        this(parameters -> parameters);
    }

    public PriceWatchJobs(Function<P, Object> identity) {
        this.identity = identity;
    }

    public synchronized Flight<P> join(P parameters) {
        if (current == null) current = new Flight<>();
        current.members.put(identity.apply(parameters), parameters);
        return current;
    }

    /** Returns the worker to interrupt only after the final member detaches. */
    public synchronized Thread leave(P parameters) {
        final Flight<P> flight = current;
        if (flight == null || flight.members.remove(identity.apply(parameters)) == null
                || !current.members.isEmpty()) return null;
        current = null;
        flight.stopped = true;
        if (flight.cancel != null) flight.cancel.run();
        return flight.worker;
    }

    /** Returns all members of a completed flight; stale workers return nothing. */
    public synchronized List<P> finish(Flight<P> flight) {
        // A flight already cleared by leave or cancelAll, or replaced by a newer one, is stale.
        if (current != flight) return Collections.emptyList();
        current = null;
        final List<P> finished = new ArrayList<>(flight.members.values());
        flight.members.clear();
        return finished;
    }

    public synchronized void cancelAll() {
        if (current == null) return;
        current.stopped = true;
        if (current.cancel != null) current.cancel.run();
        if (current.worker != null) current.worker.interrupt();
        current = null;
    }
}
