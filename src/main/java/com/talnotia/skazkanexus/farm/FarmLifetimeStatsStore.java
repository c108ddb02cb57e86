/*
 * Keeps one account's lifetime farming totals: games processed and completed, cards observed, time
 * spent farming, retries and errors. They live in the account's copy of "farm-lifetime-stats-v1";
 * the shared file of that name is the device archive that the history screen shows, and
 * FarmAccountPreferences copies it once into the account's file when it belongs to that account,
 * so the key names match it. The farming clock runs from startClock to pauseClock, and a snapshot
 * adds the time of a clock still running. The completed and drop counts given to the constructor
 * are floors for the snapshot, so it never shows fewer than the history counters it is shown with.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

public final class FarmLifetimeStatsStore {
    static final String BASE = "farm-lifetime-stats-v1";
    private static final String PROCESSED = "processed";
    private static final String COMPLETED = "completed";
    private static final String CARDS = "cards";
    private static final String FARMING_MS = "farming_ms";
    private static final String RETRIES = "retries";
    private static final String ERRORS = "errors";
    private static final String CLOCK_STARTED_AT = "clock_started_at";

    private final FarmAccountFile file;
    private final long completed;
    private final long drops;

    public FarmLifetimeStatsStore(Context context, long completed, long drops, String owner) {
        file = new FarmAccountFile(context, BASE, owner);
        this.completed = completed;
        this.drops = drops;
    }

    /** All zero unless owner is the account this store's file belongs to. */
    public Snapshot snapshot(String owner, long now) {
        SharedPreferences p = file.prefs();
        if (owner == null || owner.isEmpty() || !owner.equals(file.ownerSteamId())) {
            return new Snapshot(0L, 0L, 0L, 0L, 0L, 0L);
        }
        long started = p.getLong(CLOCK_STARTED_AT, 0L);
        return new Snapshot(
                p.getLong(PROCESSED, 0L),
                Math.max(completed, p.getLong(COMPLETED, 0L)),
                Math.max(drops, p.getLong(CARDS, 0L)),
                p.getLong(FARMING_MS, 0L) + (started > 0L ? Math.max(0L, now - started) : 0L),
                p.getLong(RETRIES, 0L),
                p.getLong(ERRORS, 0L));
    }

    /** Starts the farming clock unless it already runs. */
    public void startClock(long now) {
        SharedPreferences p = file.prefs();
        if (p.getLong(CLOCK_STARTED_AT, 0L) <= 0L) p.edit().putLong(CLOCK_STARTED_AT, now).commit();
    }

    /** Adds the running clock's time to the total and stops it; false when that was not saved. */
    public boolean pauseClock(long now) {
        SharedPreferences p = file.prefs();
        long started = p.getLong(CLOCK_STARTED_AT, 0L);
        if (started <= 0L) return true;
        return p.edit().putLong(FARMING_MS, p.getLong(FARMING_MS, 0L) + Math.max(0L, now - started))
                .putLong(CLOCK_STARTED_AT, 0L).commit();
    }

    public void addProcessed(int games) {
        add(PROCESSED, games);
    }

    public void addRetry() {
        add(RETRIES, 1L);
    }

    public void addError() {
        add(ERRORS, 1L);
    }

    /** Used by FarmDropObservationJournal inside its staged edit. */
    void addDrops(long cards, long completedGames) {
        SharedPreferences p = file.prefs();
        p.edit().putLong(CARDS, p.getLong(CARDS, 0L) + cards)
                .putLong(COMPLETED, p.getLong(COMPLETED, 0L) + completedGames).commit();
    }

    private void add(String key, long amount) {
        SharedPreferences p = file.prefs();
        p.edit().putLong(key, p.getLong(key, 0L) + amount).commit();
    }

    /** Lifetime totals at one moment; equal when every total is. */
    public static final class Snapshot {
        public final long processed;
        public final long completed;
        public final long cards;
        public final long farmingMs;
        public final long retries;
        public final long errors;

        Snapshot(long processed, long completed, long cards, long farmingMs, long retries, long errors) {
            this.processed = processed;
            this.completed = completed;
            this.cards = cards;
            this.farmingMs = farmingMs;
            this.retries = retries;
            this.errors = errors;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Snapshot other && processed == other.processed
                    && completed == other.completed && cards == other.cards
                    && farmingMs == other.farmingMs && retries == other.retries
                    && errors == other.errors;
        }

        @Override
        public int hashCode() {
            return Objects.hash(processed, completed, cards, farmingMs, retries, errors);
        }
    }
}
