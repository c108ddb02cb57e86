/*
 * Runs at most one background achievement sync per Steam owner on a single worker thread. It saves
 * progress to per-owner SharedPreferences, so a paused or interrupted run resumes from its saved
 * cursor. start validates the caller's Handle and deadline and confirms the session snapshot is
 * still current. It then either re-attaches the observer to the owner's live Operation, or retires
 * every other operation, submits a new one and schedules a timer that cancels it at the deadline.
 * Operation.run resumes stored targets or rebuilds them from the library, then syncs them in
 * batches of 40, checkpointing and publishing after each batch. ACTIVE is guarded by the class
 * lock, and observers hear progress on the main thread only from the owner's current operation.
 */
package com.talnotia.skazkanexus.achievements;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.library.LibrarySync;
import com.talnotia.skazkanexus.library.LibrarySyncResult;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Durable background coordinator that syncs achievements for the whole library. */
public final class AchievementBulkSync {
    /** Receives progress on the main thread. */
    public interface Observer { void achievementProgress(@NonNull Progress progress); }

    /** The caller's admission to a sync operation; cancelling it pauses the operation it still owns. */
    public static final class Handle {
        /**
         * Null until start admits the handle, then set under the class lock to the operation it
         * joined or created; checkAdmission rejects a handle whose operation is already set, so a
         * handle admits one start only.
         */
        private volatile Operation operation;
        private final WeakReference<Observer> observer;
        private volatile boolean cancelled;

        Handle(Operation operation, Observer observer) {
            this.operation = operation;
            this.observer = new WeakReference<>(observer);
        }

        /**
         * Marks the handle retired, so a later start with it throws CancellationException. It
         * pauses its operation only while the handle still owns it, meaning the operation's
         * observer is gone or is this handle's own observer; if another caller re-attached a
         * different observer, the operation keeps running for them.
         */
        public void cancel() {
            Operation target;
            boolean owned;
            synchronized (AchievementBulkSync.class) {
                cancelled = true;
                target = operation;
                Observer current = target == null ? null : target.observer.get();
                owned = target != null && (current == null || current == observer.get());
                if (owned) {
                    // Detaching and flagging under the class lock makes a concurrent re-attach in
                    // start see the operation as cancelled; the heavier Operation.cancel runs
                    // after the lock is released.
                    target.detach();
                    target.cancelled = true;
                }
            }
            if (owned) target.cancel();
            observer.clear();
        }
    }

    /**
     * done is the cursor into the target list and total is its size; completed, unsupported and
     * failed count per-app outcomes of the part already processed.
     */
    public static final class Progress {
        public final String owner;
        public final String state;
        public final int done;
        public final int total;
        public final int completed;
        public final int unsupported;
        public final int failed;
        Progress(String owner, String state, int done, int total, int completed, int unsupported, int failed) {
            this.owner = owner; this.state = state; this.done = done; this.total = total;
            this.completed = completed; this.unsupported = unsupported; this.failed = failed;
        }
    }

