/*
 * Carries the outcome of one auth-status poll; null strings are stored as empty so callers test
 * isEmpty, while tokens may stay null.
 */
package com.talnotia.skazka.auth.steam;

public final class AuthPollResult {
    public final AuthTokens tokens;
    public final String newClientId;
    public final boolean hadRemoteInteraction;
    public final String newGuardData;
    public final String agreementSessionUrl;

    public AuthPollResult(
            AuthTokens tokens,
            String newClientId,
            boolean hadRemoteInteraction,
            String newGuardData,
            String agreementSessionUrl
    ) {
        this.tokens = tokens;
        this.newClientId = newClientId == null ? "" : newClientId;
        this.hadRemoteInteraction = hadRemoteInteraction;
        this.newGuardData = newGuardData == null ? "" : newGuardData;
        this.agreementSessionUrl = agreementSessionUrl == null ? "" : agreementSessionUrl;
    }

    /**
     * Only a usable refresh token counts; the other fields can be filled while this is still
     * false.
     */
    public boolean authenticated() {
        return tokens != null && tokens.isUsable();
    }
}
