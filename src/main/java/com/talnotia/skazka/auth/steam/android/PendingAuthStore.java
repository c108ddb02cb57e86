/*
 * Persists an in-progress sign-in (client id, request id, steam id, poll interval, allowed guard
 * types and a deadline) as string entries in SecureStore, and returns it as SavedPendingAuth until
 * the deadline passes. The *IfCurrent methods act as a compare-and-set: under
 * SecureStore.STORE_LOCK they reload the stored record and compare it with the caller's copy by
 * deadline, client id and request id. Only after that check do they overwrite, complete or clear
 * it. Completing writes the tokens through SteamSessionStore before the pending entries are
 * removed, all inside the same lock.
 */
package com.talnotia.skazka.auth.steam.android;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthGuardType;
import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.AuthTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PendingAuthStore {
    private static final String CLIENT = "steam.pending.client";
    private static final String REQUEST = "steam.pending.request";
    private static final String STEAM_ID = "steam.pending.steamid";
    private static final String INTERVAL = "steam.pending.interval";
    private static final String GUARDS = "steam.pending.guards";
    private static final String DEADLINE = "steam.pending.deadline";
    private final SecureStore store;
    private final SteamSessionStore sessions;

    public PendingAuthStore(Context context) {
        this.store = new SecureStore(context);
        this.sessions = new SteamSessionStore(context);
    }

    /**
     * Not locked itself; updateIfCurrent calls it while holding STORE_LOCK. Map.of rejects null
     * values, so every session field must be non-null.
     */
    public void save(AuthSession session, long deadlineMs) throws Exception {
        store.putAll(Map.of(
                CLIENT, session.clientId,
                REQUEST, session.requestId,
                STEAM_ID, session.steamId,
                INTERVAL, Long.toString(session.pollIntervalMs),
                GUARDS, encodeGuards(session.allowedConfirmations),
                DEADLINE, Long.toString(deadlineMs)
        ));
    }

    public SavedPendingAuth load(long nowMs) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            return loadLocked(nowMs);
        }
    }

    private SavedPendingAuth loadLocked(long nowMs) throws Exception {
        // A record missing its client id, request id or deadline counts as absent, and it is left
        // in place.
        Map<String, String> values = store.getAll(CLIENT, REQUEST, STEAM_ID, INTERVAL, GUARDS, DEADLINE);
        String clientId = values.get(CLIENT);
        String requestId = values.get(REQUEST);
        String deadline = values.get(DEADLINE);
        if (clientId == null || clientId.isBlank() || requestId == null || requestId.isBlank()
                || deadline == null || deadline.isBlank()) {
            return null;
        }
        // An unparsable deadline becomes 0, which is expired for any non-negative nowMs, so the
        // record is cleared.
        long deadlineMs = parseLong(deadline, 0L);
        if (deadlineMs <= nowMs) {
            clear();
            return null;
        }
        // The interval is floored at 1000 ms and defaults to 5000 ms when missing or unparsable;
        // for example, a stored "200" becomes 1000.
        long interval = Math.max(1000L, parseLong(values.get(INTERVAL), 5000L));
        List<AuthGuardType> guards = decodeGuards(values.get(GUARDS));
        return new SavedPendingAuth(new AuthSession(clientId, requestId, value(values.get(STEAM_ID)), "", interval, guards), deadlineMs);
    }

    private boolean matches(SavedPendingAuth expected) throws Exception {
        // Passing 0 stops load from treating the record as expired, unless its deadline is 0 or
        // less. Callers check expiry against the real clock themselves. The nested lock in load is
        // reentrant, so calling it here under STORE_LOCK is allowed.
        SavedPendingAuth current = load(0L);
        return current != null && expected != null
                && current.deadlineMs == expected.deadlineMs
                && current.session.clientId.equals(expected.session.clientId)
                && current.session.requestId.equals(expected.session.requestId);
    }

    public boolean updateIfCurrent(SavedPendingAuth expected, AuthSession session) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            // The new session is saved under the original deadline, so an update never extends it.
            if (!matches(expected) || expected.deadlineMs <= System.currentTimeMillis()) {
                return false;
            }
            save(session, expected.deadlineMs);
            return true;
        }
    }

    public boolean completeIfCurrent(SavedPendingAuth expected, AuthTokens tokens) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            if (!matches(expected) || expected.deadlineMs <= System.currentTimeMillis()) {
                return false;
            }
            // The tokens are saved first; if sessions.save throws, for example on unusable tokens,
            // the pending record is kept.
            sessions.save(tokens);
            clear();
            return true;
        }
    }

    public boolean clearIfCurrent(SavedPendingAuth expected) throws Exception {
        synchronized (SecureStore.STORE_LOCK) {
            // No deadline check here, so a matching record can be removed even after it expires.
            if (!matches(expected)) {
                return false;
            }
            clear();
            return true;
        }
    }

    public void clear() {
        store.removeAll(CLIENT, REQUEST, STEAM_ID, INTERVAL, GUARDS, DEADLINE);
    }

    private static String encodeGuards(List<AuthGuardType> guards) {
        StringBuilder result = new StringBuilder();
        // Guard codes are joined with commas, for example "1,3"; an empty list is stored as "".
        for (AuthGuardType guard : guards) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(guard.code);
        }
        return result.toString();
    }

    private static List<AuthGuardType> decodeGuards(String value) {
        ArrayList<AuthGuardType> result = new ArrayList<>();
        if (value == null || value.isBlank()) {
            return result;
        }
        // Unparsable parts and codes that map to UNKNOWN are dropped silently, so a damaged entry
        // yields a shorter list rather than an error.
        for (String part : value.split(",")) {
            try {
                AuthGuardType guard = AuthGuardType.fromCode(Integer.parseInt(part.trim()));
                if (guard != AuthGuardType.UNKNOWN) {
                    result.add(guard);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    private static long parseLong(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }

    public static final class SavedPendingAuth {
        public final AuthSession session;
        public final long deadlineMs;

        SavedPendingAuth(AuthSession session, long deadlineMs) {
            this.session = session;
            this.deadlineMs = deadlineMs;
        }

        /**
         * Keeps the deadline, so the copy still matches the stored record for later *IfCurrent
         * calls.
         */
        public SavedPendingAuth withSession(AuthSession session) {
            return new SavedPendingAuth(session, deadlineMs);
        }
    }
}
