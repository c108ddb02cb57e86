/*
 * Immutable update diagnostics for one node and its runtime; the compact constructor rejects null
 * or over-160-character strings, so every instance, EMPTY included, holds bounded non-null text.
 */
package com.talnotia.skazka.update.android;

public record UpdateDetails(
        String nodeId,
        String runtimeRevision,
        String runtimeSigner,
        boolean supportAvailable
) {
    public static final UpdateDetails EMPTY = new UpdateDetails("", "", "", false);

    public UpdateDetails {
        if (nodeId == null || runtimeRevision == null || runtimeSigner == null
                || nodeId.length() > 160 || runtimeRevision.length() > 160 || runtimeSigner.length() > 160) {
            throw new IllegalArgumentException("Invalid update diagnostics");
        }
    }
}
