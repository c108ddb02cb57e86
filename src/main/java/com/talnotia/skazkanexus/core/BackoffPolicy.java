/*
 * Computes retry delays that double from 1 second per attempt, capped at 60 seconds, with a
 * repeatable jitter derived from the caller's seed.
 */
package com.talnotia.skazkanexus.core;

public final class BackoffPolicy {
    private static final long BASE_MS = 1_000L;
    private static final long MAX_MS = 60_000L;

    private BackoffPolicy() {}

    public static long delayMs(int attempt, long seed) {
        int safeAttempt = Math.max(0, Math.min(attempt, 10));
        // Example: attempt 3 gives 8000 ms and a range of 2000, so the result falls in 7000..8999.
        // Attempts above 10 are clamped, and the cap holds them at 60000.
        long exponential = Math.min(MAX_MS, BASE_MS << safeAttempt);
        long jitterRange = Math.max(1L, exponential / 4L);
        long jitter = Math.floorMod(seed * 1_103_515_245L + 12_345L, jitterRange);
        return Math.min(MAX_MS, exponential - jitterRange / 2L + jitter);
    }
}
