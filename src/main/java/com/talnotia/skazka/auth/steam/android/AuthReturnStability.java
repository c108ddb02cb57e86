/*
 * Counts consecutive resumed observations and reports true once requiredChecks are seen in a row;
 * any non-resumed observation resets the count to zero.
 */
package com.talnotia.skazka.auth.steam.android;

final class AuthReturnStability {
    private final int requiredChecks;
    private int consecutiveChecks;

    AuthReturnStability(int requiredChecks) {
        // Clamped so that a zero or negative value still needs one resumed observation.
        this.requiredChecks = Math.max(1, requiredChecks);
    }

    boolean observe(boolean resumed) {
        if (!resumed) {
            consecutiveChecks = 0;
            return false;
        }
        consecutiveChecks++;
        return consecutiveChecks >= requiredChecks;
    }
}
