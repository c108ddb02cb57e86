/*
 * Runs ScreenDataRefresh.library twice for one signed-in owner and reads LibraryStore.gamesById
 * after each run. The first run reads the Web API's owned games. The second runs with the
 * WebApiPart's outage switched on and must still succeed through the community games XML, which
 * leaves different playtime and stats-key values in the store.
 */
package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;
import standin.WebApiPart;

/** The library screen's refresh: the Web API's owned games, else the community games XML. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRefreshTest {
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    @Test
    public void libraryRefreshStoresTheGamesAndFallsBackToTheCommunityXml() throws Exception {
        SteamSessionStore.Snapshot session = StandInLogin.signIn(app, standIn.accounts());
        String owner = session.tokens.steamId;

        ScreenDataRefresh.Result result = ScreenDataRefresh.library(new ScreenNetworkRequest(app, session));

        assertEquals(R.string.library_sync_success, result.status);
        assertEquals(4, result.count);
        Map<Integer, LibraryGame> games = new LibraryStore(app).gamesById(owner);
        assertEquals("Lantern Road", games.get(2400010).name);
        // The Web API gives 754 minutes and the stats key "@official" for 2400010, and an empty
        // key for 2400020.
        assertEquals(754, games.get(2400010).playtimeMinutes);
        assertEquals("@official", games.get(2400010).statsKey);
        assertEquals("", games.get(2400020).statsKey);

        WebApiPart api = standIn.part(WebApiPart.class);
        api.outage(true);
        // The outage is switched off in finally, so later refreshes against the shared StandIn
        // reach the Web API again.
        try {
            result = ScreenDataRefresh.library(new ScreenNetworkRequest(app, session));
        } finally {
            api.outage(false);
        }

        // A success status during the outage shows the fallback was used. The XML's 12.6 hours
        // times 60 gives 756 minutes, unlike the API's 754, so the checks below tell which source
        // last wrote the store.
        assertEquals(R.string.library_sync_success, result.status);
        games = new LibraryStore(app).gamesById(owner);
        assertEquals(4, games.size());
        // The XML gives hours on record (12.6) and the game's own stats key.
        assertEquals(756, games.get(2400010).playtimeMinutes);
        assertEquals("LanternRoad", games.get(2400010).statsKey);
    }
}
