/*
 * Chooses which chapter indexes to download automatically: none for MANUAL, every index for ALL,
 * and the last latestChapters for LATEST. The result is an immutable list in ascending order.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class OfflinePlanner {
    private OfflinePlanner() {}

    public static List<Integer> automaticChapterIndexes(
            int totalChapters,
            SmartOfflinePolicy policy
    ) {
        Objects.requireNonNull(policy, "policy");
        if (totalChapters < 0) {
            throw new IllegalArgumentException("totalChapters must not be negative");
        }
        if (totalChapters == 0 || policy.mode() == OfflineMode.MANUAL) {
            return Collections.emptyList();
        }
        int firstIndex = switch (policy.mode()) {
            // Example: 10 chapters with latestChapters 3 gives 7, 8, 9; asking for more chapters
            // than exist starts at 0.
            case LATEST -> Math.max(0, totalChapters - policy.latestChapters());
            case ALL -> 0;
            // This arm is not reached after the early return, and it would give an empty range.
            case MANUAL -> totalChapters;
        };
        ArrayList<Integer> chapters = new ArrayList<>(totalChapters - firstIndex);
        for (int index = firstIndex; index < totalChapters; index++) {
            chapters.add(index);
        }
        return List.copyOf(chapters);
    }
}
