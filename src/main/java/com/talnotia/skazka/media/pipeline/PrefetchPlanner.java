/*
 * Lists the pages after the current one to fetch ahead, capped at the chapter end, and bundles
 * them with the policy's concurrency and byte limits.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public final class PrefetchPlanner {
    private PrefetchPlanner() {}

    public static PrefetchWindow nextPages(int currentPage, int totalPages, PrefetchPolicy policy) {
        Objects.requireNonNull(policy, "policy");
        if (totalPages < 0) {
            throw new IllegalArgumentException("totalPages must not be negative");
        }
        // An empty chapter returns an empty window before currentPage is checked, so any
        // currentPage is accepted in that case.
        if (totalPages == 0) {
            return new PrefetchWindow(Collections.emptyList(), policy.maxConcurrent(), policy.maxBytesPerWindow());
        }
        if (currentPage < 0 || currentPage >= totalPages) {
            throw new IllegalArgumentException("currentPage is outside the chapter");
        }

        int firstPage = currentPage + 1;
        // Example: page 4 of 10 with aheadPages 3 gives pages 5, 6 and 7; on the last page the
        // range is empty.
        int endExclusive = Math.min(totalPages, currentPage + 1 + policy.aheadPages());
        ArrayList<Integer> pages = new ArrayList<>(Math.max(0, endExclusive - firstPage));
        for (int page = firstPage; page < endExclusive; page++) {
            pages.add(page);
        }
        return new PrefetchWindow(pages, policy.maxConcurrent(), policy.maxBytesPerWindow());
    }
}
