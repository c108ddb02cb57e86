/*
 * Builds the image policy for a profile and an encoding mode. The mode fixes the order in which
 * WEBP and AVIF are preferred, and the profile fixes the width, the quality for each format and
 * the byte figure. Both switches are exhaustive with no default, so a new enum constant stops
 * compilation until it is handled here.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ProvisionalMediaPolicies {
    private ProvisionalMediaPolicies() {}

    public static ImageProfilePolicy forProfile(
            ImageProfile profile,
            MediaEncodingMode mode
    ) {
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(mode, "mode");
        // The list is in preference order: BALANCED puts WEBP first and BANDWIDTH_SAVER puts AVIF
        // first.
        List<ImageFormat> formats = switch (mode) {
            case BALANCED -> List.of(ImageFormat.WEBP, ImageFormat.AVIF);
            case BANDWIDTH_SAVER -> List.of(ImageFormat.AVIF, ImageFormat.WEBP);
        };
        return switch (profile) {
            case PREVIEW -> new ImageProfilePolicy(
                    profile,
                    320,
                    formats,
                    Map.of(ImageFormat.WEBP, 72, ImageFormat.AVIF, 55),
                    512_000L
            );
            case READER -> new ImageProfilePolicy(
                    profile,
                    1_440,
                    formats,
                    Map.of(ImageFormat.WEBP, 82, ImageFormat.AVIF, 63),
                    2_000_000L
            );
            // HQ and HQ_ON_ZOOM get identical settings.
            case HQ, HQ_ON_ZOOM -> new ImageProfilePolicy(
                    profile,
                    2_400,
                    formats,
                    Map.of(ImageFormat.WEBP, 90, ImageFormat.AVIF, 70),
                    8_000_000L
            );
        };
    }
}
