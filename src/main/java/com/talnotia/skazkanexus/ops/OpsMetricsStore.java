/*
 * Keeps per-key success counters and last-success times in a private SharedPreferences file. Reads
 * clamp negative stored values to zero. Each method is synchronized on this instance only, so an
 * increment's read and write happen as one step for callers sharing this object.
 */
package com.talnotia.skazkanexus.ops;

import android.content.Context;
import android.content.SharedPreferences;

public final class OpsMetricsStore {
    private static final String PREFS = "ops-metrics-v1";
    private final SharedPreferences prefs;

    public OpsMetricsStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized void increment(String key) {
        int value = Math.max(0, prefs.getInt(key, 0));
        // apply() writes to disk asynchronously, but a later read through the same preferences
        // object sees the new value at once.
        prefs.edit().putInt(key, value + 1).apply();
    }

    public synchronized int count(String key) {
        return Math.max(0, prefs.getInt(key, 0));
    }

    public synchronized void setLastSuccess(String key, long time) {
        // The timestamp is stored beside the counter under key + ".lastSuccess". A negative time
        // is stored as 0.
        prefs.edit().putLong(key + ".lastSuccess", Math.max(0, time)).apply();
    }

    public synchronized long lastSuccess(String key) {
        return Math.max(0, prefs.getLong(key + ".lastSuccess", 0));
    }
}
