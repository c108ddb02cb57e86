/*
 * Holds the ids and settings of one pending Steam login that later poll and guard-code calls send
 * back.
 */
package com.talnotia.skazka.auth.steam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AuthSession {
    public final String clientId;
    public final String requestId;
    public final String steamId;
    public final String challengeUrl;
    public final long pollIntervalMs;
    public final List<AuthGuardType> allowedConfirmations;

    public AuthSession(
            String clientId,
            String requestId,
            String steamId,
            String challengeUrl,
            long pollIntervalMs,
            List<AuthGuardType> allowedConfirmations
    ) {
        // Both ids are required because every poll sends them; steamId and challengeUrl may be
        // missing and become empty.
        if (clientId == null || clientId.isEmpty()) {
            throw new IllegalArgumentException("clientId");
        }
        if (requestId == null || requestId.isEmpty()) {
            throw new IllegalArgumentException("requestId");
        }
        this.clientId = clientId;
        this.requestId = requestId;
        this.steamId = steamId == null ? "" : steamId;
        this.challengeUrl = challengeUrl == null ? "" : challengeUrl;
        // Polling never runs faster than once a second, e.g. 200 becomes 1000.
        this.pollIntervalMs = Math.max(1000L, pollIntervalMs);
        // Copied, so later edits to the caller's list do not show here; null gives an empty list,
        // for which supports is always false.
        this.allowedConfirmations = Collections.unmodifiableList(
                new ArrayList<>(allowedConfirmations == null ? Collections.emptyList() : allowedConfirmations)
        );
    }

    public boolean supports(AuthGuardType type) {
        return allowedConfirmations.contains(type);
    }

    public boolean canOpenConfirmation() {
        return !challengeUrl.isEmpty();
    }

    /**
     * Returns this same instance for a null, blank or unchanged id, so an empty newClientId from a
     * poll leaves the session as is; otherwise every other field carries over.
     */
    public AuthSession withClientId(String newClientId) {
        if (newClientId == null || newClientId.isBlank() || newClientId.equals(clientId)) {
            return this;
        }
        return new AuthSession(
                newClientId,
                requestId,
                steamId,
                challengeUrl,
                pollIntervalMs,
                allowedConfirmations
        );
    }
}
