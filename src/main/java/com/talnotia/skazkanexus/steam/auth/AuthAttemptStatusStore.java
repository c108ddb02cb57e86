/*
 * Persists the state of one authorization attempt in app-private preferences, using the attempt's
 * deadline as its identity. start records a new deadline and resets the state to waiting. update
 * writes a new state only when the caller names the same deadline and the stored state is still
 * waiting, retrying or interacted, so a recorded outcome is never overwritten.
 */
package com.talnotia.skazkanexus.steam.auth;

import android.content.Context;
import android.content.SharedPreferences;

public final class AuthAttemptStatusStore {
    public static final String WAITING = "waiting";
    public static final String INTERACTED = "interacted";
    public static final String RETRYING = "retrying";
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    public static final String CANCELED = "canceled";
    public static final String EXPIRED = "expired";

    /**
     * Static so every instance, all reading the same preferences file, serializes its
     * read-check-write; commit writes synchronously, so the next reader sees the change.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;

    public AuthAttemptStatusStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("steam_auth_ui", Context.MODE_PRIVATE);
    }

    public void start(long deadline) {
        synchronized (LOCK) {
            prefs.edit().putLong("deadline", deadline).putString("state", WAITING).commit();
        }
    }

    public void update(long deadline, String state) {
        synchronized (LOCK) {
            // A stale caller is ignored: after start(1000), update(999, SUCCESS) changes nothing.
            if (prefs.getLong("deadline", 0L) != deadline) return;
            String local = state();
            if (!WAITING.equals(local) && !RETRYING.equals(local) && !INTERACTED.equals(local)) return;
            prefs.edit().putString("state", state).commit();
        }
    }

    public long deadline() { return prefs.getLong("deadline", 0L); }
    public String state() { return prefs.getString("state", ""); }
}
