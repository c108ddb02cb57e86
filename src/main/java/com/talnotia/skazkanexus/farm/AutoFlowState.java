/*
 * Works out where the dashboard's automatic flow stands, from one snapshot of the session, the
 * discovery and the farm, and what its one primary button does there. The order of Stage is the
 * order MainActivity.retryAutoFlowNow dispatches on: sign-in, the two connection stages, the three
 * passive ones, queueing, then paused, idle and stopped, then waiting and attention. Also the
 * automation bar's value for a stage, the time of the next discovery and when a connection
 * attempt counts as stuck.
 */
package com.talnotia.skazkanexus.farm;

public final class AutoFlowState {
    /** An intermediate connection state older than this counts as stuck. */
    static final long CONNECTION_TIMEOUT_MS = 120_000L;
    /** A finished discovery is run again after this long. */
    static final long REDISCOVERY_MS = 6L * 60L * 60L * 1000L;

    public enum Stage {
        NEED_AUTH,
        CONNECTING,
        RECONNECTING,
        DISCOVERING,
        FARMING_REFRESHING,
        FARMING,
        QUEUEING,
        PAUSED,
        IDLE,
        STOPPED,
        WAITING,
        ATTENTION
    }

    public enum Action {
        SIGN_IN,
        CHECK_NOW,
        RETRY,
        START,
        PAUSE,
        RESUME,
        WAIT
    }

    private AutoFlowState() {}

    /**
     * Signed out or a sign-in demand comes first, then a session conflict, another client playing
     * or a stuck connection, then the connection states. Connected, the farm mode decides PAUSED
     * and STOPPED, then a discovery (with games still played: FARMING_REFRESHING), farming, an
     * error, a queue not yet applied, and a finished discovery with nothing to farm. A session
     * that is not running is waiting when it is wanted and otherwise follows the farm mode.
     */
    public static Stage resolve(boolean saved, boolean desired, String serviceState, boolean discovering,
            FarmMode mode, boolean farming, boolean queueEmpty, long lastDiscoveryAt,
            String effectiveError, long stateChangedAt, long now) {
        String state = serviceState == null ? "stopped" : serviceState;
        boolean error = effectiveError != null && !effectiveError.isBlank();
        if (!saved || "auth_required".equals(state)) return Stage.NEED_AUTH;
        if ("session_conflict".equals(state) || "playing_blocked".equals(state)
                || connectionTimedOut(state, stateChangedAt, now)) return Stage.ATTENTION;
        switch (state) {
            case "starting", "connecting", "restoring", "activating" -> {
                return Stage.CONNECTING;
            }
            case "reconnecting", "interrupted", "restore_pending" -> {
                return Stage.RECONNECTING;
            }
            case "connected" -> {
                if (mode == FarmMode.PAUSED) return Stage.PAUSED;
                if (mode == FarmMode.STOPPED) return Stage.STOPPED;
                if (discovering) return farming ? Stage.FARMING_REFRESHING : Stage.DISCOVERING;
                if (farming) return Stage.FARMING;
                if (error) return Stage.ATTENTION;
                if (!queueEmpty) return Stage.QUEUEING;
                return lastDiscoveryAt > 0L ? Stage.IDLE : Stage.WAITING;
            }
            default -> {
                if (error) return Stage.ATTENTION;
                if (desired) return Stage.WAITING;
                return mode == FarmMode.PAUSED ? Stage.PAUSED : Stage.STOPPED;
            }
        }
    }

    public static Action primaryAction(Stage stage) {
        return switch (stage) {
            case NEED_AUTH -> Action.SIGN_IN;
            case CONNECTING, DISCOVERING -> Action.WAIT;
            case RECONNECTING, QUEUEING, ATTENTION -> Action.RETRY;
            case FARMING, FARMING_REFRESHING -> Action.PAUSE;
            case PAUSED -> Action.RESUME;
            case STOPPED -> Action.START;
            case IDLE, WAITING -> Action.CHECK_NOW;
        };
    }

    /** Only a start or connect that has lasted longer than the timeout; reconnects have backoff. */
    public static boolean connectionTimedOut(String state, long stateChangedAt, long now) {
        boolean intermediate = "starting".equals(state) || "connecting".equals(state)
                || "restoring".equals(state) || "activating".equals(state);
        return intermediate && stateChangedAt > 0L && now - stateChangedAt > CONNECTION_TIMEOUT_MS;
    }

    /**
     * 0 before the flow starts, 25 while the session gets ready, 25 to 50 through a discovery by
     * its page percent, 75 while a queue is applied or paused, 100 while farming or when nothing
     * is left to farm.
     */
    public static int progress(Stage stage, int scanPercent) {
        return switch (stage) {
            case NEED_AUTH, STOPPED -> 0;
            case CONNECTING, RECONNECTING, WAITING, ATTENTION -> 25;
            case DISCOVERING -> 25 + Math.max(0, Math.min(100, scanPercent)) / 4;
            case QUEUEING, PAUSED -> 75;
            case FARMING, FARMING_REFRESHING, IDLE -> 100;
        };
    }

    /** A pending attempt's time, else the last discovery plus the rediscovery interval, else 0 (now). */
    public static long nextDiscoveryAt(long nextAttemptAt, long lastDiscoveryAt) {
        if (nextAttemptAt > 0L) return nextAttemptAt;
        return lastDiscoveryAt > 0L ? lastDiscoveryAt + REDISCOVERY_MS : 0L;
    }
}
