/*
 * Runs a background refresh of dynamic packs and lets callers watch it or wait for it. Only one
 * refresh runs at a time for each cache key. start checks the key under the FLIGHTS lock. It then
 * joins a running Flight, reuses a recent finished Snapshot, or creates a Flight and submits it to
 * the single worker thread. The Flight runs refreshNow and publishes a new immutable Snapshot at
 * each stage, both into its volatile field and into the LAST cache, then completes its future
 * exactly once. IN_FLIGHT, LAST and every snapshot write are static and guarded by FLIGHTS, so all
 * engine instances share them.
 */
package com.talnotia.skazkanexus.update;

import android.content.Context;
import android.util.Log;

import com.talnotia.skazkanexus.NexusApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DynamicUpdateEngine {
    /**
     * Thirty minutes in milliseconds. The observer passes it as maxAgeMs, so a successful refresh
     * that finished within that window is reused.
     */
    public static final long REUSE_MS = 30L * 60L * 1000L;
    /**
     * Lock for IN_FLIGHT, LAST and every snapshot write. progress and finish take it too, so a
     * flight and its latest snapshot are always seen together.
     */
    private static final Object FLIGHTS = new Object();
    /**
     * At most one running Flight per cache key. An entry is removed only by the flight that owns
     * it, or by start when the worker rejects that flight.
     */
    private static final Map<String, Flight> IN_FLIGHT = new HashMap<>();
    /**
     * Latest snapshot per key, kept in write order and capped at eight keys by remember. It also
     * holds running snapshots, which start never reuses because their finishedNanos is 0.
     */
    private static final LinkedHashMap<String, Snapshot> LAST = new LinkedHashMap<>();
    /**
     * One worker thread with a queue of four, so at most five flights are accepted at once.
     * AbortPolicy makes the next execute throw, and start then fails that flight as busy. The
     * thread is a daemon, so it does not keep the process alive.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(1, 1,
            30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), runnable -> {
                Thread t = new Thread(runnable, "nexus-dynamic-refresh");
                t.setDaemon(true);
                return t;
            }, new ThreadPoolExecutor.AbortPolicy());
    private final Context context;
    private final long timeoutMs;

    public DynamicUpdateEngine(Context context) {
        this(context, 60_000L);
    }

    DynamicUpdateEngine(Context context, long timeoutMs) {
        // The timeout must be from 1 to 60,000 ms. The public constructor uses the upper bound.
        if (timeoutMs < 1L || timeoutMs > 60_000L) {
            throw new IllegalArgumentException("refresh_timeout");
        }
        // Keeps the application context, so a flight on the worker thread never holds the caller's
        // activity.
        this.context = context.getApplicationContext();
        this.timeoutMs = timeoutMs;
    }

    /**
     * Removing the key before putting it moves the key to the end of the insertion order. Evicting
     * from the front then drops the key written least recently: with eight keys stored, writing a
     * ninth evicts the oldest.
     */
    private static void remember(String key, Snapshot snapshot) {
        LAST.remove(key);
        LAST.put(key, snapshot);
        while (LAST.size() > 8) {
            LAST.remove(LAST.keySet().iterator().next());
        }
    }

    /**
     * Returns the running flight's current snapshot if there is one, else the last remembered
     * snapshot. If neither exists it returns an idle placeholder with no result and finishedNanos
     * 0.
     */
    public static Snapshot snapshot(Context context) {
        String key = DynamicPackManager.cacheKey(context.getApplicationContext());
        synchronized (FLIGHTS) {
            Flight flight = IN_FLIGHT.get(key);
            if (flight != null) {
                return flight.snapshot;
            }
            Snapshot last = LAST.get(key);
            return last == null ? new Snapshot("idle", "", 0, false, null, 0, 0, 0) : last;
        }
    }

    /**
     * Attaches to a running flight without starting one. With no flight, the handle is fixed to
     * the snapshot current at this moment and never sees a later refresh.
     */
    public Handle observe() {
        String key = DynamicPackManager.cacheKey(context);
        synchronized (FLIGHTS) {
            Flight flight = IN_FLIGHT.get(key);
            return new Handle(flight, flight == null ? snapshot(context) : null);
        }
    }

    /**
     * force skips reuse, but it still joins a running flight. Otherwise a finished snapshot
     * younger than the limit comes back as a completed handle, and a failed one is reused for at
     * most 30 s whatever maxAgeMs is. Example: with maxAgeMs = REUSE_MS and a failure 10 s ago,
     * the limit is 30,000 and the age is 10,000, so await rethrows the stored code. At 40 s a new
     * flight starts.
     */
    public Handle start(boolean force, long maxAgeMs) {
        String key = DynamicPackManager.cacheKey(context);
        synchronized (FLIGHTS) {
            Flight flight = IN_FLIGHT.get(key);
            if (flight != null) return new Handle(flight, null);
            Snapshot last = LAST.get(key);
            if (!force && last != null && last.finishedNanos > 0L) {
                // Uses the monotonic nanoTime stamp, so wall-clock changes do not affect the age.
                // A negative age is never treated as fresh.
                long age = (System.nanoTime() - last.finishedNanos) / 1_000_000L;
                long limit = last.errorCode.isEmpty() ? maxAgeMs : Math.min(maxAgeMs, 30_000L);
                if (age >= 0L && age < limit) {
                    return new Handle(null, last);
                }
            }
            // The flight and its checking snapshot are registered before submission, so a second
            // start for this key joins the flight even before the worker begins it.
            flight = new Flight(key);
            IN_FLIGHT.put(key, flight);
            remember(key, flight.snapshot);
            try {
                WORK.execute(flight);
            } catch (RejectedExecutionException rejected) {
                IN_FLIGHT.remove(key, flight);
                flight.fail("dynamic_refresh_busy");
                flight.deadline.close();
            }
            return new Handle(flight, null);
        }
    }

    /**
     * Runs a new refresh or joins the current one, then blocks until it ends. maxAgeMs is never
     * read when force is true.
     */
    public DynamicUpdateResult refresh() throws Exception {
        return start(true, 0L).await();
    }

    /**
     * Reuses a finished result younger than maxAgeMs. A value of 0 never reuses, because the age
     * must be strictly below the limit.
     */
    public DynamicUpdateResult refreshIfStale(long maxAgeMs) throws Exception {
        return start(false, maxAgeMs).await();
    }

    /**
     * Runs the stages in order on the worker thread and reports a percentage for each. A stage
     * failure is logged and the first one is kept, but the later stages still run. When the
     * dynamicUpdates feature is off, the result is all false and no error is raised.
     */
    private DynamicUpdateResult refreshNow(Flight flight) throws Exception {
        RefreshDeadline deadline = flight.deadline;
        DynamicPackManager packs = new DynamicPackManager(context, new ControlPlaneClient(deadline));
        RuntimeControl runtime = new RuntimeControl(context);
        deadline.check();
        RuntimeConfig config = runtime.config();
        if (!config.feature("dynamicUpdates", true)) {
            return new DynamicUpdateResult(false, false, false, false, false);
        }
        boolean reg = false;
        boolean cfg = false;
        boolean en = false;
        boolean ru = false;
        boolean release = false;
        boolean managed = false;
        // Set once any stage succeeds; the refresh only fails when every attempted stage failed.
        boolean ok = false;
        Exception first = null;
        flight.progress("REG", 0);
        deadline.check();
        try {
            reg = updateWithRollback(packs, "REG", runtime.registry(), RuntimeRegistry::parse);
            ok = true;
        } catch (Exception e) {
            first = e;
            recordRefreshFailure("REG", e);
        }
        deadline.check();
        // Read again after the REG stage, so the later stages use the registry just applied.
        RuntimeRegistry registry = runtime.registry();
        flight.progress("CFG", 16);
        try {
            cfg = updateWithRollback(packs, "CFG", registry, RuntimeConfig::parse);
            ok = true;
        } catch (Exception e) {
            if (first == null) first = e;
            recordRefreshFailure("CFG", e);
        }
        // The RELEASE pack stage runs only when publicUpdates is false. The managed stage below
        // runs either way, and either stage can set the release flag.
        if (!NexusApplication.publicUpdates(context)) {
            deadline.check();
            flight.progress("RELEASE", 33);
            try {
                release = updateWithRollback(packs, "RELEASE", registry, ReleaseChannel::parse);
                // Updates are scheduled only when the RELEASE pack actually changed.
                if (release) NexusApplication.scheduleUpdates(context);
                ok = true;
            } catch (Exception e) {
                if (first == null) first = e;
                recordRefreshFailure("RELEASE", e);
            }
        }
        deadline.check();
        flight.progress("MANAGED_RELEASE", 50);
        try {
            managed = ManagedReleaseClient.refresh(context, deadline);
            release = release || managed;
            ok = true;
        } catch (Exception e) {
            if (first == null) first = e;
            recordRefreshFailure("MANAGED_RELEASE", e);
        }
        deadline.check();
        // Config is read again, so a kill switch in a config just applied skips both localization
        // stages.
        if (!runtime.config().killSwitch) {
            deadline.check();
            flight.progress("I18N_EN", 66);
            try {
                en = updateI18n(packs, "I18N_EN", "en", registry);
                ok = true;
            } catch (Exception e) {
                if (first == null) first = e;
                recordRefreshFailure("I18N_EN", e);
            }
            deadline.check();
            flight.progress("I18N_RU", 83);
            try {
                ru = updateI18n(packs, "I18N_RU", "ru", registry);
                ok = true;
            } catch (Exception e) {
                if (first == null) first = e;
                recordRefreshFailure("I18N_RU", e);
            }
        }
        deadline.check();
        // The first exception is thrown only when no stage succeeded. run then turns it into a
        // coded failure, so await reports dynamic_refresh_failed and the stage exception itself
        // appears only in the log.
        if (!ok && first != null) {
            throw first;
        }
        return new DynamicUpdateResult(reg, cfg, en, ru, release);
    }

    private void recordRefreshFailure(String stage, Exception error) {
        // Logs only the exception type and message, without a stack trace.
        Log.w("NexusDynamicUpdate", stage + " refresh failed: "
                + error.getClass().getSimpleName() + ": " + error.getMessage());
    }

    /**
     * Returns false when the manager reports no change. For CFG and REG the stored payload is
     * parsed once more after the update, and a failure rolls that stage back before rethrowing.
     * RELEASE relies on the validator alone.
     */
    private boolean updateWithRollback(DynamicPackManager packs, String stage,
            RuntimeRegistry registry, DynamicPackManager.PayloadValidator validator) throws Exception {
        if (!packs.update(stage, 95, registry, validator)) {
            return false;
        }
        try {
            if ("CFG".equals(stage)) {
                RuntimeConfig.parse(requirePayload(packs, stage));
            } else if ("REG".equals(stage)) {
                RuntimeRegistry.parse(requirePayload(packs, stage));
            }
            return true;
        } catch (Exception e) {
            packs.rollback(stage);
            throw e;
        }
    }

    private boolean updateI18n(DynamicPackManager packs, String stage, String locale,
            RuntimeRegistry registry) throws Exception {
        // The validator rejects payloads that fail to load as properties or that load with no
        // entries.
        if (!packs.update(stage, 95, registry, payload -> {
            Properties properties = new Properties();
            try (ByteArrayInputStream input = new ByteArrayInputStream(payload)) {
                properties.load(input);
            }
            if (properties.isEmpty()) {
                throw new IllegalArgumentException("Empty localization pack");
            }
        })) {
            return false;
        }
        byte[] raw = requirePayload(packs, stage);
        // Packs are written under the no-backup files directory as
        // dynamic/i18n/<locale>.properties.
        File directory = new File(context.getNoBackupFilesDir(), "dynamic/i18n");
        if (!directory.exists() && !directory.mkdirs()) {
            packs.rollback(stage);
            throw new IllegalStateException("Cannot create i18n directory");
        }
        File output = new File(directory, locale + ".properties");
        File temp = new File(directory, locale + ".properties.tmp");
        try {
            // Writing a temp file and then moving it means an atomic move swaps in the whole file
            // at once. The plain move is used only when the file system refuses atomic moves.
            Files.write(temp.toPath(), raw);
            try {
                Files.move(temp.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                Files.move(temp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            packs.rollback(stage);
            temp.delete();
            throw e;
        }
    }

    private byte[] requirePayload(DynamicPackManager packs, String stage) throws Exception {
        // A null payload after an update becomes an exception, so callers never parse or write a
        // missing pack.
        byte[] payload = packs.currentPayload(stage);
        if (payload == null) throw new IllegalStateException("Missing " + stage + " payload");
        return payload;
    }

    /**
     * Immutable view of one refresh. Every change creates a new instance, so comparing references
     * detects updates. startedAt and finishedAt are wall-clock milliseconds.
     */
    public static final class Snapshot {
        public final String stage;
        public final String errorCode;
        public final int percent;
        public final boolean running;
        public final DynamicUpdateResult result;
        public final long startedAt;
        public final long finishedAt;
        /**
         * Monotonic finish time used by start to compute reuse age. It is 0 while a refresh is
         * running or idle, which blocks reuse.
         */
        private final long finishedNanos;

        Snapshot(String stage, String errorCode, int percent, boolean running,
                DynamicUpdateResult result, long startedAt, long finishedAt, long finishedNanos) {
            this.stage = stage; this.errorCode = errorCode; this.percent = percent;
            this.running = running; this.result = result; this.startedAt = startedAt;
            this.finishedAt = finishedAt; this.finishedNanos = finishedNanos;
        }
    }

    /**
     * Holds either a live flight or a fixed snapshot. Every caller in this class passes exactly
     * one of the two.
     */
    public static final class Handle {
        private final Flight flight;
        private final Snapshot completed;

        Handle(Flight flight, Snapshot completed) { this.flight = flight; this.completed = completed; }
        public Snapshot snapshot() { return flight == null ? completed : flight.snapshot; }

        /**
         * A fixed snapshot with no error code returns its result, which is null for the idle
         * placeholder. One with a code throws an IOException carrying that code. A live flight
         * blocks until its future completes and rethrows the unwrapped cause.
         */
        public DynamicUpdateResult await() throws Exception {
            if (flight == null) {
                if (completed.errorCode.isEmpty()) return completed.result;
                throw new IOException(completed.errorCode);
            }
            try {
                return flight.complete.get();
            } catch (ExecutionException error) {
                Throwable cause = error.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                throw new IllegalStateException(cause);
            }
        }
    }

    /**
     * One refresh run for one key. done makes finish take effect only once, so whichever comes
     * first among run, the deadline callback and a busy rejection decides the outcome.
     */
    private final class Flight implements Runnable {
        final CompletableFuture<DynamicUpdateResult> complete = new CompletableFuture<>();
        final AtomicBoolean done = new AtomicBoolean();
        final String key;
        final long startedAt = System.currentTimeMillis();
        final RefreshDeadline deadline;
        /**
         * Volatile, so Handle.snapshot and the observer read the latest value without taking
         * FLIGHTS.
         */
        volatile Snapshot snapshot = new Snapshot("checking", "", 0, true, null, startedAt, 0, 0);

        Flight(String key) {
            this.key = key;
            // The deadline's callback fails the flight with the deadline code. Any finish after
            // that is ignored.
            this.deadline = new RefreshDeadline(timeoutMs,
                    () -> fail("dynamic_refresh_deadline"));
        }

        /**
         * Ignored after finish, so a stage reported late cannot overwrite the final snapshot.
         */
        void progress(String stage, int percent) {
            synchronized (FLIGHTS) {
                if (done.get()) return;
                snapshot = new Snapshot(stage, "", percent, true, null, startedAt, 0, 0);
                remember(key, snapshot);
            }
        }

        void fail(String code) { finish(null, code); }

        void finish(DynamicUpdateResult result, String errorCode) {
            synchronized (FLIGHTS) {
                if (!done.compareAndSet(false, true)) return;
                // Success reports 100. A failure keeps the percentage of the last stage reached,
                // for example 50 if it stopped during MANAGED_RELEASE.
                snapshot = new Snapshot(errorCode.isEmpty() ? "complete" : "failed", errorCode,
                        errorCode.isEmpty() ? 100 : snapshot.percent, false, result, startedAt,
                        System.currentTimeMillis(), System.nanoTime());
                remember(key, snapshot);
                if (errorCode.isEmpty()) complete.complete(result);
                else complete.completeExceptionally(new IOException(errorCode));
            }
        }

        @Override
        public void run() {
            try {
                deadline.check();
                DynamicUpdateResult result = refreshNow(this);
                deadline.check();
                finish(result, "");
            } catch (Exception error) {
                // The stage exception is dropped here. The code records only whether the deadline
                // had expired.
                fail(deadline.expired() ? "dynamic_refresh_deadline" : "dynamic_refresh_failed");
            } finally {
                deadline.close();
                // remove(key, this) leaves untouched any newer flight registered for the same key.
                synchronized (FLIGHTS) { IN_FLIGHT.remove(key, this); }
            }
        }
    }
}
