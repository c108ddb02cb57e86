/*
 * Persists the session service's lifecycle in one private SharedPreferences file: whether a
 * session is wanted and for which owner, the current state string with its change time, connection
 * and heartbeat times, the reconnect schedule and the last error. All writes are serialised on one
 * process-wide lock. Owner intent is committed synchronously and throws on failure, while runtime
 * fields are written with apply. A desired flag with no owner counts as no intent: desired() is
 * false, and state, next reconnect and attempt read as stopped and zero. Listeners let other
 * components react to any key change.
 */
package com.talnotia.skazkanexus.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.BooleanSupplier;

/** Small persisted source of truth for the service lifecycle. */
public final class SessionStateStore {
    private static final String PREFS = "steam-session-service-v1";
    private static final String DESIRED = "desired";
    private static final String DESIRED_OWNER = "desired_owner";
    private static final String STATE = "state";
    private static final String STATE_CHANGED_AT = "state_changed_at";
    private static final String LAST_CONNECTED_AT = "last_connected_at";
    private static final String LAST_HEARTBEAT_AT = "last_heartbeat_at";
    private static final String NEXT_RECONNECT_AT = "next_reconnect_at";
    private static final String RECONNECT_ATTEMPT = "reconnect_attempt";
    private static final String LAST_ERROR = "last_error";
    /**
     * Static, so every instance in the process serialises its writes on the same lock.
     */
    private static final Object STATE_LOCK = new Object();

    private final SharedPreferences prefs;

    public SessionStateStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * True only when the flag is set and an owner is recorded.
     */
    public boolean desired() {
        return prefs.getBoolean(DESIRED, false)
                && !prefs.getString(DESIRED_OWNER, "").isEmpty();
    }

    /**
     * Changes only the flag; any recorded owner stays.
     */
    public void setDesired(boolean value) {
        synchronized (STATE_LOCK) {
            prefs.edit().putBoolean(DESIRED, value).commit();
        }
    }

    /** Whether a session is desired and recorded for the given owner. */
    public boolean desiredForOwner(String owner) {
        // A null or blank owner never matches, even if intent is recorded.
        return owner != null && !owner.isBlank()
                && desired()
                && owner.equals(prefs.getString(DESIRED_OWNER, ""));
    }

    /**
     * Written with commit so the intent is on disk before this returns, and a failed write throws.
     * A null owner is stored as "", which makes the intent unattributed.
     */
    public void setDesiredForOwner(String owner, boolean value) {
        synchronized (STATE_LOCK) {
            if (!prefs.edit()
                    .putBoolean(DESIRED, value)
                    .putString(DESIRED_OWNER, owner == null ? "" : owner)
                    .commit()) {
                throw new IllegalStateException("session_intent_commit_failed");
            }
        }
    }

    private boolean unattributedIntent() {
        return prefs.getBoolean(DESIRED, false)
                && prefs.getString(DESIRED_OWNER, "").isEmpty();
    }

    /**
     * Falls back to "stopped" both when nothing is stored and when the intent has no owner.
     */
    public String state() {
        return unattributedIntent()
                ? "stopped"
                : prefs.getString(STATE, "stopped");
    }

    /**
     * A null value is stored as "", and every call stamps the change time.
     */
    public void setState(String value) {
        synchronized (STATE_LOCK) {
            prefs.edit()
                    .putString(STATE, value == null ? "" : value)
                    .putLong(STATE_CHANGED_AT, System.currentTimeMillis())
                    .apply();
        }
    }

    public long stateChangedAt() {
        // Negative stored times read as 0, as in the other time getters.
        return Math.max(0L, prefs.getLong(STATE_CHANGED_AT, 0L));
    }

    public String lastError() {
        return prefs.getString(LAST_ERROR, "");
    }

    public void setLastError(String value) {
        synchronized (STATE_LOCK) {
            prefs.edit().putString(LAST_ERROR, value == null ? "" : value).apply();
        }
    }

    public long lastConnectedAt() {
        return Math.max(0L, prefs.getLong(LAST_CONNECTED_AT, 0L));
    }

