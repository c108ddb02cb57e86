/*
 * Per-profile settings for image processing: the width to aim at, formats in order of preference,
 * a quality for each format, and the size limit for passing a source through unchanged. The
 * constructor makes unmodifiable copies and requires every preferred format to have a quality from
 * 1 to 100.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ImageProfilePolicy(
        ImageProfile profile,
        int targetWidthPx,
        List<ImageFormat> preferredFormats,
        Map<ImageFormat, Integer> qualityByFormat,
        long passThroughMaxBytes
) {
    public ImageProfilePolicy {
        profile = Objects.requireNonNull(profile, "profile");
        preferredFormats = List.copyOf(Objects.requireNonNull(preferredFormats, "preferredFormats"));
        qualityByFormat = Map.copyOf(Objects.requireNonNull(qualityByFormat, "qualityByFormat"));
        if (targetWidthPx <= 0 || passThroughMaxBytes <= 0 || preferredFormats.isEmpty()) {
            throw new IllegalArgumentException("profile limits and preferredFormats must be configured");
        }
        for (ImageFormat format : preferredFormats) {
            Integer quality = qualityByFormat.get(format);
            if (quality == null || quality < 1 || quality > 100) {
                throw new IllegalArgumentException("quality must be configured for " + format);
            }
        }
    }

    public int qualityFor(ImageFormat format) {
        // Formats outside preferredFormats can still be looked up here; a format with no entry
        // throws instead of getting a default.
        Integer quality = qualityByFormat.get(format);
        if (quality == null) {
            throw new IllegalArgumentException("No quality configured for " + format);
        }
        return quality;
    }
}
