/*
 * Runs a foreground Android service that polls a stored pending Steam authentication attempt until
 * it is approved, expires or is replaced, then hands the new credential to a session service and
 * asks for NexusHomeActivity to be shown. onStartCommand starts a new numbered run and queues
 * pollPendingApproval on a single worker thread. Every step checks isCurrentRun, so a stop, retire
 * or newer run quietly drops older work. Outcomes are posted to the main handler, which removes
 * the foreground notification and stops the service. Static callers reach the live instance
 * through a weak reference, and credential writes happen inside SessionBoundary.EFFECTS so a
 * retired run can undo what it committed.
 */
package com.talnotia.skazkanexus.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.talnotia.skazka.auth.steam.AuthPollResult;
import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.android.PendingAuthStore;
import com.talnotia.skazka.auth.steam.android.SteamAuthReturnController;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.NexusHomeActivity;
import com.talnotia.skazkanexus.farm.FarmSettingsStore;
import com.talnotia.skazkanexus.net.AuthRequest;
import com.talnotia.skazkanexus.net.ServiceAccountHandoff;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAuthClients;
import com.talnotia.skazkanexus.steam.auth.AuthAttemptStatusStore;
import com.talnotia.skazkanexus.steam.auth.AuthReturnNotifier;
import com.talnotia.skazkanexus.steam.auth.NexusAuthUiOperations;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AuthApprovalService extends Service {
    public static final String ACTION_START = "com.talnotia.skazkanexus.action.START_AUTH_APPROVAL";
    public static final String ACTION_STOP = "com.talnotia.skazkanexus.action.STOP_AUTH_APPROVAL";

    /**
     * Passed to SteamAuthReturnController.requestUntilVisible as the attempt count and the delay
     * between attempts when asking for NexusHomeActivity.
     */
    private static final int RETURN_MAX_ATTEMPTS = 5;
    private static final long RETURN_VERIFY_DELAY_MS = 500L;

    /**
     * Weak, so this static field does not keep a destroyed service alive; volatile, so static
     * callers on other threads see the instance that onCreate last published.
     */
    private static volatile WeakReference<AuthApprovalService> ACTIVE_SERVICE = new WeakReference<>(null);

    /**
     * Set while a locale refresh is already posted, so a burst of refreshLocaleIfRunning calls
     * posts at most one main-thread task.
     */
    private final AtomicBoolean localeRefreshPosted = new AtomicBoolean();
    /**
     * True while a run is live; together with generation it decides isCurrentRun.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards run transitions and the tagged* fields, which are only read and written under this
     * lock.
     */
    private final Object runLock = new Object();
    /**
     * Raised for each new run and on every stop, retire and destroy. Work that captured an older
     * number then fails isCurrentRun: a worker started as run 3 sees generation 4 after a stop and
     * returns.
     */
    private volatile int generation;
    /**
     * taggedRun, taggedRequest and taggedDeadline name the pending attempt the current run polls,
     * so that retirePending only retires a run working on that exact attempt.
     */
    private int taggedRun;
    private String taggedRequest = "";
    private long taggedDeadline;
    private ExecutorService executor;
    private PendingAuthStore pending;
    private AuthAttemptStatusStore authStatus;
    private SessionStateStore sessionState;
    private AuthReturnNotifier notification;
    /**
     * Holds the in-flight poll request, so cancelPollAuth on another thread can close it and abort
     * the network call.
     */
    private volatile AuthRequest activePollAuth;

    /**
     * Moves to the main thread and then to the worker. The run number is captured first, so the
     * refresh is dropped if the run changes before it executes.
     */
    public static void refreshLocaleIfRunning() {
        final AuthApprovalService service = ACTIVE_SERVICE.get();
        if (service == null
                || !service.active.get() || !service.localeRefreshPosted.compareAndSet(false, true)) {
            return;
        }
        final int run = service.generation;
        final WeakReference<AuthApprovalService> weak = new WeakReference<>(service);
        service.main.post(() -> {
            final AuthApprovalService current = weak.get();
            if (current == null) {
                return;
            }
            // The flag is cleared before the checks, so a later call can post again even when this
            // refresh is skipped.
            current.localeRefreshPosted.set(false);
            if (ACTIVE_SERVICE.get() == current
                    && current.isCurrentRun(run)
                    && current.notification != null) {
                try {
                    // The single worker is normally busy in the poll loop, so this task waits in
                    // the one-slot queue. A full slot or a shut-down executor rejects it.
                    current.executor.execute(() -> {
                        if (current.isCurrentRun(run)) {
                            current.notification.refreshLocale();
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                    // Executor is busy or shut down; the refresh is skipped.
                }
            }
        });
    }

    /**
     * Retires whatever run is active, with no attempt match, because a null request skips the tag
     * check in retireRun.
     */
    public static void retireForNewCredential() {
        final AuthApprovalService service = ACTIVE_SERVICE.get();
        if (service != null) service.retireRun(null, 0L);
    }

    /**
     * Retires the active run only if it is tagged with this request id and deadline.
     */
    public static void retirePending(final String request, final long deadline) {
        final AuthApprovalService service = ACTIVE_SERVICE.get();
        if (service != null) service.retireRun(request, deadline);
    }

    /**
     * The generation is raised under the lock so workers stop at their next check. The in-flight
     * request is then closed outside the lock. The stop is posted and runs only if no newer run
     * started in the meantime.
     */
    private void retireRun(final String request, final long deadline) {
        final int retired;
        synchronized (runLock) {
            if (!active.get()) return;
            // A taggedRun that differs from generation means the tags came from an older run, so
            // they cannot match.
            if (request != null && (taggedRun != generation
                    || !request.equals(taggedRequest)
                    || deadline != taggedDeadline)) {
                return;
            }
            active.set(false);
            retired = ++generation;
        }
        cancelPollAuth();
        final WeakReference<AuthApprovalService> weak = new WeakReference<>(this);
        main.post(() -> {
            final AuthApprovalService current = weak.get();
            if (current != null && current.generation == retired && !current.active.get()) {
                current.removeForeground();
                current.stopSelf();
            }
        });
    }

    /**
     * Records the attempt only while the run is still current, so a late worker cannot overwrite a
     * newer run's tags.
     */
    private void tagPending(final int run, final PendingAuthStore.SavedPendingAuth saved) {
        synchronized (runLock) {
            if (!isCurrentRun(run)) return;
            taggedRun = run;
            taggedRequest = saved.session.requestId;
            taggedDeadline = saved.deadlineMs;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One thread and one queue slot with AbortPolicy: at most one task runs and one waits, and
        // any further submission throws RejectedExecutionException, which callers handle.
        executor = new ThreadPoolExecutor(
                1,
                1,
                30L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1),
                runnable -> {
                    final Thread thread = new Thread(runnable, "steam-auth-approval");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy()
        );
        // Published after the executor exists, so static callers never see an instance without
        // one.
        ACTIVE_SERVICE = new WeakReference<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent, as delivered on a sticky restart, is treated as a start.
        final String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopRequested();
            return START_NOT_STICKY;
        }
        if (!NexusAuthUiOperations.serviceStartAllowed()) return START_NOT_STICKY;
        final int run;
        synchronized (runLock) {
            // A repeated start during a live run returns without queuing a second poll.
            if (active.get()) return START_STICKY;
            active.set(true);
            run = generation + 1;
            generation = run;
            final NexusAuthUiOperations.Attempt attempt =
                    NexusAuthUiOperations.knownAttempt();
            // With no known attempt, taggedRun is 0. Any started run number is at least 1, so
            // retirePending cannot match until tagPending sets real tags.
            taggedRun = attempt == null ? 0 : run;
            taggedRequest = attempt == null ? "" : attempt.request();
            taggedDeadline = attempt == null ? 0L : attempt.deadline();
        }
        // Foreground is entered before the poll is queued, using the bootstrap notification.
        startForegroundSafely(AuthReturnNotifier.bootstrap(this));
        queuePoll(run);
        return START_STICKY;
    }

    /**
     * API 34 and later require a foreground service type. Both branches use AuthReturnNotifier's id,
     * the notification that removeForeground drops.
     */
    private void startForegroundSafely(final android.app.Notification note) {
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            startForeground(AuthReturnNotifier.NOTIFICATION_ID, note,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(AuthReturnNotifier.NOTIFICATION_ID, note);
        }
    }

    /**
     * Clearing the queue drops any waiting task, such as a queued locale refresh, before the poll
     * is submitted. With the slot free, a rejection comes mainly from a shut-down executor, and
     * the run then ends.
     */
    private void queuePoll(final int run) {
        synchronized (runLock) {
            if (!isCurrentRun(run)) return;
            if (executor instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) executor).getQueue().clear();
            }
            try {
                executor.execute(() -> pollPendingApproval(run));
            } catch (RejectedExecutionException ignored) {
                if (isCurrentRun(run)) finishWithoutPending();
            }
        }
    }

    /**
     * Runs on the worker thread. It stays in the loop until success, expiry, supersession or
     * retirement; any unexpected exception is recorded as "failed".
     */
    private void pollPendingApproval(final int run) {
        PendingAuthStore.SavedPendingAuth saved = null;
        try {
            if (!isCurrentRun(run)) return;
            // The stores and notifier are created on the first poll and reused by later runs of
            // this instance.
            if (pending == null) {
                pending = new PendingAuthStore(this);
                authStatus = new AuthAttemptStatusStore(this);
                notification = new AuthReturnNotifier(this);
            }
            if (!isCurrentRun(run)) return;
            notification.waiting();
            saved = pending.load(0L);
            if (saved == null) {
                postCurrent(run, this::finishWithoutPending);
                return;
            }
            // An attempt that expired before the first poll is cleared and recorded as "expired"
            // without contacting Steam.
            if (saved.deadlineMs <= System.currentTimeMillis()) {
                finishFailedAttempt(run, saved, "expired");
                return;
            }
            if (!NexusAuthUiOperations.permits(this, saved)) {
                postCurrent(run, this::finishWithoutPending);
                return;
            }
            tagPending(run, saved);
            AuthSession session = saved.session;
            long deadline = saved.deadlineMs;
            int failures = 0;
            while (isCurrentRun(run) && System.currentTimeMillis() < deadline) {
                // After failed polls, back off exponentially up to 30 s.
                final long interval = failures == 0
                        ? session.pollIntervalMs
                        : Math.min(30_000L, Math.max(1000L, session.pollIntervalMs)
                                * (1L << Math.min(5, failures)));
                // The wait is trimmed to the time left before the deadline, but sleepUntilNextPoll
                // still waits at least one second.
                if (!sleepUntilNextPoll(Math.min(
                        interval,
                        Math.max(1L, deadline - System.currentTimeMillis())
                ))) {
                    return;
                }
                if (!isCurrentRun(run)) return;
                if (System.currentTimeMillis() >= deadline) {
                    finishFailedAttempt(run, saved, "expired");
                    return;
                }
                final PendingAuthStore.SavedPendingAuth polled = saved;
                final AuthPollResult result;
                // The request's timeout is the time left, capped at 60 s and at least 1 ms.
                // checkAuthPoll is its check and throws IOException to abort, which lands in the
                // handler below.
                try (final AuthRequest request = new AuthRequest(
                    () -> checkAuthPoll(run, polled),
                    Math.max(1L, Math.min(60_000L, deadline - System.currentTimeMillis()))
                )) {
                    activePollAuth = request;
                    result = SteamAuthClients.create(request).poll(session);
                } catch (final IOException ignored) {
                    if (!isCurrentRun(run)) return;
                    // On I/O failure the stored attempt is reloaded. If it has gone or is no
                    // longer permitted, the run ends. If it changed, the loop switches to it with
                    // failures reset.
                    final PendingAuthStore.SavedPendingAuth current = pending.load(0L);
                    if (current == null || !NexusAuthUiOperations.permits(this, current)) {
                        postCurrent(run, this::finishWithoutPending);
                        return;
                    }
                    if (current.deadlineMs != saved.deadlineMs
                            || !current.session.requestId.equals(saved.session.requestId)
                            || !current.session.clientId.equals(session.clientId)) {
                        saved = current;
                        tagPending(run, current);
                        session = current.session;
                        deadline = current.deadlineMs;
                        failures = 0;
                    } else {
                        failures++;
                        // Reports "retrying" on the 1st, 3rd, 6th, 9th… consecutive failure, which
                        // limits status and notification churn.
                        if ((failures == 1 || failures % 3 == 0) && isCurrentRun(run)) {
                            authStatus.update(saved.deadlineMs, "retrying");
                            notification.retrying();
                        }
                    }
                    continue;
                } finally {
                    // Cleared in finally so that a later cancelPollAuth never closes a finished
                    // request.
                    activePollAuth = null;
                }
                if (!isCurrentRun(run)) return;
                // The server rotated the client id. It is saved only if the stored attempt is
                // still the one polled; otherwise another attempt owns the store and this run
                // ends.
                if (!result.newClientId.isEmpty()
                        && !result.newClientId.equals(session.clientId)) {
                    session = session.withClientId(result.newClientId);
                    if (!pending.updateIfCurrent(saved, session)) {
                        postCurrent(run, this::finishWithoutPending);
                        return;
                    }
                    saved = saved.withSession(session);
                }
                final PendingAuthStore.SavedPendingAuth observed = saved;
                if (isCurrentRun(run)) {
                    authStatus.update(
                            observed.deadlineMs,
                            result.hadRemoteInteraction ? "interacted" : "waiting"
                    );
                }
                // Success has two phases under SessionBoundary.EFFECTS: commit the tokens inside a
                // boundary change, then start the session with that change's epoch. Each phase
                // rechecks the run and the UI permit first.
                if (result.authenticated()) {
                    final SessionBoundary.Change change = SessionBoundary.begin();
                    final boolean completed;
                    final boolean autoStart;
                    SteamSessionStore.Snapshot credential = null;
                    try {
                        synchronized (SessionBoundary.EFFECTS) {
                            if (!isCurrentRun(run)
                                    || !NexusAuthUiOperations.permits(this, observed)) {
                                return;
                            }
                            // Commits only if the observed attempt is still stored. Otherwise the
                            // run re-polls whatever is stored now.
                            completed = pending.completeIfCurrent(observed, result.tokens);
                            if (completed) {
                                final SteamSessionStore committed = new SteamSessionStore(this);
                                final SteamSessionStore.Snapshot snapshot =
                                        committed.snapshot();
                                if (!isCurrentRun(run)
                                        || !NexusAuthUiOperations.permits(this, observed)) {
                                    // The run was retired after the commit, so the credential it
                                    // just wrote is cleared, but only if the store still holds
                                    // that snapshot.
                                    committed.clearIfCurrent(snapshot);
                                    return;
                                }
                                autoStart = new FarmSettingsStore(this).autoStart();
                                if (!isCurrentRun(run)
                                        || !NexusAuthUiOperations.permits(this, observed)) {
                                    committed.clearIfCurrent(snapshot);
                                    return;
                                }
                                credential = snapshot;
                            } else {
                                autoStart = false;
                            }
                        }
                    } finally {
                        if (change != null) change.close();
                    }
                    if (!completed) {
                        postCurrent(run, this::resumeCurrentPendingOrFinish);
                        return;
                    }
                    final long epoch = change.completedEpoch();
                    final boolean sessionStarted;
                    synchronized (SessionBoundary.EFFECTS) {
                        final SteamSessionStore store = new SteamSessionStore(this);
                        if (!isCurrentRun(run)
                                || !NexusAuthUiOperations.permits(this, observed)) {
                            // Rolling back also happens inside its own boundary change.
                            final SessionBoundary.Change retire = SessionBoundary.begin();
                            try {
                                store.clearIfCurrent(credential);
                            } finally {
                                if (retire != null) retire.close();
                            }
                            return;
                        }
                        // Another writer replaced the credential since the commit, so no session
                        // is started with it.
                        if (!store.isCurrent(credential)) {
                            postCurrent(run, this::finishWithoutPending);
                            return;
                        }
                        sessionStarted = startSteamSession(credential, epoch, autoStart);
                        authStatus.update(observed.deadlineMs, "success");
                        notification.returning();
                    }
                    // The final check runs on the main thread. If the session boundary has moved
                    // past this epoch, the run ends without the success flow.
                    postCurrent(run, () -> {
                        if (SessionBoundary.current(epoch)) {
                            completeSuccess(run, sessionStarted);
                        } else {
                            finishWithoutPending();
                        }
                    });
                    return;
                }
                failures = 0;
            }
            if (isCurrentRun(run)) finishFailedAttempt(run, saved, "expired");
        } catch (final Exception ignored) {
            finishFailedAttempt(run, saved, "failed");
        }
    }

    /**
     * Throws IOException to abort the request when the run is stale, past the deadline or no
     * longer permitted, or when the stored attempt differs in deadline, request id or client id.
     */
    private void checkAuthPoll(
        final int run,
        final PendingAuthStore.SavedPendingAuth observed
    ) throws Exception {
        if (!isCurrentRun(run) || System.currentTimeMillis() >= observed.deadlineMs) {
            throw new IOException("auth_poll_cancelled");
        }
        if (!NexusAuthUiOperations.permits(this, observed)) {
            throw new IOException("auth_ui_intent_cancelled");
        }
        // Re-tags on each check, so retirePending matches the attempt actually being polled.
        tagPending(run, observed);
        final PendingAuthStore.SavedPendingAuth current = pending.load(0L);
        if (current == null
                || current.deadlineMs != observed.deadlineMs
                || !current.session.requestId.equals(observed.session.requestId)
                || !current.session.clientId.equals(observed.session.clientId)) {
            throw new IOException("auth_poll_superseded");
        }
    }

    /**
     * Reads and clears the field, then closes the request, which aborts a poll running on the
     * worker.
     */
    private void cancelPollAuth() {
        final AuthRequest request = activePollAuth;
        activePollAuth = null;
        if (request != null) request.close();
    }

    private boolean isCurrentRun(final int run) {
        return active.get() && generation == run;
    }

    /**
     * The run is checked when the task executes on the main thread, not when it is posted.
     */
    private void postCurrent(final int run, final Runnable action) {
        main.post(() -> {
            if (isCurrentRun(run)) action.run();
        });
    }

    /**
     * Returns false when interrupted, as shutdownNow in onDestroy does, or when the service is no
     * longer active. The interrupt flag is restored.
     */
    private boolean sleepUntilNextPoll(final long delay) {
        try {
            Thread.sleep(Math.max(1_000L, delay));
            return active.get();
        } catch (final InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Keeps the run open while asking for NexusHomeActivity to be shown, and passes whether it
     * became visible on to finishSuccessfulAuth.
     */
    private void completeSuccess(final int run, final boolean sessionStarted) {
        SteamAuthReturnController.requestUntilVisible(
                this,
                NexusHomeActivity.class,
                main,
                () -> isCurrentRun(run),
                RETURN_MAX_ATTEMPTS,
                RETURN_VERIFY_DELAY_MS,
                visible -> {
                    if (isCurrentRun(run)) {
                        finishSuccessfulAuth(run, sessionStarted, visible);
                    }
                }
        );
    }

    private void finishSuccessfulAuth(
        final int run,
        final boolean sessionStarted,
        final boolean visible
    ) {
        if (!isCurrentRun(run)) return;
        cancelPollAuth();
        active.set(false);
        removeForeground();
        // The notification is cancelled only when the session service started and the home screen
        // is visible. Otherwise a success notification is shown instead.
        if (sessionStarted && visible) {
            notification.cancel();
        } else {
            notification.success();
        }
        stopSelf();
    }

    /**
     * autoStart picks the AUTOMATE action over START_SESSION. Any exception from building the
     * intent or starting the service yields false.
     */
    private boolean startSteamSession(
        final SteamSessionStore.Snapshot credential,
        final long epoch,
        final boolean autoStart
    ) {
        try {
            final Intent intent = ServiceAccountHandoff.intent(
                    getApplicationContext(),
                    credential,
                    epoch,
                    autoStart
                            ? "com.talnotia.skazkanexus.action.AUTOMATE"
                            : "com.talnotia.skazkanexus.action.START_SESSION"
            );
            startForegroundService(intent);
            return true;
        } catch (final Exception ignored) {
            return false;
        }
    }

    /**
     * Clears the stored attempt only if it is still the expected one, and records the outcome only
     * when that clear succeeded. If nothing was cleared, another attempt may be stored, so the run
     * polls again instead of failing.
     */
    private void finishFailedAttempt(
        final int run,
        final PendingAuthStore.SavedPendingAuth expected,
        final String outcome
    ) {
        if (!isCurrentRun(run)) return;
        boolean cleared = false;
        try {
            synchronized (SessionBoundary.EFFECTS) {
                if (isCurrentRun(run) && expected != null) {
                    final PendingAuthStore.SavedPendingAuth current = pending.load(0L);
                    if (NexusAuthUiOperations.sameAttempt(
                            current,
                            expected.session,
                            expected.deadlineMs
                    )) {
                        cleared = pending.clearIfCurrent(current);
                    }
                    if (cleared) {
                        authStatus.update(expected.deadlineMs, outcome);
                    }
                }
            }
        } catch (final Exception ignored) {
        }
        if (!isCurrentRun(run)) return;
        if (!cleared) {
            postCurrent(run, this::resumeCurrentPendingOrFinish);
            return;
        }
        postCurrent(run, () -> {
            final AuthReturnNotifier current = notification;
            if (current != null) current.failure();
            finishWithoutPending();
        });
    }

    /**
     * Reached only through postCurrent, so generation still equals the run being resumed.
     */
    private void resumeCurrentPendingOrFinish() {
        if (active.get()) {
            queuePoll(generation);
        } else {
            finishWithoutPending();
        }
    }

    /**
     * Ends the run without touching the stored attempt or showing a failure.
     */
    private void finishWithoutPending() {
        cancelPollAuth();
        active.set(false);
        removeForeground();
        stopSelf();
    }

    /**
     * Raising the generation makes the worker's next check fail, and clearing the queue drops a
     * poll that has not started.
     */
    private void stopRequested() {
        synchronized (runLock) {
            generation++;
            active.set(false);
            if (executor instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) executor).getQueue().clear();
            }
        }
        cancelPollAuth();
        removeForeground();
        stopSelf();
    }

    private void removeForeground() {
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * The static reference is cleared only if it still points here, so a newer instance is not
     * unpublished. shutdownNow interrupts a worker that is sleeping between polls.
     */
    @Override
    public void onDestroy() {
        if (ACTIVE_SERVICE.get() == this) {
            ACTIVE_SERVICE = new WeakReference<>(null);
        }
        generation++;
        cancelPollAuth();
        active.set(false);
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
