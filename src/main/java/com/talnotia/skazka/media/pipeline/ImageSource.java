/*
 * An immutable description of a source image, validated on construction. Width, height and byte
 * count must be positive, and the id and mime type must not be blank after trimming.
 */
package com.talnotia.skazka.media.pipeline;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

public record ImageSource(
        String canonicalId,
        URI uri,
        String mimeType,
        int width,
        int height,
        long bytes
) {
    public ImageSource {
        canonicalId = Objects.requireNonNull(canonicalId, "canonicalId").trim();
        uri = Objects.requireNonNull(uri, "uri");
        mimeType = Objects.requireNonNull(mimeType, "mimeType").trim();
        if (canonicalId.isEmpty() || mimeType.isEmpty()) {
            throw new IllegalArgumentException("canonicalId and mimeType must not be blank");
        }
        if (width <= 0 || height <= 0 || bytes <= 0) {
            throw new IllegalArgumentException("image dimensions and byte size must be positive");
        }
    }

    /**
     * The product is widened to long because width times height can exceed int range, e.g. 50000 x
     * 50000.
     */
    public long pixels() {
        return (long) width * (long) height;
    }

    /**
     * An empty result counts as an unsupported format in ImageQualityGate.
     */
    public Optional<ImageFormat> format() {
        return ImageFormat.fromMimeType(mimeType);
    }
}