    /**
     * Six hours in milliseconds; shouldSync skips an app synced more recently than this.
     */
    private static final long FRESH_MS = 6L * 60L * 60L * 1000L;
    /**
     * 120,000 ms, the longest deadline start accepts, counted from the call.
     */
    private static final long DEADLINE_MS = 120_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread, a queue of two and AbortPolicy: one operation runs, two wait, and a further
     * submission throws RejectedExecutionException, which start rethrows after undoing its
     * registration.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2),
            runnable -> {
                Thread thread = new Thread(runnable, "nexus-achievement-bulk");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Single daemon thread that fires each operation's deadline cancel.
     */
    private static final ScheduledThreadPoolExecutor TIMER =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "nexus-achievement-deadline");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Maps an owner's steam id to its current operation; read and written only under the
     * AchievementBulkSync class lock.
     */
    private static final Map<String, Operation> ACTIVE = new HashMap<>();

    static {
        // A cancelled deadline task leaves the timer queue at once instead of lingering until its
        // delay elapses.
        TIMER.setRemoveOnCancelPolicy(true);
    }

    private AchievementBulkSync() {}

    /**
     * Creates an unadmitted handle, so a caller can hold and cancel it before the five-argument
     * start returns.
     */
    public static Handle pending(@NonNull Observer observer) {
        return new Handle(null, observer);
    }

    /** Returns a System.nanoTime() deadline 120s from now. */
    public static long admissionDeadline() {
        return System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DEADLINE_MS);
    }

    public static Handle start(@NonNull Context context,
                               @NonNull SteamSessionStore.Snapshot owner,
                               @NonNull Observer observer) {
        return start(context, owner, observer, admissionDeadline());
    }

    public static Handle start(@NonNull Context context,
                               @NonNull SteamSessionStore.Snapshot owner,
                               @NonNull Observer observer,
                               long deadline) {
        return start(context, owner, observer, deadline, pending(observer));
    }

    public static Handle start(@NonNull Context context,
                               @NonNull SteamSessionStore.Snapshot owner,
                               @NonNull Observer observer,
                               long deadline,
                               Handle handle) {
        // Admission is checked here and again under the lock before each commit, because another
        // thread may cancel the handle in between.
        synchronized (AchievementBulkSync.class) {
            checkAdmission(handle, observer);
        }
        // Example: a deadline from admissionDeadline taken 30 s ago leaves 90 s and passes; one
        // already past, or more than 120 s ahead, is rejected.
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0L || remaining > TimeUnit.MILLISECONDS.toNanos(DEADLINE_MS))
            throw new IllegalArgumentException("achievement_deadline");
        String id = SteamAccountUtil.steamId(owner.tokens);
        if (id.isBlank()) throw new IllegalArgumentException("achievement_owner");
        Operation duplicate = null;
        Operation commit = null;
        // The owner check and the registration below run inside one synchronized block on
        // SessionBoundary.EFFECTS, so other code holding that monitor cannot run between them.
        synchronized (SessionBoundary.EFFECTS) {
            try {
                if (!new SteamSessionStore(context.getApplicationContext()).isCurrent(owner))
                    throw new IllegalArgumentException("achievement_owner_changed");
            } catch (IllegalArgumentException stale) {
                // An IllegalArgumentException from the check passes through unchanged; any other
                // failure reading the session is wrapped as achievement_owner_unavailable.
                throw stale;
            } catch (Exception error) {
                throw new IllegalArgumentException("achievement_owner_unavailable", error);
            }
            Operation active;
            synchronized (AchievementBulkSync.class) {
                active = ACTIVE.get(id);
            }
            if (active != null && !active.cancelled && active.ownerCurrent()) {
                // Re-attach the caller's observer to the operation already running for this owner.
                synchronized (AchievementBulkSync.class) {
                    checkAdmission(handle, observer);
                    // Rechecked because the operation may have finished or been replaced between
                    // the two locked sections.
                    if (ACTIVE.get(id) == active && !active.cancelled) {
                        active.observer.clear();
                        active.observer = new WeakReference<>(observer);
                        handle.operation = active;
                        duplicate = active;
                    }
                }
            }
            // Also reached when the existing operation is cancelled, its owner is no longer
            // current, or it was replaced before re-attach.
            if (duplicate == null) {
                Operation operation = new Operation(context.getApplicationContext(), owner, id, observer, deadline);
                synchronized (AchievementBulkSync.class) {
                    checkAdmission(handle, observer);
                    // Values are copied before the loop because cancel can remove entries from
                    // ACTIVE. Every operation of another owner is retired, as is this owner's
                    // stale one, so only the new operation stays in ACTIVE.
                    ArrayList<Operation> retired = new ArrayList<>(ACTIVE.values());
                    for (Operation old : retired)
                        if (!old.owner.equals(id) || old == active) {
                            old.detach();
                            old.cancel();
                        }
                    // The handle and map are bound before submission, so run and the timer always
                    // find this operation registered.
                    handle.operation = operation;
                    ACTIVE.put(id, operation);
                    try {
                        operation.future = IO.submit(operation);
                        // The timer is armed under the operation's monitor and only if run has not
                        // finished, which pairs with the finally block in run, so no timer stays
                        // armed for a completed run; Math.max keeps the delay positive even at the
                        // deadline.
                        synchronized (operation) {
                            if (!operation.finished)
                                operation.timeout = TIMER.schedule(operation::cancel,
                                        Math.max(1L, operation.deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                        }
                    } catch (RejectedExecutionException error) {
                        // Undo registration so a rejected submission leaves nothing in ACTIVE.
                        ACTIVE.remove(id, operation);
                        operation.cancelled = true;
                        operation.detach();
                        throw error;
                    }
                }
            } else {
                commit = duplicate;
            }
        }
        // A re-attached observer gets the current progress right away.
        if (commit != null) commit.publish(commit.progress("running"));
        return handle;
    }

    /**
     * Throws CancellationException for a retired handle, and IllegalArgumentException when the
     * handle is null, already bound, or holds an observer other than the one passed, including one
     * cleared by cancel.
     */
    private static void checkAdmission(Handle handle, @NonNull Observer observer) {
        if (handle != null && handle.cancelled)
            throw new CancellationException("achievement_admission_retired");
        if (handle == null || handle.operation != null || handle.observer.get() != observer)
            throw new IllegalArgumentException("achievement_admission");
    }

    /**
     * Reads only the saved checkpoint, never the live operation; an owner never synced reports
     * idle with zero counts.
     */
    public static Progress status(@NonNull Context context, @NonNull String owner) {
        SharedPreferences preferences = prefs(context, owner);
        return new Progress(owner, preferences.getString("state", "idle"),
                preferences.getInt("cursor", 0), ids(preferences.getString("ids", "")).size(),
                preferences.getInt("completed", 0), preferences.getInt("unsupported", 0), preferences.getInt("failed", 0));
    }

    private static SharedPreferences prefs(Context context, String owner) {
        // One private preferences file per owner id.
        return context.getSharedPreferences("achievement-bulk-v1-" + owner, Context.MODE_PRIVATE);
    }

    /**
     * Keeps positive integers in first-seen order without duplicates, at most 5,000, skipping
     * parts that fail to parse. Example: "7,abc,3,7,-1" gives [7, 3]; an empty string yields one
     * empty part that fails to parse, so the list is empty.
     */
    private static List<Integer> ids(String raw) {
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        if (raw != null) for (String part : raw.split(",")) {
            try { int id = Integer.parseInt(part); if (id > 0 && result.size() < 5_000) result.add(id); }
            catch (NumberFormatException ignored) {}
        }
        return List.copyOf(result);
    }

    /** @return false when the stored snapshot is still fresh or the game has no community stats. */
    static boolean shouldSync(@NonNull AchievementStore store, @NonNull String owner, int appId,
                              boolean hasCommunityStats, long now) {
        if (!hasCommunityStats) return false;
        String source = store.source(owner, appId);
        long syncedAt = store.syncedAt(owner, appId);
        // A no_achievements app is retried only when store.needsRefresh allows, and then whatever
        // its age. Other apps sync when never synced, when syncedAt is later than now, or once six
        // hours have passed: synced 7 h ago gives true, 1 h ago false.
        boolean unsupported = "no_achievements".equals(source);
        if (unsupported && !store.needsRefresh(owner, appId, now)) return false;
        return unsupported || syncedAt <= 0L || now < syncedAt || now - syncedAt >= FRESH_MS;
    }

    /**
     * One owner's sync run, submitted to IO; fields are volatile because the worker writes them
     * while start, cancel, the timer and the main thread read them.
     */
    private static final class Operation implements Runnable {
        final Context app;
        final SteamSessionStore session;
        final SteamSessionStore.Snapshot expected;
        final String owner; final SharedPreferences prefs; final long deadline;
        volatile WeakReference<Observer> observer;
        volatile boolean cancelled;
        volatile boolean finished;
        volatile ScheduledFuture<?> timeout;
        volatile Future<?> future;
        volatile AchievementBulkClient bulk;
        volatile LibrarySync librarySync;
        volatile List<Integer> targets = Collections.emptyList();
        volatile int cursor, completed, unsupported, failed;

        Operation(Context app, SteamSessionStore.Snapshot expected, String owner, Observer observer, long deadline) {
            this.app = app; session = new SteamSessionStore(app); this.expected = expected; this.owner = owner;
            this.observer = new WeakReference<>(observer);
            prefs = AchievementBulkSync.prefs(app, owner); this.deadline = deadline;
        }

        /**
         * With the reference cleared, publish no longer reaches this observer.
         */
        void detach() { observer.clear(); }

        /**
         * Called by a handle, by start when retiring, or by the timer. It stops the timer and
         * in-flight clients and interrupts the worker via future.cancel(true), after which check
         * in run throws and run saves its terminal state.
         */
        void cancel() {
            cancelled = true;
            if (timeout != null) timeout.cancel(false);
            if (bulk != null) bulk.cancel();
            if (librarySync != null) librarySync.cancel();
            if (future != null) {
                future.cancel(true);
                if (future instanceof Runnable && IO.remove((Runnable) future)) {
                    // A queued operation never enters run(); retire it so the next session is admitted.
                    finished = true;
                    synchronized (AchievementBulkSync.class) { ACTIVE.remove(owner, this); }
                }
            }
            // Publishes paused even though cancelled is set; the delivery filter in publish lets
            // paused through.
            publish(progress("paused"));
        }

        /**
         * Any failure reading the session counts as the owner not being current.
         */
        boolean ownerCurrent() { try { return session.isCurrent(expected); } catch (Exception error) { return false; } }

        /**
         * Called between steps of run, turning cancellation, interrupt, a passed deadline or an
         * owner change into IOException so the catch in run picks paused or failed.
         */
        void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline
                    || !ownerCurrent()) throw new IOException("achievement_operation_cancelled_or_stale");
        }

        Progress progress(String state) {
            return new Progress(owner, state, cursor, targets.size(), completed, unsupported, failed);
        }

        /**
         * Drops the update when the observer is gone or the session or owner is not current, and
         * checks again on the main thread, since state may change between post and delivery.
         */
        void publish(Progress progress) {
            WeakReference<Observer> weak = observer;
            if (weak.get() == null) return;
            long epoch = SessionBoundary.epoch();
            if (!SessionBoundary.current(epoch) || !ownerCurrent() || !SessionBoundary.current(epoch)) return;
            MAIN.post(() -> {
                Observer callback = weak.get();
                boolean active;
                // Only the active operation, or a finished one without a successor, may report.
                synchronized (AchievementBulkSync.class) {
                    active = ACTIVE.get(owner) == this || (finished && !ACTIVE.containsKey(owner));
                }
                // Once cancelled, only paused passes, so no late running update can follow the
                // pause.
                if (callback != null && (!cancelled || "paused".equals(progress.state))
                        && active && SessionBoundary.current(epoch)) {
                    callback.achievementProgress(progress);
                }
            });
        }

        /**
         * Saves targets, cursor, counters and state with one synchronous commit, writing ids in
         * the comma form ids() reads; a failed commit throws so run never carries on past unsaved
         * progress.
         */
        void checkpoint(String state) throws IOException {
            StringBuilder ids = new StringBuilder();
            for (int id : targets) { if (ids.length() > 0) ids.append(','); ids.append(id); }
            if (!prefs.edit().putString("ids", ids.toString()).putInt("cursor", cursor)
                    .putInt("completed", completed).putInt("unsupported", unsupported).putInt("failed", failed)
                    .putString("state", state).commit()) throw new IOException("achievement_checkpoint_failed");
        }

        @Override public void run() {
            // Stays paused unless the run completes or fails while still the owner's valid run.
            String terminal = "paused";
            try {
                check();
                targets = AchievementBulkSync.ids(prefs.getString("ids", ""));
                // Clamped into [0, size]: a saved cursor of 90 with 80 targets becomes 80, which
                // then rebuilds the target list.
                cursor = Math.max(0, Math.min(targets.size(), prefs.getInt("cursor", 0)));
                completed = prefs.getInt("completed", 0); unsupported = prefs.getInt("unsupported", 0);
                failed = prefs.getInt("failed", 0);
                AchievementStore store = new AchievementStore(app);
                // Rebuild when nothing is saved or the last list was finished.
                if (targets.isEmpty() || cursor >= targets.size()) {
                    LibraryStore library = new LibraryStore(app);
                    List<LibraryGame> games = new ArrayList<>(library.gamesById(owner).values());
                    // Fetches the library from Steam only when the stored one belongs to another
                    // owner or was never synced; new tokens are saved only if the snapshot is
                    // still current.
                    if (!owner.equals(library.ownerSteamId()) || library.syncedAt() <= 0L) {
                        librarySync = new LibrarySync(this::check);
                        LibrarySyncResult freshLibrary = librarySync.sync(expected.tokens);
                        check();
                        if (!session.refreshIfCurrent(expected, freshLibrary.tokens)) throw new IOException("achievement_owner_changed");
                        library.replace(owner, freshLibrary.games, System.currentTimeMillis());
                        games = new ArrayList<>(freshLibrary.games);
                    }
                    long now = System.currentTimeMillis();
                    ArrayList<Integer> pending = new ArrayList<>();
                    for (LibraryGame game : games) {
                        check();
                        if (AchievementBulkSync.shouldSync(store, owner, game.appId,
                                game.hasCommunityStats(), now)) pending.add(game.appId);
                    }
                    // Sorted ids and zeroed counters are saved before any batch, so a restart
                    // resumes this same list.
                    pending.sort(Integer::compare); targets = List.copyOf(pending);
                    cursor = completed = unsupported = failed = 0; checkpoint("running");
                }
                bulk = new AchievementBulkClient(deadline); publish(progress("running"));
                while (cursor < targets.size()) {
                    check();
                    // Batches of 40: with 95 targets the cursor moves 0, 40, 80, 95.
                    int end = Math.min(cursor + AchievementBulkClient.MAX_BATCH, targets.size());
                    List<Integer> batch = List.copyOf(targets.subList(cursor, end));
                    List<AchievementBulkClient.Result> results = bulk.sync(app, owner, batch);
                    check();
                    Map<Integer, AchievementBulkClient.Result> byApp = new HashMap<>();
                    // Results for apps outside the batch are ignored; a repeated appId keeps the
                    // last result.
                    for (AchievementBulkClient.Result result : results) if (batch.contains(result.appId)) byApp.put(result.appId, result);
                    long now = System.currentTimeMillis();
                    int batchCompleted = 0, batchUnsupported = 0, batchFailed = 0;
                    for (int appId : batch) {
                        check();
                        AchievementBulkClient.Result result = byApp.get(appId);
                        // A missing or error result is counted as failed and nothing is written,
                        // leaving that app's stored data unchanged.
                        if (result == null || "error".equals(result.status)) { batchFailed++; continue; }
                        if ("unsupported".equals(result.status)) {
                            // Stored as an empty list with source no_achievements, the case
                            // shouldSync handles separately.
                            if (!store.replaceDurably(owner, appId, Collections.emptyList(), now, "no_achievements"))
                                throw new IOException("achievement_write_failed");
                            batchUnsupported++;
                        } else {
                            if (!store.replaceDurably(owner, appId, result.items, now, "steam_web_api"))
                                throw new IOException("achievement_write_failed");
                            batchCompleted++;
                        }
                    }
                    check();
                    // Counters and cursor advance only after the whole batch is written and
                    // checked, so a cancel mid-batch leaves the checkpoint at the batch start and
                    // the batch is redone on resume.
                    completed += batchCompleted; unsupported += batchUnsupported; failed += batchFailed;
                    cursor = end; checkpoint("running"); publish(progress("running"));
                }
                terminal = "done"; checkpoint(terminal);
            } catch (Exception error) {
                // Reports failed only when the error came neither from cancellation nor from an
                // owner change; this checkpoint is best effort.
                terminal = !cancelled && ownerCurrent() ? "failed" : "paused";
                try { checkpoint(terminal); } catch (Exception ignored) {}
            } finally {
                // Holds the same monitor start uses to arm the timer, so an arming that starts
                // later sees finished and skips.
                synchronized (this) { finished = true; if (timeout != null) timeout.cancel(false); }
                if (bulk != null) bulk.cancel();
                finished = true;
                // remove(owner, this) leaves a successor registered for the same owner untouched.
                synchronized (AchievementBulkSync.class) { ACTIVE.remove(owner, this); }
                // Observers can still receive this last update, since a finished operation without
                // a successor may report.
                publish(progress(terminal));
            }
        }
    }
}
