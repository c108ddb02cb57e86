package com.talnotia.skazkanexus.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.SteamTokenClaims;
import com.talnotia.skazka.auth.steam.android.PendingAuthStore;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.NexusHomeActivity;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.StandInLogin;
import com.talnotia.skazkanexus.net.AuthRequest;
import com.talnotia.skazkanexus.service.AuthApprovalService;
import com.talnotia.skazkanexus.service.SteamSessionService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.StandIn;

/**
 * Sign-in against the stand-in sign-in service through the home screen's fields and buttons:
 * NexusAuthUiOperations keeps the attempt in PendingAuthStore and starts AuthApprovalService,
 * whose poll completes it into SteamSessionStore once the guard code was sent. Also the texts the
 * screen shows for a wrong password and a wrong guard code, and its sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static Accounts account;

    @BeforeClass
    public static void standIn() throws Exception {
        account = StandIn.start().accounts();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    /** Runs the main looper, a second of its clock at a time, until the condition holds (20 s at most). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached");
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static String status(NexusHomeActivity home) {
        return ((TextView) home.findViewById(R.id.homeAccountStatus)).getText().toString();
    }

    private static void type(NexusHomeActivity home, int field, String text) {
        ((TextView) home.findViewById(field)).setText(text);
    }

    /** The last intent the app sent to the service, or null. */
    private Intent started(Class<?> service) {
        Intent last = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) last = intent;
        }
        return last;
    }

    /** Opens the home screen and, once its frame is bound, signs in with the password given. */
    private static NexusHomeActivity signIn(String password) throws InterruptedException {
        NexusHomeActivity home = Robolectric.buildActivity(NexusHomeActivity.class).setup().get();
        until(() -> home.findViewById(R.id.homeStartSteamLogin).isEnabled());
        type(home, R.id.homeSteamAccountName, account.accountName);
        type(home, R.id.homeSteamPassword, password);
        home.findViewById(R.id.homeStartSteamLogin).performClick();
        until(() -> home.findViewById(R.id.homeSubmitSteamGuardCode).getVisibility() == View.VISIBLE
                || status(home).equals(home.getString(R.string.auth_failed)));
        return home;
    }

    private static void submitGuardCode(NexusHomeActivity home, String code) {
        type(home, R.id.homeSteamGuardCode, code);
        home.findViewById(R.id.homeSubmitSteamGuardCode).performClick();
    }

    @Test
    public void credentialSignInWithGuardCodeStoresTheAccountsTokens() throws Exception {
        NexusHomeActivity home = signIn(account.password);
        assertEquals(home.getString(R.string.auth_waiting_email_code), status(home));
        assertEquals(account.steamId, new PendingAuthStore(app).load(System.currentTimeMillis()).session.steamId);
        // The approval service the credential step started polls until the guard code is in.
        Intent approval = started(AuthApprovalService.class);
        assertNotNull(approval);
        Robolectric.buildService(AuthApprovalService.class, approval).create().startCommand(0, 1);

        submitGuardCode(home, account.guardCode.toLowerCase());
        until(() -> account.steamId.equals(AccountContext.id(app)));

        AuthTokens stored = new SteamSessionStore(app).load();
        assertEquals(account.accountName, stored.accountName);
        assertEquals(account.steamId, SteamTokenClaims.steamId(stored.refreshToken));
        assertTrue(SteamTokenClaims.hasAudience(stored.accessToken, "web"));
        assertNull(new PendingAuthStore(app).load(System.currentTimeMillis()));
        until(() -> status(home).equals(home.getString(R.string.nexus_account_signed_in, account.accountName)));
    }

    @Test
    public void wrongPasswordShowsTheFailedSignIn() throws Exception {
        NexusHomeActivity home = signIn(account.password + "x");
        assertEquals(home.getString(R.string.auth_failed), status(home));
        assertNull(new PendingAuthStore(app).load(0L));
        assertNull(new SteamSessionStore(app).load());
    }

    @Test
    public void wrongGuardCodeIsRefusedAndTheSignInStaysPending() throws Exception {
        NexusHomeActivity home = signIn(account.password);
        submitGuardCode(home, "WRONG1");
        until(() -> status(home).equals(home.getString(R.string.auth_guard_code_failed)));
        assertNotNull(new PendingAuthStore(app).load(System.currentTimeMillis()));
        assertNull(new SteamSessionStore(app).load());
    }

    @Test
    public void accountContextRenewsAnExpiringWebTokenAndKeepsTheSession() throws Exception {
        SteamSessionStore.Snapshot signedIn = StandInLogin.signIn(app, account);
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
        SteamSessionStore.Snapshot expected = StandInLogin.signIn(app, account);
        NexusHomeActivity home = Robolectric.buildActivity(NexusHomeActivity.class).setup().get();
        until(() -> home.findViewById(R.id.homeForgetSteamSession).isEnabled());
        long epoch = SessionBoundary.epoch();

        home.findViewById(R.id.homeForgetSteamSession).performClick();
        // The screen gives sign-in back once the logout job has run.
        until(() -> home.findViewById(R.id.homeStartSteamLogin).isEnabled());
        assertEquals(home.getString(R.string.nexus_account_signed_out), status(home));

        assertNull(new SteamSessionStore(app).load());
        assertEquals("", AccountContext.id(app));
        assertEquals("com.talnotia.skazkanexus.action.STOP_SESSION", started(SteamSessionService.class).getAction());
        assertFalse(SessionBoundary.current(epoch));
        assertTrue(SessionBoundary.current(SessionBoundary.epoch()));
        // Work captured before the sign-out can neither act nor store tokens again.
        try (AuthRequest request = new AuthRequest(() -> {
            if (!SessionBoundary.current(epoch)) throw new IOException("stale");
        })) {
            assertThrows(IOException.class, request::check);
            IOException stale = assertThrows(IOException.class,
                    () -> AccountContext.store(app, expected, request));
            assertEquals("account_changed", stale.getMessage());
        }
        assertFalse(new SteamSessionStore(app).refreshIfCurrent(expected, expected.tokens));
        assertNull(new SteamSessionStore(app).load());
    }
}
