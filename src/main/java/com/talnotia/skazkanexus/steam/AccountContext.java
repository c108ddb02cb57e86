/*
 * Ties stored data and Steam sessions to the account that is signed in. id gives the current Steam
 * id, or "" when there is no usable saved session. library and store return data or a client only
 * when that id equals the id the caller expects.
 */
package com.talnotia.skazkanexus.steam;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazkanexus.core.SessionAuthPolicy;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.service.SessionStateStore;
import com.talnotia.skazkanexus.wishlist.SteamStoreSessionClient;

import java.io.IOException;
import java.util.List;

/**
 * Helpers that tie stored data and sessions to the Steam account that is
 * currently signed in.
 */
public final class AccountContext {
    private AccountContext() {}

    public static boolean current(SteamSessionStore store, SteamSessionStore.Snapshot expected) {
        try {
            // Any exception from the check counts as not current.
            return store.isCurrent(expected);
        } catch (Exception unused) {
            return false;
        }
    }

    /** Empty string means that no authenticated account is currently present. */
    public static String id(Context context) {
        try {
            // Returns an id only when tokens exist and SessionAuthPolicy accepts them together
            // with the saved session state. Any exception gives "".
            AuthTokens tokens = new SteamSessionStore(context).load();
            return tokens != null && SessionAuthPolicy.canUseSavedSession(
                    tokens.isUsable(), new SessionStateStore(context).state())
                    ? SteamAccountUtil.steamId(tokens) : "";
        } catch (Exception unused) {
            return "";
        }
    }

    public static List<LibraryGame> library(Context context, String expectedSteamId) {
        LibraryStore store = new LibraryStore(context);
        // Games are returned only if the expected id is non-blank, belongs to the signed-in
        // account and owns the stored library. Otherwise the result is an empty list.
        return !expectedSteamId.isBlank() && expectedSteamId.equals(id(context))
                && expectedSteamId.equals(store.ownerSteamId())
                ? store.games() : List.of();
    }

    public static SteamStoreSessionClient store(Context context, SteamSessionStore.Snapshot expected,
            HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        return store(context, SteamAccountUtil.steamId(expected.tokens), expected, lifecycle);
    }

    public static SteamStoreSessionClient store(Context context, String expectedSteamId,
            HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        // The snapshot is taken before the network refresh, so refreshIfCurrent can later detect
        // any change made during it.
        return store(context, expectedSteamId, new SteamSessionStore(context).snapshot(), lifecycle);
    }

    /** Rejects the session if it, or the current account, changed during a refresh. */
    private static SteamStoreSessionClient store(Context context, String expectedSteamId,
            SteamSessionStore.Snapshot expected, HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        SteamSessionStore sessions = new SteamSessionStore(context);
        AuthTokens tokens = expected.tokens;
        if (tokens == null || expectedSteamId.isBlank()
                || !expectedSteamId.equals(id(context))) {
            throw new IOException("account_changed");
        }
        AuthTokens refreshed = SteamAuthClients.create(lifecycle).ensureWebAccess(tokens);
        AuthTokens current = sessions.load();
        // Comparing refresh tokens catches a sign-in or sign-out that happened while
        // ensureWebAccess was running.
        if (current == null || !tokens.refreshToken.equals(current.refreshToken)
                || !expectedSteamId.equals(id(context))) {
            throw new IOException("account_changed");
        }
        // Saves the refreshed tokens only if the store still matches the snapshot. Each failed
        // check throws the same "account_changed" IOException.
        if (!sessions.refreshIfCurrent(expected, refreshed)) {
            throw new IOException("account_changed");
        }
        return new SteamStoreSessionClient(expectedSteamId, refreshed.accessToken, lifecycle);
    }
}
