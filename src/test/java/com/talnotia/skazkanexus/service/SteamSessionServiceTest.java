/*
 * Tests SteamSessionService under Robolectric against StandIn's SteamCm and CommunityPart. Before
 * each test, fresh tokens are saved for the StandIn account and the service is created. Intents
 * are built with ServiceAccountHandoff the way the dashboard builds them, or taken from the status
 * notification's buttons, and are passed straight to onStartCommand. Results are read from
 * SessionStateStore, the farm stores and the games SteamCm reports as played, and are polled with
 * await because the service works off the test thread. After each test, dropCheckMs is restored,
 * the service is destroyed, and the test waits until SteamCm shows no games played.
 */
package com.talnotia.skazkanexus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.farm.FarmControlStore;
import com.talnotia.skazkanexus.farm.FarmHistoryStore;
import com.talnotia.skazkanexus.farm.FarmLifetimeStatsStore;
import com.talnotia.skazkanexus.farm.FarmMode;
import com.talnotia.skazkanexus.farm.FarmQueueStore;
import com.talnotia.skazkanexus.farm.FarmStatusStore;
import com.talnotia.skazkanexus.net.ServiceAccountHandoff;
import com.talnotia.skazkanexus.steam.SessionBoundary;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.CommunityPart;
import standin.StandIn;
import standin.SteamCm;

/**
 * The farming service against the stand-in CM and community site, driven by the intents the
 * dashboard, the notification buttons and BootReceiver send.
 */
@RunWith(RobolectricTestRunner.class)
public class SteamSessionServiceTest {
    /**
     * Prefix that each short action name is appended to, so "AUTOMATE" becomes the full AUTOMATE
     * action string.
     */
    private static final String ACTION = "com.talnotia.skazkanexus.action.";
    /** A stand-in game without trading cards: no check here ever changes the stand-in's drops. */
    private static final int NO_CARDS = 2400040;

