/*
 * Signs in against StandIn, calls AchievementRefresh.sync for two apps, and reads the results back
 * from AchievementStore. App 2400010 is served by the Web API and keeps unlock time, icon and
 * hidden flag. For 2400030 the WebApiPart outage is switched on, so the sync must succeed another
 * way. The outage is switched off in a finally block, so a failing sync cannot leave it on.
 */
package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.achievements.AchievementItem;
import com.talnotia.skazkanexus.achievements.AchievementRefresh;
import com.talnotia.skazkanexus.achievements.AchievementStore;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;
import standin.WebApiPart;

/** One game's achievement sync: the Web API with its schema, else the community XML. */
@RunWith(RobolectricTestRunner.class)
public class AchievementRefreshTest {
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    @Test
    public void achievementSyncStoresTheItemsAndFallsBackToTheCommunityXml() throws Exception {
        SteamSessionStore.Snapshot session = StandInLogin.signIn(app, standIn.accounts());
        String owner = session.tokens.steamId;

        // The status field is a string resource id, compared against R.string values.
        AchievementRefresh.Result result = AchievementRefresh.sync(new ScreenNetworkRequest(app, session), 2400010, "@official");

        assertEquals(R.string.achievement_sync_success, result.status);
        List<AchievementItem> items = new AchievementStore(app).items(owner, 2400010);
        // The Web API path stores three items for this app; the checks below use the first and
        // third.
        assertEquals(3, items.size());
        assertEquals("First Light", items.get(0).name);
        assertTrue(items.get(0).unlocked);
        // The unlock time is kept in epoch seconds as the API served it.
        assertEquals(1650000000L, items.get(0).unlockTimeEpochSeconds);
        assertTrue(items.get(0).iconUrl.endsWith("/ach_first_light.jpg"));
        assertTrue(items.get(2).hidden);

        WebApiPart api = standIn.part(WebApiPart.class);
        // With the Web API down, the same call must still report success, which shows the other
        // source supplied the items.
        api.outage(true);
        try {
            result = AchievementRefresh.sync(new ScreenNetworkRequest(app, session), 2400030, "@official");
        } finally {
            api.outage(false);
        }

        assertEquals(R.string.achievement_sync_success, result.status);
        items = new AchievementStore(app).items(owner, 2400030);
        assertEquals(2, items.size());
        assertEquals("First Harvest", items.get(0).name);
        assertTrue(items.get(1).unlocked);
        // The XML feed carries no hidden flag.
        assertFalse(items.get(0).hidden);
    }
}
