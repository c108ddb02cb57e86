/*
 * The account owner of a set of tokens: the stored SteamID, or the subject of the refresh token
 * when none was stored. Null tokens give "", so callers compare owners with equals and never
 * handle an exception.
 */
package com.talnotia.skazkanexus.steam;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.SteamTokenClaims;

public final class SteamAccountUtil {
    private SteamAccountUtil() {}

    public static String steamId(AuthTokens tokens) {
        if (tokens == null) return "";
        return tokens.steamId.isBlank() ? SteamTokenClaims.steamId(tokens.refreshToken) : tokens.steamId;
    }
}
