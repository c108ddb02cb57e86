/*
 * Validated prefetch settings. aheadPages may be zero, meaning nothing is fetched ahead, but both
 * limits must be positive.
 */
package com.talnotia.skazka.media.pipeline;

public record PrefetchPolicy(int aheadPages, int maxConcurrent, long maxBytesPerWindow) {
    public PrefetchPolicy {
        if (aheadPages < 0 || maxConcurrent <= 0 || maxBytesPerWindow <= 0) {
            throw new IllegalArgumentException("prefetch limits must be bounded and positive");
        }
    }
}
