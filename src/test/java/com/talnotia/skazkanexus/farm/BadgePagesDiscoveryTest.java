package com.talnotia.skazkanexus.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CommunityPart;
import standin.StandIn;

/** Under Robolectric, like every test that starts the stand-in, so one class loader holds it. */
@RunWith(RobolectricTestRunner.class)
public class BadgePagesDiscoveryTest {
    private static StandIn standIn;

    @BeforeClass
    public static void start() throws IOException {
        standIn = StandIn.start();
    }

    /** Reads badge pages until one has no rows, as discovery does, keeping the games with drops left. */
    private static Map<Integer, Integer> dropsLeft(SteamCommunityClient client) throws IOException {
        Map<Integer, Integer> found = new LinkedHashMap<>();
        for (int page = 1; page <= 100; page++) {
            BadgePage parsed = BadgePageParser.parse(client.badgesPage(page));
            for (BadgePage.GameDrops game : parsed.games) {
                if (game.dropsRemaining() > 0) found.put(game.appId(), game.dropsRemaining());
            }
            if (parsed.rowCount == 0) break;
        }
        return found;
    }

    @Test
    public void signedInBadgePagesGiveTheGamesWithDropsLeft() throws IOException {
        String owner = standIn.accounts().steamId;
        String token = standIn.accounts().issue(owner, 600, "web");

        // Other tests in this JVM may have played games, so the stand-in's current drops are expected.
        CommunityPart community = standIn.part(CommunityPart.class);
        Map<Integer, Integer> expected = new LinkedHashMap<>();
        for (int appId : new int[] {2400010, 2400020, 2400030, 2400040}) {
            if (community.dropsRemaining(appId) > 0) expected.put(appId, community.dropsRemaining(appId));
        }
        assertEquals(expected, dropsLeft(new SteamCommunityClient(owner, token)));
        // Without the login cookie the pages are public and state no drops.
        assertTrue(dropsLeft(new SteamCommunityClient(owner)).isEmpty());
    }
}
