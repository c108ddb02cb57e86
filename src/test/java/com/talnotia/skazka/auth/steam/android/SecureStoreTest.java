/*
 * Tests SecureStore's static STORE_LOCK and the compare-and-set methods of SteamSessionStore and
 * PendingAuthStore. A Snapshot or SavedPendingAuth records what was stored when it was taken.
 * refreshIfCurrent, clearIfCurrent, updateIfCurrent and completeIfCurrent act only while that copy
 * is still the stored one, and otherwise return false and change nothing. The first test holds the
 * lock by hand to show that a write through a separate SecureStore instance waits for it.
 */
package com.talnotia.skazka.auth.steam.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.AuthTokens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** SecureStore's shared lock and the compare-and-set rules the two stores build on it. */
@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static AuthTokens tokens(String refresh) {
        return new AuthTokens("76561198000000042", "nexus_tester", refresh, "access-" + refresh);
    }

    @Test
    public void oneLockGuardsEveryInstanceSoACompareAndSetIsNotInterleaved() throws Exception {
        SteamSessionStore sessions = new SteamSessionStore(app);
        sessions.save(tokens("a"));
        // The snapshot is taken right after saving "a"; the later checks compare the store against
        // it.
        SteamSessionStore.Snapshot seen = sessions.snapshot();
        CompletableFuture<Void> writer;
        // While this thread holds STORE_LOCK the writer below must block; Java monitors are
        // reentrant, so calls on sessions from this same thread still proceed.
        synchronized (SecureStore.STORE_LOCK) {
            assertTrue(sessions.isCurrent(seen));
            // A write through another instance waits for the lock.
            writer = CompletableFuture.runAsync(() -> {
                try {
                    new SecureStore(app).putAll(Map.of("steam.refresh", "b", "steam.revision", "other"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            try {
                // A write that finishes within 300 ms ignored the lock and fails the test; the
                // timeout is the expected path.
                writer.get(300, TimeUnit.MILLISECONDS);
                throw new AssertionError("write did not wait for STORE_LOCK");
            } catch (TimeoutException expected) {
                // The blocked writer has changed nothing yet, so the snapshot is still current and
                // the refresh succeeds.
                assertTrue(sessions.refreshIfCurrent(seen, tokens("a2")));
            }
        }
        // Leaving the block frees the lock; the writer then stores refresh "b" and a new revision
        // over the refreshed session.
        writer.get(5, TimeUnit.SECONDS);
        assertEquals("b", sessions.load().refreshToken);
        // The revision changed, so the earlier snapshot no longer counts as current.
        assertFalse(sessions.isCurrent(seen));
    }

    @Test
    public void staleSnapshotsNeitherRefreshNorClearANewerSignIn() throws Exception {
        SteamSessionStore sessions = new SteamSessionStore(app);
        sessions.save(tokens("old"));
        // old records the first sign-in; the save of "new" right after makes it stale.
        SteamSessionStore.Snapshot old = sessions.snapshot();
        sessions.save(tokens("new"));
        SteamSessionStore.Snapshot current = sessions.snapshot();

        // A stale snapshot can neither refresh nor clear, so the newer sign-in "new" survives both
        // calls.
        assertFalse(sessions.refreshIfCurrent(old, tokens("other")));
        assertFalse(sessions.clearIfCurrent(old));
        assertEquals("new", sessions.load().refreshToken);
        assertTrue(sessions.clearIfCurrent(current));
        assertNull(sessions.load());
        // Clearing removes both the refresh token and the revision key from the underlying
        // SecureStore.
        assertTrue(new SecureStore(app).getAll("steam.refresh", "steam.revision").isEmpty());
    }

    @Test
    public void pendingSignInIsReplacedOrCompletedOnlyByTheCopyThatIsStored() throws Exception {
        PendingAuthStore pending = new PendingAuthStore(app);
        long deadline = System.currentTimeMillis() + 60_000L;
        // The deadline is 60 s ahead, so a load at the current time still returns the pending
        // sign-in.
        pending.save(new AuthSession("c1", "r1", "76561198000000042", "", 1000L, List.of()), deadline);
        PendingAuthStore.SavedPendingAuth first = pending.load(System.currentTimeMillis());
        // A second save with another session and a later deadline replaces the pending copy, so
        // first becomes stale.
        pending.save(new AuthSession("c2", "r2", "76561198000000042", "", 1000L, List.of()), deadline + 1L);

        assertFalse(pending.updateIfCurrent(first, first.session.withClientId("c9")));
        assertFalse(pending.completeIfCurrent(first, tokens("t")));
        // The refused completion wrote no session tokens.
        assertNull(new SteamSessionStore(app).load());

        PendingAuthStore.SavedPendingAuth second = pending.load(System.currentTimeMillis());
        // Completing with the stored copy saves the tokens as the session and removes the pending
        // sign-in.
        assertTrue(pending.completeIfCurrent(second, tokens("t")));
        assertNull(pending.load(System.currentTimeMillis()));
        assertEquals("t", new SteamSessionStore(app).load().refreshToken);
    }
}
