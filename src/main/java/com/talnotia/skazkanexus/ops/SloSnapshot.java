/*
 * Holds one immutable success-rate reading built from attempt, success and failure counts, all
 * clamped to zero or more.
 */
package com.talnotia.skazkanexus.ops;

public final class SloSnapshot {
    public final int attempts;
    public final int successes;
    public final int failures;
    public final double successRate;

    public SloSnapshot(int attempts, int successes, int failures) {
        this.attempts = Math.max(0, attempts);
        this.successes = Math.max(0, successes);
        this.failures = Math.max(0, failures);
        // Dividing by at least 1 keeps zero attempts from dividing by zero; 9 successes over 10
        // attempts gives 0.9.
        successRate = (double) this.successes / Math.max(1, this.attempts);
    }

    public boolean meets(double target) {
        // With no attempts the target counts as met, even though successRate is then 0.
        return attempts == 0 || successRate >= target;
    }
}
