/*
 * Keeps the identity and tokens of a finished Steam login, storing nulls as empty strings.
 */
package com.talnotia.skazka.auth.steam;

public final class AuthTokens {
    public final String steamId;
    public final String accountName;
    public final String refreshToken;
    public final String accessToken;

    public AuthTokens(String steamId, String accountName, String refreshToken, String accessToken) {
        this.steamId = steamId == null ? "" : steamId;
        this.accountName = accountName == null ? "" : accountName;
        this.refreshToken = refreshToken == null ? "" : refreshToken;
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    /**
     * Only the refresh token decides this; an empty or stale access token can be replaced through
     * ensureWebAccess.
     */
    public boolean isUsable() {
        return !refreshToken.isEmpty();
    }
}
