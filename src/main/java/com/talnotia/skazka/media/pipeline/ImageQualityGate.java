/*
 * Decides how an image should be served to a client, then checks the encoded result. plan narrows
 * the width to the source, the policy and the client, and shrinks it until it fits the client's
 * decode pixel budget. It then either passes the source through, or picks the first preferred
 * format the client supports and shrinks the width again for that format's per-side cap.
 * derivativeRejectionReason and preferOriginalAfterTransform take a plan from plan together with
 * the produced derivative, so they run after it. expectedHeight is the aspect-ratio rule shared by
 * both stages.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Optional;

public final class ImageQualityGate {
    /**
     * A derivative must be at least ten percent smaller than the source in bytes, or the original
     * is preferred.
     */
    private static final double MIN_DERIVATIVE_SAVINGS = 0.10d;

    private ImageQualityGate() {}

    public static ImageProcessingPlan plan(
            ImageSource source,
            ClientImageCapabilities capabilities,
            ImageProfilePolicy policy
    ) {
        int targetWidth = Math.min(
                source.width(),
                Math.min(policy.targetWidthPx(), capabilities.maxUsefulWidthPx())
        );
        // This first pass ignores format caps because no format is chosen yet, and it can only
        // lower the width.
        targetWidth = fittingWidth(source, targetWidth, capabilities.maxDecodePixels(), Integer.MAX_VALUE);
        boolean sourceFormatSupported = source.format().map(capabilities::supports).orElse(false);
        boolean sourceDecodeSafe = source.pixels() <= capabilities.maxDecodePixels();
        // True only when no limit narrowed the width below the source width.
        boolean sourceAlreadyFitsPresentation = targetWidth == source.width();
        if (
                sourceFormatSupported
                        && sourceDecodeSafe
                        && sourceAlreadyFitsPresentation
                        && source.bytes() <= policy.passThroughMaxBytes()
        ) {
            return ImageProcessingPlan.passThrough(
                    source,
                    policy.profile(),
                    "compatible source already fits requested presentation"
            );
        }
        Optional<ImageFormat> outputFormat = policy.preferredFormats().stream()
                .filter(capabilities::supports)
                .findFirst();
        if (outputFormat.isEmpty()) {
            // With no usable output format the source is still sent if the client can decode it;
            // otherwise planning fails.
            if (sourceFormatSupported && sourceDecodeSafe) {
                return ImageProcessingPlan.passThrough(
                        source,
                        policy.profile(),
                        "no compatible derivative format; source remains safe to decode"
                );
            }
            throw new IllegalArgumentException("client and policy have no compatible output format");
        }
        ImageFormat selectedFormat = outputFormat.get();
        // The width is narrowed again for the selected format's per-side cap, which can cut tall
        // images further.
        targetWidth = fittingWidth(
                source,
                targetWidth,
                capabilities.maxDecodePixels(),
                encodingDimensionLimit(selectedFormat)
        );
        return ImageProcessingPlan.transform(
                source,
                policy.profile(),
                targetWidth,
                selectedFormat,
                policy.qualityFor(selectedFormat),
                "resize/compatibility/decode budget requires derivative"
        );
    }

    // Binary search for the largest width whose scaled size stays within both budgets.
    private static int fittingWidth(
            ImageSource source,
            int requestedWidth,
            long maxDecodePixels,
            int maxEncodedDimension
    ) {
        long low = 1L;
        // Example: a 2000x3000 source with requested width 1440 and a budget of 2,000,000 pixels.
        // Width 1154 gives height 1731 and 1,997,574 pixels, while 1155 gives 1733 and 2,001,615,
        // so 1154 is returned.
        long high = Math.min(requestedWidth, maxEncodedDimension);
        int fittingWidth = 0;
        while (low <= high) {
            int candidate = (int) (low + (high - low) / 2L);
            int candidateHeight = expectedHeight(source, candidate);
            // The height is checked against the cap too, because a narrow width can still leave
            // the height too large.
            boolean withinDecodeBudget = candidateHeight <= maxEncodedDimension
                    && (long) candidate * candidateHeight <= maxDecodePixels;
            if (withinDecodeBudget) {
                fittingWidth = candidate;
                low = candidate + 1L;
            } else {
                high = candidate - 1L;
            }
        }
        // Zero means that even a one-pixel-wide derivative broke a limit on height or area.
        if (fittingWidth == 0) {
            throw new IllegalArgumentException("no derivative fits decode/encoding budget");
        }
        return fittingWidth;
    }

    /**
     * Returns the largest width or height the format may encode; other formats are uncapped.
     */
    private static int encodingDimensionLimit(ImageFormat format) {
        return switch (format) {
            case WEBP -> 16_383;
            case AVIF -> 16_384;
            default -> Integer.MAX_VALUE;
        };
    }

    public static int expectedHeight(ImageSource source, int derivativeWidth) {
        if (derivativeWidth <= 0 || derivativeWidth > source.width()) {
            throw new IllegalArgumentException("invalid output width");
        }
        // Adding half the width rounds to the nearest pixel, e.g. a 1000x1500 source at width 333
        // gives (499500 + 500) / 1000 = 500.
        long scaled = ((long) source.height() * derivativeWidth + source.width() / 2L) / source.width();
        // The height is at least one pixel, so very wide sources never yield zero height.
        return Math.max(1, Math.toIntExact(scaled));
    }

    /**
     * The checks run in a fixed order and only the first failure's reason is returned; empty means
     * the derivative passed every check.
     */
    public static Optional<String> derivativeRejectionReason(
            ImageProcessingPlan plan,
            ImageDerivative derivative,
            ClientImageCapabilities capabilities
    ) {
        if (
                !plan.transforms()
                        || derivative.format() != plan.outputFormat()
                        || !capabilities.supports(derivative.format())
        ) {
            return Optional.of("unexpected_format");
        }
        // The width must match the plan exactly, while the height may differ from expectedHeight
        // by one pixel either way.
        if (
                derivative.width() != plan.targetWidthPx()
                        || Math.abs(
                        (long) derivative.height()
                                - expectedHeight(plan.source(), derivative.width())
                ) > 1L
        ) {
            return Optional.of("unexpected_dimensions");
        }
        if (
                derivative.width() > encodingDimensionLimit(derivative.format())
                        || derivative.height() > encodingDimensionLimit(derivative.format())
        ) {
            return Optional.of("encoding_dimension_exceeded");
        }
        if ((long) derivative.width() * derivative.height() > capabilities.maxDecodePixels()) {
            return Optional.of("decode_budget_exceeded");
        }
        return Optional.empty();
    }

    public static boolean preferOriginalAfterTransform(
            ImageProcessingPlan plan,
            ImageDerivative derivative,
            ClientImageCapabilities capabilities
    ) {
        // Preview derivatives are always kept, and a plan that did not transform has nothing to
        // compare against.
        if (!plan.transforms() || plan.profile() == ImageProfile.PREVIEW) {
            return false;
        }
        ImageSource source = plan.source();
        // The original is preferred only if the client could decode it.
        if (
                !source.format().map(capabilities::supports).orElse(false)
                        || source.pixels() > capabilities.maxDecodePixels()
        ) {
            return false;
        }
        // Example: a 1,000,000-byte source gives 900,000, so a derivative of 900,000 bytes or more
        // loses to the original.
        long requiredMaximum = Math.round(source.bytes() * (1d - MIN_DERIVATIVE_SAVINGS));
        return derivative.bytes() >= requiredMaximum;
    }
}
