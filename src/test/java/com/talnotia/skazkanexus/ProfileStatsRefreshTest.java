/*
 * Checks that the profile refresh and the stats refresh leave the same stored data. Each test
 * signs in, passes the returned session to a ScreenNetworkRequest, runs one refresh directly with
 * no activity, and expects common_sync_success. assertStored then reads ProfileStore and
 * BadgeStore by the session's SteamID, so both refreshes must store their data under that key.
 */
package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.badges.BadgeStore;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.profile.ProfileRefresh;
import com.talnotia.skazkanexus.profile.ProfileStore;
import com.talnotia.skazkanexus.steam.webapi.SteamBadges;
import com.talnotia.skazkanexus.steam.webapi.SteamRecentGame;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The profile screen's and the stats screen's refreshes, through the Web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileStatsRefreshTest {
    /**
     * Started once for the class; each test takes its accounts from it.
     */
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    /**
     * The expected values are what StandIn returns for its account; both tests share them.
     */
    private void assertStored(String owner) {
        ProfileStore profiles = new ProfileStore(app);
        assertEquals("Nexus Tester", profiles.profile(owner).personaName);
        assertEquals(3, profiles.profile(owner).visibility);
        assertEquals(12, profiles.level(owner));
        List<SteamRecentGame> recent = profiles.recent(owner);
        // Compares as a list, so the recent games must keep the order StandIn sends.
        assertEquals(List.of(2400010, 2400030), recent.stream().map(game -> game.appId).toList());
        assertEquals(120, recent.get(0).playtime2WeeksMinutes);
        SteamBadges badges = new BadgeStore(app).data(owner);
        assertEquals(1234, badges.playerXp);
        assertEquals(5, badges.badges.size());
        // Index 2 holds only if the badges keep their order from the response.
        assertEquals(2400030, badges.badges.get(2).appId);
        assertEquals(5110001L, badges.badges.get(2).communityItemId);
    }

    @Test
    public void profileRefreshStoresProfileLevelRecentGamesAndBadges() throws Exception {
        // The returned snapshot carries the SteamID that the stores key on.
        SteamSessionStore.Snapshot session = StandInLogin.signIn(app, standIn.accounts());

        ProfileRefresh.Result result = ProfileRefresh.refresh(new ScreenNetworkRequest(app, session));

        assertEquals(R.string.common_sync_success, result.status);
        assertStored(session.tokens.steamId);
    }

    @Test
    public void statsRefreshStoresTheSame() throws Exception {
        SteamSessionStore.Snapshot session = StandInLogin.signIn(app, standIn.accounts());

        // Takes the stats path through ScreenDetailRefresh and must end as the profile path does.
        ScreenDetailRefresh.Result result = ScreenDetailRefresh.stats(new ScreenNetworkRequest(app, session));

        assertEquals(R.string.common_sync_success, result.status);
        assertStored(session.tokens.steamId);
    }
}
