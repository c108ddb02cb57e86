/*
 * Holds the page indexes to fetch plus their limits. The constructor copies the index list, so
 * later changes by the caller do not show through.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.List;
import java.util.Objects;

public record PrefetchWindow(List<Integer> pageIndexes, int maxConcurrent, long maxBytes) {
    public PrefetchWindow {
        pageIndexes = List.copyOf(Objects.requireNonNull(pageIndexes, "pageIndexes"));
        if (maxConcurrent <= 0 || maxBytes <= 0) {
            throw new IllegalArgumentException("prefetch execution limits must be positive");
        }
    }
}
