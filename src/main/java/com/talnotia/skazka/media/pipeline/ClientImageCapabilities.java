/*
 * Describes what a client can display: a non-empty, unmodifiable set of image formats plus
 * positive limits on useful width and decoded pixels, with supports testing membership in that
 * set; Set.copyOf rejects null elements.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Objects;
import java.util.Set;

public record ClientImageCapabilities(
        Set<ImageFormat> supportedFormats,
        int maxUsefulWidthPx,
        long maxDecodePixels
) {
    public ClientImageCapabilities {
        supportedFormats = Set.copyOf(Objects.requireNonNull(supportedFormats, "supportedFormats"));
        if (supportedFormats.isEmpty()) {
            throw new IllegalArgumentException("supportedFormats must not be empty");
        }
        if (maxUsefulWidthPx <= 0 || maxDecodePixels <= 0) {
            throw new IllegalArgumentException("client limits must be positive");
        }
    }

    public boolean supports(ImageFormat format) {
        return supportedFormats.contains(format);
    }
}
