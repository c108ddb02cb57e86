/*
 * Gets Steam tokens with web access through SteamAuthClients.ensureWebAccess. Each call uses
 * either the caller's connection lifecycle or a short-lived AuthRequest with a no-op callback,
 * which is closed when the call returns. forceFresh differs from ensure only in passing a copy of
 * the tokens with one field blanked.
 */
package com.talnotia.skazkanexus.steam;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazkanexus.net.AuthRequest;

import java.io.IOException;

public final class SteamWebSessionRecovery {
    private SteamWebSessionRecovery() {}

    public static AuthTokens ensure(AuthTokens tokens,
                                    HttpTransferClient.ConnectionLifecycle lifecycle) throws IOException {
        return SteamAuthClients.create(lifecycle).ensureWebAccess(tokens);
    }

    public static AuthTokens ensure(AuthTokens tokens) throws IOException {
        // The request serves as the lifecycle for this single call and is closed even when
        // ensureWebAccess throws.
        try (AuthRequest request = new AuthRequest(() -> {})) {
            return ensure(tokens, request);
        }
    }

    public static AuthTokens forceFresh(AuthTokens tokens) throws IOException {
        try (
                AuthRequest request = new AuthRequest(() -> {})
        ) {
            return forceFresh(tokens, request);
        }
    }

    public static AuthTokens forceFresh(AuthTokens tokens,
                                        HttpTransferClient.ConnectionLifecycle lifecycle) throws IOException {
        // Null or unusable tokens are rejected before any request is made.
        if (tokens == null || !tokens.isUsable()) throw new IllegalArgumentException("tokens");
        // Keeps the steam id, account name and refresh token but passes an empty fourth field, so
        // ensureWebAccess never sees the caller's value for it.
        AuthTokens withoutCache = new AuthTokens(tokens.steamId, tokens.accountName, tokens.refreshToken, "");
        return SteamAuthClients.create(lifecycle).ensureWebAccess(withoutCache);
    }
}
