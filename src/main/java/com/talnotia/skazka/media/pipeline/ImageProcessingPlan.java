/*
 * Decides what to do with one source image under a profile: pass it through unchanged, or
 * transform it to a target width, output format and quality. The two factories fill in the record
 * for each action, and the constructor applies its stricter checks only to transforms. A reason
 * explaining the choice is always required.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Objects;

public record ImageProcessingPlan(
        ProcessingAction action,
        ImageSource source,
        ImageProfile profile,
        int targetWidthPx,
        ImageFormat outputFormat,
        int quality,
        String reason
) {
    public ImageProcessingPlan {
        action = Objects.requireNonNull(action, "action");
        source = Objects.requireNonNull(source, "source");
        profile = Objects.requireNonNull(profile, "profile");
        reason = Objects.requireNonNull(reason, "reason");
        if (targetWidthPx <= 0) {
            throw new IllegalArgumentException("targetWidthPx must be positive");
        }
        // Only transforms must name a format and a quality in 1..100; pass-through plans may have
        // a null format and quality 0.
        if (action == ProcessingAction.TRANSFORM) {
            Objects.requireNonNull(outputFormat, "outputFormat");
            if (quality < 1 || quality > 100) {
                throw new IllegalArgumentException("quality must be 1..100");
            }
        }
    }

    public static ImageProcessingPlan passThrough(ImageSource source, ImageProfile profile, String reason) {
        // The target is the source's own width and quality is 0; the format is null when the
        // source reports none, which the constructor accepts because the action is not TRANSFORM.
        return new ImageProcessingPlan(
                ProcessingAction.PASS_THROUGH,
                source,
                profile,
                source.width(),
                source.format().orElse(null),
                0,
                reason
        );
    }

    public static ImageProcessingPlan transform(
            ImageSource source,
            ImageProfile profile,
            int targetWidthPx,
            ImageFormat outputFormat,
            int quality,
            String reason
    ) {
        return new ImageProcessingPlan(
                ProcessingAction.TRANSFORM,
                source,
                profile,
                targetWidthPx,
                outputFormat,
                quality,
                reason
        );
    }

    public boolean transforms() {
        return action == ProcessingAction.TRANSFORM;
    }
}
