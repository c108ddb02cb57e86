/*
 * Offline download settings that enforce one rule: latestChapters is positive for LATEST and zero
 * for every other mode. The factories set the mode and the count, so manual and all always pass 0,
 * and latest passes the caller's count on to the same check.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Objects;

public record SmartOfflinePolicy(
        OfflineMode mode,
        int latestChapters,
        ImageProfile storedProfile,
        boolean requireUnmeteredNetwork
) {
    public SmartOfflinePolicy {
        Objects.requireNonNull(mode, "mode");
        // storedProfile is required even in MANUAL mode.
        Objects.requireNonNull(storedProfile, "storedProfile");
        // This guarantees that a LATEST policy yields at least one chapter whenever any exist.
        if (mode == OfflineMode.LATEST && latestChapters <= 0) {
            throw new IllegalArgumentException("LATEST requires latestChapters > 0");
        }
        if (mode != OfflineMode.LATEST && latestChapters != 0) {
            throw new IllegalArgumentException("latestChapters is only valid for LATEST");
        }
    }

    public static SmartOfflinePolicy manual(
            ImageProfile profile,
            boolean requireUnmeteredNetwork
    ) {
        return new SmartOfflinePolicy(
                OfflineMode.MANUAL,
                0,
                profile,
                requireUnmeteredNetwork
        );
    }

    /**
     * A count of zero or less throws IllegalArgumentException from the constructor.
     */
    public static SmartOfflinePolicy latest(
            int chapterCount,
            ImageProfile profile,
            boolean requireUnmeteredNetwork
    ) {
        return new SmartOfflinePolicy(
                OfflineMode.LATEST,
                chapterCount,
                profile,
                requireUnmeteredNetwork
        );
    }

    public static SmartOfflinePolicy all(
            ImageProfile profile,
            boolean requireUnmeteredNetwork
    ) {
        return new SmartOfflinePolicy(
                OfflineMode.ALL,
                0,
                profile,
                requireUnmeteredNetwork
        );
    }
}
