package com.talnotia.skazkanexus.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthGuardType;
import com.talnotia.skazka.auth.steam.AuthPollResult;
import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.SteamTokenClaims;
import com.talnotia.skazka.auth.steam.android.PendingAuthStore;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.net.AuthRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import standin.Accounts;
import standin.StandIn;

/**
 * Sign-in against the stand-in sign-in service, through the steps the home screen and
 * AuthApprovalService take: begin with credentials, keep the attempt in PendingAuthStore, send
 * the guard code, poll, and complete into SteamSessionStore.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static Accounts account;

    @BeforeClass
    public static void standIn() throws Exception {
        account = StandIn.start().accounts();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    private static AuthSession begin(String password) throws Exception {
        AuthRequest request = new AuthRequest(() -> {});
        try {
            return SteamAuthClients.create(request).beginCredentials(account.accountName, password.toCharArray());
        } finally {
            request.finish();
        }
    }

    private static void submitGuard(AuthSession session, String code) throws IOException {
        try (AuthRequest request = new AuthRequest(() -> {})) {
            SteamAuthClients.create(request).submitGuardCode(session, code, AuthGuardType.EMAIL_CODE);
        }
    }

    private static AuthPollResult poll(AuthSession session) throws IOException {
        try (AuthRequest request = new AuthRequest(() -> {})) {
            return SteamAuthClients.create(request).poll(session);
        }
    }

    /** Signs in fully and returns the stored snapshot. */
    private SteamSessionStore.Snapshot signIn() throws Exception {
        PendingAuthStore pending = new PendingAuthStore(app);
        pending.save(begin(account.password), System.currentTimeMillis() + 600_000L);
        PendingAuthStore.SavedPendingAuth saved = pending.load(System.currentTimeMillis());
        submitGuard(saved.session, account.guardCode.toLowerCase());
        AuthPollResult result = poll(saved.session);
        assertTrue(result.authenticated());
        synchronized (SessionBoundary.EFFECTS) {
            assertTrue(pending.completeIfCurrent(saved, result.tokens));
        }
        return new SteamSessionStore(app).snapshot();
    }

    @Test
    public void credentialSignInWithGuardCodeStoresTheAccountsTokens() throws Exception {
        AuthSession session = begin(account.password);
        assertTrue(session.supports(AuthGuardType.EMAIL_CODE));
        assertEquals(account.steamId, session.steamId);
        // Before the guard code the poll is still pending.
        assertFalse(poll(session).authenticated());

        SteamSessionStore.Snapshot stored = signIn();

        assertEquals(account.steamId, stored.tokens.steamId);
        assertEquals(account.accountName, stored.tokens.accountName);
        assertEquals(account.steamId, SteamTokenClaims.steamId(stored.tokens.refreshToken));
        assertTrue(SteamTokenClaims.hasAudience(stored.tokens.accessToken, "web"));
        assertNull(new PendingAuthStore(app).load(System.currentTimeMillis()));
        assertEquals(account.steamId, AccountContext.id(app));
    }

    @Test
    public void wrongPasswordFailsTheCredentialRequest() {
        // The home screen's requestCredentials turns this exception into auth_failed.
        IOException failure = assertThrows(IOException.class, () -> begin(account.password + "x"));
        assertEquals("Steam auth eresult 5", failure.getMessage());
    }

    @Test
    public void wrongGuardCodeFailsAndTheSignInStaysPending() throws Exception {
        AuthSession session = begin(account.password);
        // The home screen's submitGuardRequest turns this exception into auth_guard_code_failed.
        IOException failure = assertThrows(IOException.class, () -> submitGuard(session, "WRONG1"));
        assertEquals("Steam auth eresult 65", failure.getMessage());
        assertFalse(poll(session).authenticated());
    }

    @Test
    public void accountContextRenewsAnExpiringWebTokenAndKeepsTheSession() throws Exception {
        SteamSessionStore.Snapshot signedIn = signIn();
        SteamSessionStore sessions = new SteamSessionStore(app);
        AuthTokens expiring = new AuthTokens(account.steamId, account.accountName,
                signedIn.tokens.refreshToken, account.issue(account.steamId, 30L, "web"));
        assertTrue(sessions.refreshIfCurrent(signedIn, expiring));

        try (AuthRequest request = new AuthRequest(() -> {})) {
            AccountContext.store(app, account.steamId, request);
        }

        AuthTokens renewed = sessions.load();
        assertEquals(signedIn.tokens.refreshToken, renewed.refreshToken);
        assertNotEquals(expiring.accessToken, renewed.accessToken);
        assertTrue(SteamTokenClaims.expiresAtEpochSeconds(renewed.accessToken)
                > System.currentTimeMillis() / 1000L + 3600L);
        assertTrue(sessions.isCurrent(signedIn));
    }

    @Test
    public void signOutClearsTheSessionAndDropsWorkFromTheOldEpoch() throws Exception {
        SteamSessionStore.Snapshot expected = signIn();
        long epoch = SessionBoundary.epoch();
        SteamSessionStore sessions = new SteamSessionStore(app);

        // As NexusHomeActivity's logout: clear inside a boundary change, under EFFECTS.
        SessionBoundary.Change cleanup = SessionBoundary.begin();
        try (cleanup) {
            synchronized (SessionBoundary.EFFECTS) {
                assertTrue(sessions.clearIfCurrent(expected));
            }
        }

        assertNull(sessions.load());
        assertEquals("", AccountContext.id(app));
        assertFalse(SessionBoundary.current(epoch));
        assertTrue(SessionBoundary.current(cleanup.completedEpoch()));
        // Work captured before the sign-out can neither act nor store tokens again.
        try (AuthRequest request = new AuthRequest(() -> {
            if (!SessionBoundary.current(epoch)) throw new IOException("stale");
        })) {
            assertThrows(IOException.class, request::check);
            IOException stale = assertThrows(IOException.class,
                    () -> AccountContext.store(app, expected, request));
            assertEquals("account_changed", stale.getMessage());
        }
        assertFalse(sessions.refreshIfCurrent(expected, expected.tokens));
        assertNull(sessions.load());
    }
}
