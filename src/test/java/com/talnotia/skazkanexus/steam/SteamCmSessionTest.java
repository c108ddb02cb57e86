package com.talnotia.skazkanexus.steam;

import static com.talnotia.skazkanexus.steam.CmBytes.field;
import static com.talnotia.skazkanexus.steam.CmBytes.multi;
import static com.talnotia.skazkanexus.steam.CmBytes.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talnotia.skazka.auth.steam.AuthTokens;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;
import standin.SteamCm;

/** The CM client against the stand-in CM: probe, logon, games played, logoff and playing state. */
@RunWith(RobolectricTestRunner.class)
public class SteamCmSessionTest {
    private static StandIn standIn;
    private static SteamCm cm;
    private static String steamId;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandIn.start();
        cm = standIn.part(SteamCm.class);
        steamId = standIn.accounts().steamId;
    }

    private static AuthTokens tokens() {
        return new AuthTokens(steamId, standIn.accounts().accountName,
                standIn.accounts().issue(steamId, 3600, "client", "web", "derive"), "");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void dashboardProbeReportsTheServerCellAndHeartbeat() throws Exception {
        SteamProbeResult probe = new SteamAnonymousProbe().run();
        assertTrue(probe.server.endpoint.startsWith("cm1.steamserver.net:"));
        assertEquals(7, probe.cellId);
        assertEquals(9, probe.heartbeatSeconds);
    }

    @Test
    public void logonWithTheAccountTokenPlaysGamesAndSendsHeartbeats() throws Exception {
        SteamAuthenticatedSession session = SteamAuthenticatedSession.connect(tokens());
        assertEquals(Long.parseLong(steamId), session.logon.steamId);
        assertEquals(9, session.logon.heartbeatSeconds);
        int heartbeats = cm.heartbeats();
        session.setGamesPlayed(440, 730);
        session.heartbeat();
        await(() -> cm.gamesPlayed(steamId).equals(List.of(440, 730)) && cm.heartbeats() > heartbeats);
        session.closeAsync(1_000);
        await(() -> cm.gamesPlayed(steamId).isEmpty());
    }

    @Test
    public void refusedTokenEndsConnectWithTheLogonResult() {
        AuthTokens revoked = tokens();
        standIn.accounts().revoke(revoked.refreshToken);
        SteamLogonRejectedException rejected = assertThrows(SteamLogonRejectedException.class,
                () -> SteamAuthenticatedSession.connect(revoked));
        assertEquals(5, rejected.result);
    }

    @Test
    public void pushedLogoffClosesTheSessionWithItsResult() throws Exception {
        SteamAuthenticatedSession session = SteamAuthenticatedSession.connect(tokens());
        cm.logOff(6);
        SteamLoggedOffException loggedOff = assertThrows(SteamLoggedOffException.class, () -> {
            while (true) session.readFrame();
        });
        assertEquals(6, loggedOff.result);
        assertThrows(IllegalStateException.class, () -> session.setGamesPlayed(440));
    }

    @Test
    public void logoffInsideNestedMultisIsFoundUpToTheDepthLimit() throws Exception {
        byte[] nested = packet(757, 0, 0, field(1, 34));
        for (int i = 0; i < 4; i++) nested = multi(i % 2 == 0, nested);
        try (SteamAuthenticatedSession session = SteamAuthenticatedSession.connect(tokens())) {
            session.readFrame();
            cm.push(nested);
            assertEquals(34, assertThrows(SteamLoggedOffException.class, session::readFrame).result);
        }
        byte[] tooDeep = multi(false, nested);
        try (SteamAuthenticatedSession session = SteamAuthenticatedSession.connect(tokens())) {
            session.readFrame();
            cm.push(tooDeep);
            assertEquals("Nested Multi depth",
                    assertThrows(IllegalArgumentException.class, session::readFrame).getMessage());
        }
    }

    @Test
    public void blockedPlayingStateHoldsGamesPlayedBack() throws Exception {
        try (SteamAuthenticatedSession session = SteamAuthenticatedSession.connect(tokens())) {
            session.readFrame();
            cm.playingSessionState(true, 570);
            session.readFrame();
            assertTrue(session.playingBlocked());
            assertEquals(570L, session.playingAppId());
            assertThrows(CancellationException.class, () -> session.setGamesPlayed(440));
            cm.playingSessionState(false, 0);
            session.readFrame();
            session.setGamesPlayed(440);
            await(() -> cm.gamesPlayed(steamId).equals(List.of(440)));
        }
    }
}
