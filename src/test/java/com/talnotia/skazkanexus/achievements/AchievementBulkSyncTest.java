/*
 * Runs one library-wide achievement sync for a signed-in StandIn account and reads the results
 * back. The sync is started with a no-op observer, its status is polled until it settles, and then
 * AchievementStore is queried per game. The progress check and the store reads are both keyed by
 * the same account steamId and application context.
 */
package com.talnotia.skazkanexus.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.StandInLogin;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.Accounts;
import standin.StandIn;

/**
 * The library-wide achievement sync: AchievementBulkSync fetches the library, asks the stand-in
 * bulk service for the games with community stats and stores each game's achievements.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementBulkSyncTest {
    private static Accounts account;

    @BeforeClass
    public static void standIn() throws Exception {
        // Started once for the class; the account it returns supplies the sign-in, the status
        // lookups and the store lookups below.
        account = StandIn.start().accounts();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void bulkSyncStoresEachGamesAchievements() throws Exception {
        SteamSessionStore.Snapshot session = StandInLogin.signIn(app, account);
        // Progress callbacks are ignored; completion is found by polling status instead, so the
        // test does not rely on callback timing.
        AchievementBulkSync.Observer observer = progress -> { };
        AchievementBulkSync.start(app, session, observer);
        AchievementBulkSync.Progress progress = AchievementBulkSync.status(app, account.steamId);
        // Polls every 100 ms, at most 300 times (about 30 seconds), stopping at done, failed or
        // paused; if none is reached, the last progress read is what gets asserted.
        for (int i = 0; i < 300 && !List.of("done", "failed", "paused").contains(progress.state); i++) {
            Thread.sleep(100);
            progress = AchievementBulkSync.status(app, account.steamId);
        }

        // The loop also ends on failed or paused, so only done passes this check.
        assertEquals("done", progress.state);
        // Two games of the library have community stats; both come back with their achievements.
        assertEquals(2, progress.total);
        assertEquals(2, progress.completed);
        AchievementStore store = new AchievementStore(app);
        List<AchievementItem> lantern = store.items(account.steamId, 2400010);
        assertEquals(3, lantern.size());
        // findFirst().get() throws when the achievement is absent, so a missing row fails the test
        // just as a wrong value would.
        AchievementItem first = lantern.stream().filter(item -> item.apiName.equals("ACH_FIRST_LIGHT")).findFirst().get();
        assertTrue(first.unlocked);
        assertEquals(1650000000L, first.unlockTimeEpochSeconds);
        assertFalse(lantern.stream().filter(item -> item.apiName.equals("ACH_LONG_ROAD")).findFirst().get().unlocked);
        assertEquals(2, store.items(account.steamId, 2400030).size());
        // The source label stored for a game filled in through this sync.
        assertEquals("steam_web_api", store.source(account.steamId, 2400030));
    }
}
