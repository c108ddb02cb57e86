/*
 * Ties one screen's network work to the account, Steam region, app language and system locale
 * captured at construction, plus an absolute deadline. check fails once the request is cancelled,
 * the deadline passes, or any captured value no longer matches current settings. As a transfer
 * lifecycle it records the open connection, and watch registers extra abort actions. close, called
 * by the owner or the deadline timer, cancels once, disconnecting the connection and running every
 * abort. finish ends a completed request without aborting anything.
 */
package com.talnotia.skazkanexus.net;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ScreenNetworkRequest implements AutoCloseable, HttpTransferClient.ConnectionLifecycle {
    private static final long DEFAULT_TIMEOUT_MS = 60_000L;
    /**
     * Shared daemon timer that calls close on each instance at its deadline.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES =
            new ScheduledThreadPoolExecutor(1, r -> {
                Thread th = new Thread(r, "nexus-screen-deadline");
                th.setDaemon(true);
                return th;
            });
    static {
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    /**
     * These values are captured once and compared again by contextMatches on every check.
     */
    public final Context app;
    public final SteamSessionStore.Snapshot expected;
    public final String owner;
    public final String country;
    public final String language;
    public final String locale;
    private final SteamSessionStore session;
    private final long deadlineAtNanos;
    /**
     * Set only for public-facts requests; it lets a snapshot without tokens match while nobody is
     * signed in.
     */
    private final boolean allowNoAccount;
    private final List<Runnable> aborts = new ArrayList<>();
    /**
     * Pending close at the deadline; finish and close cancel it.
     */
    private volatile ScheduledFuture<?> deadline;
    /**
     * Guarded by this; null when no transfer is open or after finish or close.
     */
    private HttpURLConnection connection;
    private volatile boolean cancelled;

    /**
     * Gets a 60 second lifetime through the package-private timeout constructor.
     */
    public ScreenNetworkRequest(Context app, SteamSessionStore.Snapshot expected) {
        this(app, expected, DEFAULT_TIMEOUT_MS);
    }

    private ScreenNetworkRequest(
            Context app,
            SteamSessionStore.Snapshot expected,
            long deadlineAtNanos,
            boolean allowNoAccount) {
        this.allowNoAccount = allowNoAccount;
        this.deadlineAtNanos = deadlineAtNanos;
        this.app = app.getApplicationContext();
        this.expected = expected;
        session = new SteamSessionStore(this.app);
        owner = SteamAccountUtil.steamId(expected.tokens);
        country = SteamRegionPreferences.resolvedCountry(this.app);
        language = LanguagePreferences.language(this.app);
        locale = Locale.getDefault().toLanguageTag();
        // A deadline already past gives a zero delay, so close runs almost at once on the timer
        // thread.
        deadline = DEADLINES.schedule(
                this::close,
                Math.max(0, deadlineAtNanos - System.nanoTime()),
                TimeUnit.NANOSECONDS);
    }

    /**
     * Sits at the 60 second limit checkAdmissionDeadline accepts, so forPublicFacts takes it only
     * if called promptly.
     */
    public static long publicFactsDeadline() {
        return System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DEFAULT_TIMEOUT_MS);
    }

    public static ScreenNetworkRequest forPublicFacts(
            Context app,
            SteamSessionStore.Snapshot signedOut,
            long deadlineAtNanos) {
        if (app == null || signedOut == null) {
            throw new IllegalArgumentException("public_facts_original_context_required");
        }
        checkAdmissionDeadline(deadlineAtNanos, "public_facts_deadline");
        return new ScreenNetworkRequest(app, signedOut, deadlineAtNanos, true);
    }

    /**
     * Tokens are required so contextMatches compares the signed-in account rather than taking the
     * signed-out branch.
     */
    public static ScreenNetworkRequest forAccountRead(
            Context app,
            SteamSessionStore.Snapshot authenticated,
            long deadlineAtNanos) {
        if (app == null || authenticated == null || authenticated.tokens == null) {
            throw new IllegalArgumentException("account_read_original_session_required");
        }
        checkAdmissionDeadline(deadlineAtNanos, "account_read_deadline");
        return new ScreenNetworkRequest(app, authenticated, deadlineAtNanos, false);
    }

    private static void checkAdmissionDeadline(long deadlineAtNanos, String reason) {
        long remaining = deadlineAtNanos - System.nanoTime();
        // Accepts deadlines more than 0 and at most 60 seconds ahead.
        if (remaining <= 0 || remaining > TimeUnit.MILLISECONDS.toNanos(DEFAULT_TIMEOUT_MS)) {
            throw new IllegalArgumentException(reason);
        }
    }

    ScreenNetworkRequest(Context app, SteamSessionStore.Snapshot expected, long timeoutMillis) {
        this(app, expected, deadlineAfter(timeoutMillis), false);
    }

    private static long deadlineAfter(long timeoutMillis) {
        if (timeoutMillis <= 0) throw new IllegalArgumentException("screen_refresh_timeout");
        return System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    }

    public boolean contextMatches() {
        try {
            AuthTokens now = session.load();
            // With no expected tokens, the context matches only when allowNoAccount is set and
            // nobody is signed in. Otherwise the current Steam ID must match owner and
            // session.isCurrent must accept the snapshot.
            boolean accountMatches = expected.tokens == null
                    ? allowNoAccount && now == null
                    : owner.equals(SteamAccountUtil.steamId(now)) && session.isCurrent(expected);
            return accountMatches
                    && country.equals(SteamRegionPreferences.resolvedCountry(app))
                    && language.equals(LanguagePreferences.language(app))
                    && locale.equals(Locale.getDefault().toLanguageTag());
        } catch (Exception ignored) {
            return false;
        }
    }

    public void checkLifetime() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()
                || System.nanoTime() - deadlineAtNanos >= 0) {
            throw new IOException("screen_refresh_cancelled_or_deadline");
        }
    }

    public void check() throws IOException {
        checkLifetime();
        if (!contextMatches()) {
            throw new IOException("screen_refresh_context_changed");
        }
    }

    /**
     * Checks before and after storing, so a context change around the refresh is reported. It
     * throws if the new tokens carry a different Steam ID or refreshIfCurrent returns false.
     */
    public void refreshTokens(AuthTokens refreshed) throws Exception {
        if (expected.tokens == null) {
            throw new IOException("screen_refresh_authenticated_session_required");
        }
        check();
        if (!owner.equals(SteamAccountUtil.steamId(refreshed)) || !session.refreshIfCurrent(expected, refreshed)) {
            throw new IOException("screen_refresh_account_changed");
        }
        check();
    }

    /**
     * The abort runs outside the lock. If the request is already cancelled, it runs at once on the
     * caller's thread instead of being stored.
     */
    public void watch(Runnable abort) {
        boolean abortNow;
        synchronized (this) {
            abortNow = cancelled;
            if (!abortNow) aborts.add(abort);
        }
        if (abortNow) abort.run();
    }

    @Override
    public void beforeOpen(URI ignored) throws IOException {
        check();
    }

    @Override
    public void opened(URI ignored, HttpURLConnection opened) {
        synchronized (this) {
            // A connection opened after close is disconnected at once, so close cannot miss it.
            if (!cancelled) connection = opened;
            else TransportAbort.disconnect(opened);
        }
    }

    @Override
    public synchronized void closed(URI ignored, HttpURLConnection closed) {
        if (connection == closed) connection = null;
    }

    /**
     * For normal completion: stops the timer and forgets aborts and the connection, without
     * setting cancelled or running anything.
     */
    public void finish() {
        ScheduledFuture<?> future = deadline;
        if (future != null) future.cancel(false);
        synchronized (this) {
            aborts.clear();
            connection = null;
        }
    }

    @Override
    public void close() {
        List<Runnable> snapshot;
        HttpURLConnection opened;
        // Takes state under the lock and acts after releasing it, so abort callbacks that call
        // back into this object cannot deadlock. The cancelled test makes repeat calls no-ops.
        synchronized (this) {
            if (cancelled) return;
            cancelled = true;
            snapshot = List.copyOf(aborts);
            aborts.clear();
            opened = connection;
            connection = null;
        }
        ScheduledFuture<?> future = deadline;
        // Cancelling with false never interrupts, which matters when close is running on the timer
        // thread itself.
        if (future != null) future.cancel(false);
        if (opened != null) TransportAbort.disconnect(opened);
        for (Runnable abort : snapshot) {
            try {
                abort.run();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
