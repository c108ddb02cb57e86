/*
 * Size of a produced image derivative: its format plus a positive width, height and byte count,
 * checked on construction so a zero-size result cannot be recorded.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Objects;

public record ImageDerivative(
        ImageFormat format,
        int width,
        int height,
        long bytes
) {
    public ImageDerivative {
        format = Objects.requireNonNull(format, "format");
        if (width <= 0 || height <= 0 || bytes <= 0) {
            throw new IllegalArgumentException("derivative dimensions and size must be positive");
        }
    }
}
