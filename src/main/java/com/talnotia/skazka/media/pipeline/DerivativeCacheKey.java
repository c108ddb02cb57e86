/*
 * Identifies a processed image derivative by source id, profile, target width, output format,
 * quality and processing revision. The constructor trims and validates the text fields and checks
 * the width and quality ranges. fromPlan builds a key from a transforming plan, and stableId turns
 * the key into a fixed-length SHA-256 hex string usable as a storage name.
 */
package com.talnotia.skazka.media.pipeline;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

public record DerivativeCacheKey(
        String canonicalId,
        ImageProfile profile,
        int targetWidthPx,
        ImageFormat outputFormat,
        int quality,
        String processingRevision
) {
    public DerivativeCacheKey {
        // Trimming here means " img-1 " and "img-1" give equal keys and the same stableId.
        canonicalId = Objects.requireNonNull(canonicalId, "canonicalId").trim();
        profile = Objects.requireNonNull(profile, "profile");
        outputFormat = Objects.requireNonNull(outputFormat, "outputFormat");
        processingRevision = Objects.requireNonNull(processingRevision, "processingRevision").trim();
        if (canonicalId.isEmpty() || processingRevision.isEmpty()) {
            throw new IllegalArgumentException("canonicalId and processingRevision must not be blank");
        }
        if (targetWidthPx <= 0 || quality < 1 || quality > 100) {
            throw new IllegalArgumentException("invalid derivative parameters");
        }
    }

    public static DerivativeCacheKey fromPlan(ImageProcessingPlan plan, String processingRevision) {
        // Pass-through plans may carry quality 0 and no output format, which the constructor would
        // reject, so they are refused here with a clearer message.
        if (!plan.transforms()) {
            throw new IllegalArgumentException("pass-through plans do not have derivative cache keys");
        }
        return new DerivativeCacheKey(
                plan.source().canonicalId(),
                plan.profile(),
                plan.targetWidthPx(),
                plan.outputFormat(),
                plan.quality(),
                processingRevision
        );
    }

    public String stableId() {
        try {
            // The order of the fields fed below is part of the id: reordering them or adding one
            // changes every resulting stableId.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            add(digest, canonicalId);
            add(digest, profile.name());
            add(digest, Integer.toString(targetWidthPx));
            add(digest, outputFormat.name());
            add(digest, Integer.toString(quality));
            add(digest, processingRevision);
            // The 32-byte digest becomes 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    // Each field is followed by a zero byte so adjacent values cannot run together.
    private static void add(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }
}