    public long lastHeartbeatAt() {
        return Math.max(0L, prefs.getLong(LAST_HEARTBEAT_AT, 0L));
    }

    public long nextReconnectAt() {
        return unattributedIntent() ? 0L
                : Math.max(0L, prefs.getLong(NEXT_RECONNECT_AT, 0L));
    }

    public int reconnectAttempt() {
        return unattributedIntent() ? 0
                : Math.max(0, prefs.getInt(RECONNECT_ATTEMPT, 0));
    }

    /**
     * One edit resets the reconnect schedule, attempt and error together with the connected state,
     * so readers never see a connected state with a pending retry.
     */
    public void markConnected(long now) {
        synchronized (STATE_LOCK) {
            prefs.edit()
                    .putLong(LAST_CONNECTED_AT, now)
                    .putLong(LAST_HEARTBEAT_AT, now)
                    .putLong(STATE_CHANGED_AT, now)
                    .putLong(NEXT_RECONNECT_AT, 0L)
                    .putInt(RECONNECT_ATTEMPT, 0)
                    .putString(LAST_ERROR, "")
                    .putString(STATE, "connected")
                    .apply();
        }
    }

    public void markHeartbeat(long now) {
        synchronized (STATE_LOCK) {
            prefs.edit().putLong(LAST_HEARTBEAT_AT, Math.max(0L, now)).apply();
        }
    }

    /**
     * The next attempt is never scheduled before now; a past at becomes the current time, and a
     * negative attempt becomes 0.
     */
    public void markReconnect(int attempt, long at, String error) {
        synchronized (STATE_LOCK) {
            long now = System.currentTimeMillis();
            prefs.edit()
                    .putString(STATE, "reconnecting")
                    .putLong(STATE_CHANGED_AT, now)
                    .putLong(NEXT_RECONNECT_AT, Math.max(now, at))
                    .putInt(RECONNECT_ATTEMPT, Math.max(0, attempt))
                    .putString(LAST_ERROR, error == null ? "" : error)
                    .apply();
        }
    }

    /**
     * Same as the three-argument form with the reason "account_changed".
     */
    public void retireIntermediateForOwner(
            String owner,
            BooleanSupplier workerStopped) {
        retireIntermediateForOwner(
                owner,
                workerStopped,
                "account_changed");
    }

    /**
     * Marks the state interrupted only when the owner matches the recorded owner, the worker
     * reports stopped, and the state is starting, connecting, restoring or activating. For the
     * reason "local_activation_timeout", connected and playing_blocked also qualify. The worker
     * check runs only after the owner check passes, inside the lock. The reason is stored as the
     * last error.
     */
    public void retireIntermediateForOwner(
            String owner,
            BooleanSupplier workerStopped,
            String reason) {
        synchronized (STATE_LOCK) {
            String state = prefs.getString(
                    STATE, "stopped");
            if (owner == null || owner.isBlank()
                    || !owner.equals(prefs.getString(DESIRED_OWNER, ""))
                    || !workerStopped.getAsBoolean()
                    || !("starting".equals(state)
                    || "connecting".equals(state)
                    || "restoring".equals(state)
                    || "activating".equals(state)
                    || ("local_activation_timeout"
                    .equals(reason)
                    && ("connected".equals(state)
                    || "playing_blocked".equals(
                    state))))) {
                return;
            }
            prefs.edit()
                    .putString(STATE, "interrupted")
                    .putString(LAST_ERROR, reason)
                    .putLong(STATE_CHANGED_AT, System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * Resets only the runtime fields; the desired intent, its owner and the connection and
     * heartbeat times are left as they were.
     */
    public void clearRuntimeState() {
        synchronized (STATE_LOCK) {
            prefs.edit()
                    .putString(STATE, "stopped")
                    .putLong(STATE_CHANGED_AT, System.currentTimeMillis())
                    .putLong(NEXT_RECONNECT_AT, 0L)
                    .putInt(RECONNECT_ATTEMPT, 0)
                    .putString(LAST_ERROR, "")
                    .apply();
        }
    }
}
