/*
 * Opens an authenticated Steam CM session over a TLS WebSocket and then serves it. connect tries
 * the directory's candidates in order, sends a refresh-token logon on each, and waits for the
 * logon response before building a session. After that, readFrame decodes incoming frames, closes
 * the session when a logoff arrives, and keeps the latest playing-state, which setGamesPlayed
 * consults as a send gate. The closed flag is shared by every send and read. close shuts the
 * socket at once, while closeAsync logs off in the background under a deadline.
 */
package com.talnotia.skazkanexus.steam;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazkanexus.steam.protocol.SteamCodec;
import com.talnotia.skazkanexus.steam.protocol.SteamFrame;
import com.talnotia.skazkanexus.steam.protocol.SteamLogonResponse;
import com.talnotia.skazkanexus.steam.protocol.SteamMessages;
import com.talnotia.skazkanexus.steam.protocol.SteamMulti;
import com.talnotia.skazkanexus.steam.ws.ConnectionAttempt;
import com.talnotia.skazkanexus.steam.ws.WebSocketTlsClient;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class SteamAuthenticatedSession implements AutoCloseable {
    /**
     * Single daemon thread that runs the force-close deadlines for closeAsync, so pending
     * deadlines never keep the JVM alive.
     */
    private static final ScheduledThreadPoolExecutor CLOSE_DEADLINES =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "steam-close-deadline");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * At most two daemon threads, none kept after 30 s idle, with room for 32 queued graceful
     * closes; once both threads are busy and the queue is full, execute throws
     * RejectedExecutionException, which closeAsync handles by closing at once.
     */
    private static final ThreadPoolExecutor CLOSERS = new ThreadPoolExecutor(
            0, 2, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32),
            runnable -> {
                Thread thread = new Thread(runnable, "steam-graceful-close");
                thread.setDaemon(true);
                return thread;
            });

    static {
        // Cancelled deadlines leave the scheduler queue right away instead of staying until their
        // delay passes, so a graceful close that ends early leaves nothing queued.
        CLOSE_DEADLINES.setRemoveOnCancelPolicy(true);
    }

    public final CmServer server;
    public final SteamLogonResponse logon;
    private final WebSocketTlsClient ws;
    /**
     * Both close and closeAsync set this, and every send gate and ensureOpen reads it, so after
     * either close this class sends no further gated frame.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Volatile because readFrame replaces it while other threads read it through playingBlocked,
     * for instance inside the setGamesPlayed gate; it starts unblocked with app id 0.
     */
    private volatile SteamMessages.PlayingSessionState playingState =
            new SteamMessages.PlayingSessionState(false, 0L);

    private SteamAuthenticatedSession(CmServer server, WebSocketTlsClient ws,
                                      SteamLogonResponse logon) {
        this.server = server;
        this.ws = ws;
        this.logon = logon;
    }

    public boolean playingBlocked() { return playingState.blocked; }
    public long playingAppId() { return playingState.appId; }

    /**
     * Uses its own 30 000 ms attempt; complete is called only after a session is built, and the
     * attempt is closed either way when the try block ends.
     */
    public static SteamAuthenticatedSession connect(AuthTokens tokens) throws Exception {
        try (ConnectionAttempt attempt = new ConnectionAttempt(30_000L)) {
            SteamAuthenticatedSession session = connect(tokens, attempt);
            attempt.complete();
            return session;
        }
    }

    /**
     * Uses the given tokens as a fixed token source and always admits them.
     */
    public static SteamAuthenticatedSession connect(AuthTokens tokens,
                                                    ConnectionAttempt attempt) throws Exception {
        return connect(tokens, attempt, () -> tokens, () -> true);
    }

    /**
     * Runs the whole candidate loop inside attempt.execute, so every step shares that attempt.
     */
    public static SteamAuthenticatedSession connect(
            AuthTokens tokens, ConnectionAttempt attempt,
            Callable<AuthTokens> tokenSource,
            BooleanSupplier credentialAdmission) throws Exception {
        return attempt.execute(() -> connectInternal(
                tokens, attempt, tokenSource, credentialAdmission));
    }

    private static SteamAuthenticatedSession connectInternal(
            AuthTokens tokens, ConnectionAttempt attempt,
            Callable<AuthTokens> tokenSource,
            BooleanSupplier credentialAdmission) throws Exception {
        if (tokens == null || !tokens.isUsable()) throw new IllegalArgumentException("tokens");
        Exception last = null;
        // Returns the first session that logs on. A CancellationException or a logon rejection
        // stops the loop at once, while any other failure is kept and the next candidate is tried.
        for (CmServer server : new CmDirectoryClient().fetchCandidates(3, attempt)) {
            try { return connectCandidate(
                    tokens, server, attempt, tokenSource, credentialAdmission); }
            catch (CancellationException stale) { throw stale; }
            catch (SteamLogonRejectedException rejected) { throw rejected; }
            catch (Exception e) { last = e; }
        }
        // When every candidate failed, the last failure is rethrown; an empty candidate list gives
        // the IllegalStateException below.
        if (last != null) throw last;
        throw new IllegalStateException("No Steam CM candidate");
    }

    private static SteamAuthenticatedSession connectCandidate(
            AuthTokens tokens, CmServer server, ConnectionAttempt attempt,
            Callable<AuthTokens> tokenSource,
            BooleanSupplier credentialAdmission) throws Exception {
        WebSocketTlsClient socket = WebSocketTlsClient.connect(server.endpoint, attempt);
        try {
            sendAuthorizedLogon(
                    socket, tokens, attempt, tokenSource, credentialAdmission);
            // Reads at most 12 frames and skips those that carry no logon response. The deadline
            // is checked before each blocking read, and after 12 unrelated frames the logon counts
            // as timed out.
            for (int i = 0; i < 12; i++) {
                attempt.remainingMillis(15_000);
                SteamFrame frame = SteamCodec.decode(socket.readBinary());
                // A fresh expansion budget for each frame is shared by all nested multi frames
                // inside it.
                SteamLogonResponse response = findLogon(
                        frame, 0, new SteamMulti.ExpansionBudget());
                if (response == null) continue;
                // A non-OK result ends the whole connect, not only this candidate, because
                // connectInternal rethrows this exception type.
                if (!response.isOk()) throw new SteamLogonRejectedException(response.result);
                return new SteamAuthenticatedSession(server, socket, response);
            }
            throw new IllegalStateException("Steam logon response timeout");
        } catch (Exception e) {
            try { socket.close(); } catch (Exception ignored) {}
            throw e;
        }
    }

    private static void sendAuthorizedLogon(
            WebSocketTlsClient socket, AuthTokens tokens, ConnectionAttempt attempt,
            Callable<AuthTokens> tokenSource,
            BooleanSupplier credentialAdmission) throws Exception {
        // Up to three rounds. In each round the tokens are fetched again and must still be usable
        // and carry the same steam id; otherwise the whole connect is cancelled.
        for (int attemptIndex = 0; attemptIndex < 3; attemptIndex++) {
            attempt.remainingMillis(Integer.MAX_VALUE);
            AuthTokens current = tokenSource.call();
            if (current == null || !current.isUsable()
                    || !tokens.steamId.equals(current.steamId)) {
                throw new CancellationException("cm_credentials_context_changed");
            }
            attempt.remainingMillis(Integer.MAX_VALUE);
            // A closed admission skips the round without sending, and three skipped rounds end in
            // the cancellation below.
            if (!credentialAdmission.getAsBoolean()) continue;
            AtomicBoolean admitted = new AtomicBoolean();
            try {
                socket.sendBinary(SteamMessages.authorizedLogonFrame(
                        parseSteamId(current.steamId), current.refreshToken), () -> {
                    if (!credentialAdmission.getAsBoolean()) return false;
                    try {
                        attempt.remainingMillis(Integer.MAX_VALUE);
                    } catch (IOException expired) {
                        return false;
                    }
                    admitted.set(true);
                    return true;
                });
                return;
            } catch (Exception e) {
                // A failure after the gate passed, or while admission is still open, is rethrown.
                // Only a failure with admission closed and the gate never passed leads to another
                // round.
                if (admitted.get() || credentialAdmission.getAsBoolean()) throw e;
            }
        }
        throw new CancellationException("cm_credentials_admission_retired");
    }

    public void setGamesPlayed(int... appIds) throws Exception {
        setGamesPlayed(() -> true, appIds);
    }

    /**
     * The gate passed to sendBinary returns false once the session is closed, while readFrame's
     * latest state reports playing blocked, or when the caller's authority is withdrawn.
     */
    public void setGamesPlayed(BooleanSupplier authority, int... appIds) throws Exception {
        ensureOpen();
        ws.sendBinary(SteamMessages.gamesPlayedFrame(logon.steamId, logon.sessionId, appIds),
                () -> !closed.get() && !playingBlocked() && authority.getAsBoolean());
    }

    public void heartbeat() throws Exception {
        ensureOpen();
        ws.sendBinary(SteamMessages.heartbeatFrame(logon.steamId, logon.sessionId), () -> !closed.get());
    }

    /**
     * The frame, including nested multi frames, is first searched for a logoff. If one is found,
     * the session closes and SteamLoggedOffException carries the result code, so no frame is
     * returned. Otherwise a contained playing-state replaces the stored one, and a frame without
     * one leaves it unchanged.
     */
    public SteamFrame readFrame() throws Exception {
        ensureOpen();
        SteamFrame frame = SteamCodec.decode(ws.readBinary());
        Integer loggedOff = findLoggedOff(frame, 0, new SteamMulti.ExpansionBudget());
        if (loggedOff != null) {
            try { close(); } catch (Exception ignored) {}
            throw new SteamLoggedOffException(loggedOff);
        }
        SteamMessages.PlayingSessionState playing =
                findPlayingState(frame, 0, new SteamMulti.ExpansionBudget());
        if (playing != null) playingState = playing;
        return frame;
    }

    @Override
    public void close() throws Exception { closed.set(true); ws.close(); }

    public void closeAsync(long milliseconds) {
        // Only the first call to close or closeAsync gets past this, so closeAsync after close
        // does nothing. Example: closeAsync(0) schedules the force close 1 ms later, and that
        // close may well come before the logoff is sent.
        if (!closed.compareAndSet(false, true)) return;
        // Force-closes the socket if the graceful logoff does not finish in time.
        ScheduledFuture<?> deadline = CLOSE_DEADLINES.schedule(() -> {
            try { ws.close(); } catch (Exception ignored) {}
        }, Math.max(1L, milliseconds), TimeUnit.MILLISECONDS);
        try {
            // Sends the logoff and close frames, then always closes the socket and cancels the
            // deadline, whichever step fails. The ungated sendBinary is used because the gates
            // elsewhere check closed, which is already set here.
            CLOSERS.execute(() -> {
                try {
                    ws.sendBinary(SteamMessages.logoffFrame(logon.steamId, logon.sessionId));
                    ws.sendClose();
                } catch (Exception ignored) {
                } finally {
                    try {
                        ws.close();
                    } catch (Exception ignored) {
                    } finally {
                        deadline.cancel(false);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            try {
                ws.close();
            } catch (Exception ignored) {
            }
            deadline.cancel(false);
        }
    }

    private void ensureOpen() {
        if (closed.get()) throw new IllegalStateException("session closed");
    }

    /**
     * Null, empty or non-numeric ids become 0 instead of failing.
     */
    private static long parseSteamId(String value) {
        try { return value == null || value.isEmpty() ? 0L : Long.parseLong(value); }
        catch (NumberFormatException e) { return 0L; }
    }

    /**
     * Expands frames with emsg 1 through SteamMulti.expand down to depth 4, with all children
     * sharing one budget. Unlike the two finders below, it keeps the last match, so the newest
     * state wins when a multi holds several.
     */
    private static SteamMessages.PlayingSessionState findPlayingState(
            SteamFrame frame, int depth,
            SteamMulti.ExpansionBudget budget) throws Exception {
        if (depth > 4) throw new IllegalArgumentException("Nested Multi depth");
        if (frame.emsg == 9600) return SteamMessages.parsePlayingSessionState(frame);
        SteamMessages.PlayingSessionState last = null;
        if (frame.emsg == 1) {
            for (SteamFrame child : SteamMulti.expand(frame, budget, depth)) {
                SteamMessages.PlayingSessionState nested =
                        findPlayingState(child, depth + 1, budget);
                if (nested != null) last = nested;
            }
        }
        return last;
    }

    /**
     * Returns the first logoff result found, searching nested multi frames depth first; nesting
     * deeper than 4 throws.
     */
    private static Integer findLoggedOff(
            SteamFrame frame, int depth, SteamMulti.ExpansionBudget budget) throws Exception {
        if (depth > 4) throw new IllegalArgumentException("Nested Multi depth");
        if (frame.emsg == 757) return SteamMessages.parseLoggedOffResult(frame);
        if (frame.emsg == 1) {
            for (SteamFrame child : SteamMulti.expand(frame, budget, depth)) {
                Integer code = findLoggedOff(child, depth + 1, budget);
                if (code != null) return code;
            }
        }
        return null;
    }

    /**
     * Same search as findLoggedOff, applied to the logon response with emsg 751.
     */
    static SteamLogonResponse findLogon(
            SteamFrame frame, int depth, SteamMulti.ExpansionBudget budget) throws Exception {
        if (depth > 4) throw new IllegalArgumentException("Nested Multi depth");
        if (frame.emsg == 751) return SteamMessages.parseLogonResponse(frame);
        if (frame.emsg == 1) {
            for (SteamFrame child : SteamMulti.expand(frame, budget, depth)) {
                SteamLogonResponse nested = findLogon(child, depth + 1, budget);
                if (nested != null) return nested;
            }
        }
        return null;
    }
}
