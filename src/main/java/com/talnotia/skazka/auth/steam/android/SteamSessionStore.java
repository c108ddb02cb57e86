/*
 * Keeps the signed-in account's tokens in SecureStore with a revision string and returns them as
 * Snapshot values for optimistic updates. save starts a new revision from a random UUID.
 * refreshIfCurrent and clearIfCurrent act only while holding SecureStore.STORE_LOCK. They proceed
 * only when the stored revision and steam id still match the caller's snapshot, so work based on
 * an older sign-in cannot overwrite or remove a newer one.
 */
package com.talnotia.skazka.auth.steam.android;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SteamSessionStore {
    private static final String STEAM_ID = "steam.id";
    private static final String ACCOUNT = "steam.account";
    private static final String REFRESH = "steam.refresh";
    private static final String ACCESS = "steam.access";
    private static final String REVISION = "steam.revision";
    private final SecureStore store;

    public SteamSessionStore(Context context) {
        this.store = new SecureStore(context);
    }

    public void save(AuthTokens tokens) throws Exception {
        // Unusable tokens are rejected before anything is written.
        if (tokens == null || !tokens.isUsable()) {
            throw new IllegalArgumentException("tokens");
        }
        write(tokens, UUID.randomUUID().toString());
    }

    public AuthTokens load() throws Exception {
        return snapshot().tokens;
    }

    public Snapshot snapshot() throws Exception {
        Map<String, String> values = store.getAll(STEAM_ID, ACCOUNT, REFRESH, ACCESS, REVISION);
        String refreshToken = values.get(REFRESH);
        // The refresh token alone decides presence: when it is missing or empty the snapshot has
        // no tokens, even if other keys remain. Other missing fields become "".
        AuthTokens tokens = refreshToken == null || refreshToken.isEmpty()
                ? null
                : new AuthTokens(
                        value(values.get(STEAM_ID)),
                        value(values.get(ACCOUNT)),
                        refreshToken,
                        value(values.get(ACCESS))
                );
        return new Snapshot(tokens, value(values.get(REVISION)));
    }

    public boolean isCurrent(Snapshot expected) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            Snapshot current = snapshot();
            // A snapshot without tokens is never current, so the conditional methods never act on
            // an empty store.
            return expected != null
                    && expected.tokens != null
                    && current.tokens != null
                    && Objects.equals(expected.revision, current.revision)
                    && expected.tokens.steamId.equals(current.tokens.steamId);
        }
    }

    public boolean refreshIfCurrent(Snapshot expected, AuthTokens replacement) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            if (!isCurrent(expected)) {
                return false;
            }
            // These checks run after the match check, so a caller holding a stale snapshot gets
            // false rather than this exception.
            if (replacement == null
                    || !replacement.isUsable()
                    || !expected.tokens.steamId.equals(replacement.steamId)) {
                throw new IllegalArgumentException("refresh_identity");
            }
            // Refreshes keep the revision, so two callers holding the same snapshot both pass
            // isCurrent; comparing refresh tokens shows whether another caller already wrote.
            Snapshot current = snapshot();
            // The stored refresh token was already replaced; keep it.
            if (!current.tokens.refreshToken.equals(expected.tokens.refreshToken)) {
                return true;
            }
            // Reusing the revision keeps other holders of this snapshot current, so they can still
            // clear or refresh.
            write(replacement, expected.revision);
            return true;
        }
    }

    private void write(AuthTokens tokens, String revision) throws Exception {
        store.putAll(Map.of(
                STEAM_ID, tokens.steamId,
                ACCOUNT, tokens.accountName,
                REFRESH, tokens.refreshToken,
                ACCESS, tokens.accessToken,
                REVISION, revision
        ));
    }

    /**
     * Unconditional and not locked; it removes the revision too, so every earlier snapshot stops
     * being current.
     */
    public void clear() {
        store.removeAll(STEAM_ID, ACCOUNT, REFRESH, ACCESS, REVISION);
    }

    public boolean clearIfCurrent(Snapshot expected) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            if (!isCurrent(expected)) {
                return false;
            }
            clear();
            return true;
        }
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }

    public static final class Snapshot {
        public final AuthTokens tokens;
        /**
         * Private, so callers can only pass a snapshot back for comparison and cannot build or
         * read one themselves.
         */
        private final String revision;

        private Snapshot(AuthTokens tokens, String revision) {
            this.tokens = tokens;
            this.revision = revision;
        }
    }
}