    private static StandIn standIn;
    private static SteamCm cm;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The static drop-check interval as it stood when this instance was made. destroy writes it
     * back because a test may shorten it.
     */
    private final long dropCheckMs = SteamSessionService.dropCheckMs;
    private String owner;
    private String refreshToken;
    private SessionStateStore state;
    private ServiceController<SteamSessionService> controller;
    /**
     * Counts deliveries, so every onStartCommand call gets a new, increasing start id.
     */
    private int starts;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandIn.start();
        cm = standIn.part(SteamCm.class);
    }

    @Before
    public void signIn() throws Exception {
        owner = standIn.accounts().steamId;
        saveTokens();
        state = new SessionStateStore(app);
        controller = Robolectric.buildService(SteamSessionService.class).create();
    }

    private void saveTokens() throws Exception {
        // A new refresh token and a second token are issued for the owner and saved with the
        // account name. The refresh token is kept so a test can revoke exactly this token.
        refreshToken = standIn.accounts().issue(owner, 3600, "client", "web", "derive");
        new SteamSessionStore(app).save(new AuthTokens(owner, standIn.accounts().accountName, refreshToken,
                standIn.accounts().issue(owner, 3600, "web")));
    }

    @After
    public void destroy() throws Exception {
        // The interval is restored before the service is destroyed, so the next test starts with
        // the original value.
        SteamSessionService.dropCheckMs = dropCheckMs;
        controller.destroy();
        // The ended session logs off, so the next test's games are its own.
        await(() -> cm.gamesPlayed(owner).isEmpty());
    }

    /** The intent the dashboard builds for the stored login, made off the main thread as there. */
    private Intent intent(String action) throws Exception {
        // The snapshot is read on the test thread, and only the intent is built in supplyAsync. A
        // checked exception is wrapped in CompletionException, and get() then rethrows it, which
        // fails the test.
        SteamSessionStore.Snapshot snapshot = new SteamSessionStore(app).snapshot();
        return CompletableFuture.supplyAsync(() -> {
            try {
                // SessionBoundary.epoch() is read at build time, so the intent carries the epoch
                // that is current when it is made.
                return ServiceAccountHandoff.intent(app, snapshot, SessionBoundary.epoch(), ACTION + action);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }).get();
    }

    private void send(Intent intent) {
        // Delivers the intent to onStartCommand directly with flags 0, without going through
        // startService.
        controller.get().onStartCommand(intent, 0, ++starts);
    }

    /** The intent of the status notification's button for the action, or null. */
    private Intent button(String action) {
        Notification.Action button = action(action);
        // Unwraps the button's PendingIntent to the intent it saved, so sending that intent
        // replays what a tap would deliver.
        return button == null ? null : shadowOf(button.actionIntent).getSavedIntent();
    }

    /** The status notification's button for the action, or null. */
    private Notification.Action action(String action) {
        Notification status = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(SessionNotification.NOTIFICATION_ID);
        // A missing notification, or one without actions, gives an empty array, and the method
        // returns null.
        for (Notification.Action button : status == null || status.actions == null
                ? new Notification.Action[0] : status.actions) {
            if (shadowOf(button.actionIntent).getSavedIntent().getAction().equals(ACTION + action)) return button;
        }
        return null;
    }

    /** A queued game that discovery, already done, leaves alone, played by AUTOMATE. */
    private void farmQueuedGame() throws Exception {
        // Queues the NO_CARDS game with a catalog entry, marks discovery as done at the current
        // time, sends AUTOMATE and waits until SteamCm plays only that game.
        new FarmCatalogStore(app, owner).put(NO_CARDS, "Signal Garden", 1, 0L);
        new FarmQueueStore(app, owner).add(NO_CARDS);
        new FarmStatusStore(app, owner).markDiscovery(System.currentTimeMillis(), 1);
        send(intent("AUTOMATE"));
        await(() -> cm.gamesPlayed(owner).equals(List.of(NO_CARDS)));
    }

    private boolean clockRunning() {
        // Compares the farming time reported for one minute ahead with the time reported for now.
        // A running clock gives a larger value for the later time, and a stopped clock gives equal
        // values.
        FarmLifetimeStatsStore lifetime = new FarmLifetimeStatsStore(app, 0L, 0L, owner);
        long now = System.currentTimeMillis();
        return lifetime.snapshot(owner, now + 60_000L).farmingMs > lifetime.snapshot(owner, now).farmingMs;
    }

    private boolean stoppedItself() {
        // Idles the main looper first, so a stopSelf posted there has taken effect before the
        // shadow is asked.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.get()).isStoppedBySelf();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 25 ms apart (about 7.5 seconds), and then asserts once more, so a
        // timeout fails the test with the condition still false.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void automateDiscoversPlaysRecordsDropsAndMovesToTheNextGame() throws Exception {
        CommunityPart community = standIn.part(CommunityPart.class);
        int first = 2400010;
        int next = 2400020;
        int drops = community.dropsRemaining(first);
        assertTrue(drops > 0 && community.dropsRemaining(next) > 0);
        // Shortening the drop check to 200 ms lets the several checks needed to empty the first
        // game's drops run within await's limit.
        SteamSessionService.dropCheckMs = 200L;

        send(intent("AUTOMATE"));
        // Discovery finds both games; auto strategy plays the first alone, as it has two hours played.
        await(() -> cm.gamesPlayed(owner).equals(List.of(first)));
        assertEquals("connected", state.state());
        // Each check sees one more card dropped, until the game is complete and the next one plays.
        await(() -> cm.gamesPlayed(owner).equals(List.of(next)));
        FarmStatusStore status = new FarmStatusStore(app, owner);
        assertEquals(1, status.completedCount());
        assertEquals(first, status.lastCompletedAppId());
        assertTrue(status.observedDrops() >= drops);
        assertEquals(0, new FarmCatalogStore(app, owner).dropsRemaining(first));
        String history = new FarmHistoryStore(app, owner).snapshotJson();
        // Splitting on the first game's "appId" marker gives one more part than there are matches.
        // For example, 3 history entries give 4 parts, so length minus one counts the entries, and
        // that count must equal the drops remaining at the start.
        assertEquals(drops, history.split("\"appId\":" + first + ",").length - 1);
        // The history must hold an entry for the first game with one card and 0 remaining.
        assertTrue(history.contains("\"appId\":" + first + ",\"cards\":1,\"remaining\":0}"));
        // The drop batch and the completed game each have their event notification.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(2101));
        assertNotNull(shadowOf(notifications).getNotification(2102));
    }

    @Test
    public void pauseResumeAndStopFarmStopOrPlayTheGames() throws Exception {
        farmQueuedGame();
        FarmControlStore control = new FarmControlStore(app, owner);
        FarmStatusStore status = new FarmStatusStore(app, owner);
        await(() -> button("PAUSE_FARM") != null);
        assertTrue(clockRunning());

        // The PAUSE_FARM button stops the games, empties the active apps, stops the clock and sets
        // PAUSED. The notification then offers RESUME_FARM, which plays NO_CARDS again in RUNNING
        // mode.
        send(button("PAUSE_FARM"));
        await(() -> cm.gamesPlayed(owner).isEmpty() && status.activeApps().isEmpty() && !clockRunning());
        assertEquals(FarmMode.PAUSED, control.mode());

        await(() -> button("RESUME_FARM") != null);
        send(button("RESUME_FARM"));
        await(() -> cm.gamesPlayed(owner).equals(List.of(NO_CARDS)));
        assertEquals(FarmMode.RUNNING, control.mode());

        // STOP_FARM from the dashboard sets STOPPED and ends play, while the session itself stays
        // connected.
        send(intent("STOP_FARM"));
        await(() -> cm.gamesPlayed(owner).isEmpty() && status.activeApps().isEmpty() && !clockRunning());
        assertEquals(FarmMode.STOPPED, control.mode());
        assertEquals("connected", state.state());
    }

    @Test
    public void stopSessionLogsOffAndStopsTheService() throws Exception {
        farmQueuedGame();
        await(() -> button("STOP_FARM") != null && button("STOP_SESSION") != null);
        // The two button titles must match the stop-farm and stop string resources.
        assertEquals(app.getString(R.string.notification_stop_farm), action("STOP_FARM").title.toString());
        assertEquals(app.getString(R.string.notification_stop), action("STOP_SESSION").title.toString());
        send(button("STOP_SESSION"));
        await(() -> cm.gamesPlayed(owner).isEmpty() && "stopped".equals(state.state()));
        // STOP_SESSION clears the desired flag and stops the clock. The service then stops itself
        // and leaves the foreground, as the checks below require.
        assertFalse(state.desired());
        assertFalse(clockRunning());
        await(this::stoppedItself);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void refusedLogonAsksForSignInAgain() throws Exception {
        // Discovery is marked as done, as in farmQueuedGame, before the stored refresh token is
        // revoked.
        new FarmStatusStore(app, owner).markDiscovery(System.currentTimeMillis(), 0);
        standIn.accounts().revoke(refreshToken);
        send(intent("START_SESSION"));
        await(() -> "auth_required".equals(state.state()));
        // A refused logon must record steam_result_5 and keep the owner's session wanted, while
        // the service still stops itself.
        assertEquals("steam_result_5", state.lastError());
        assertTrue(state.desiredForOwner(owner));
        await(this::stoppedItself);
        // After a new sign-in, starting farming works again for the account.
        saveTokens();
        send(intent("AUTOMATE"));
        await(() -> "connected".equals(state.state()));
        assertEquals(FarmMode.RUNNING, new FarmControlStore(app, owner).mode());
    }

    @Test
    public void loggedOffElsewhereIsASessionConflict() throws Exception {
        farmQueuedGame();
        // A logoff sent with result 6 must turn into session_conflict with steam_result_6, and the
        // service then stops itself.
        cm.logOff(6);
        await(() -> "session_conflict".equals(state.state()));
        assertEquals("steam_result_6", state.lastError());
        await(this::stoppedItself);
    }

    @Test
    public void droppedConnectionReconnectsAfterABackoff() throws Exception {
        farmQueuedGame();
        long droppedAt = System.currentTimeMillis();
        // After the dropped connection, the state becomes reconnecting with attempt 1, error
        // network_retry, and a next attempt at least 1 second after the drop. Only after
        // reconnecting does NO_CARDS play again.
        cm.drop();
        await(() -> "reconnecting".equals(state.state()));
        assertEquals(1, state.reconnectAttempt());
        assertEquals("network_retry", state.lastError());
        assertTrue(state.nextReconnectAt() >= droppedAt + 1_000L);
        await(() -> "connected".equals(state.state()) && cm.gamesPlayed(owner).equals(List.of(NO_CARDS)));
        assertTrue(System.currentTimeMillis() >= droppedAt + 1_000L);
    }

    /** Delivers a boot to BootReceiver and waits until its background restore step has finished. */
    private void boot() throws Exception {
        // The receiver gets a pending result created by reflection through
        // ShadowBroadcastPendingResult. Waiting up to 10 seconds on the shadow's future means the
        // restore step has finished before started services are checked.
        BroadcastReceiver.PendingResult result = ReflectionHelpers.callStaticMethod(
                ShadowBroadcastPendingResult.class, "create", ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, null), ClassParameter.from(Bundle.class, null),
                ClassParameter.from(boolean.class, false));
        BootReceiver receiver = new BootReceiver();
        receiver.setPendingResult(result);
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void bootRestoresTheSessionOnlyWhenItWasWanted() throws Exception {
        // A boot while the session is not wanted starts no service. Once the session is marked
        // wanted for the owner, a boot starts RESTORE_SESSION, and delivering that intent
        // connects.
        boot();
        assertNull(shadowOf(app).getNextStartedService());
        state.setDesiredForOwner(owner, true);
        boot();
        Intent restore = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "RESTORE_SESSION", restore.getAction());
        send(restore);
        await(() -> "connected".equals(state.state()));
    }
}
