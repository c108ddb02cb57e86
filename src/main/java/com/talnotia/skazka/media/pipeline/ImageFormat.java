/*
 * Image encodings the pipeline knows, each with its MIME type. fromMimeType is empty for any other
 * type, which the quality gate treats as unsupported.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Locale;
import java.util.Optional;

public enum ImageFormat {
    WEBP("image/webp"),
    AVIF("image/avif"),
    JPEG("image/jpeg"),
    PNG("image/png");

    private final String mimeType;

    ImageFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public static Optional<ImageFormat> fromMimeType(String mimeType) {
        if (mimeType == null) {
            return Optional.empty();
        }
        String normalized = mimeType.trim().toLowerCase(Locale.ROOT);
        for (ImageFormat format : values()) {
            if (format.mimeType.equals(normalized)) {
                return Optional.of(format);
            }
        }
        return Optional.empty();
    }
}
