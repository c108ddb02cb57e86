/*
 * Runs ManualCardDropScan directly with a signed-in session and a progress callback, then compares
 * its Outcome, the last progress report and what the three farm stores hold for the owner. The
 * expected games and drop total are worked out from the CommunityPart's current drops when the
 * test runs, not fixed, because earlier tests in the same JVM may have used some drops. The scan
 * is closed in finally after run().
 */
package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.farm.FarmQueueStore;
import com.talnotia.skazkanexus.farm.FarmStatusStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CommunityPart;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ManualCardDropScanTest {
    @Test
    public void scanQueuesTheGamesWithDropsLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIn standIn = StandIn.start();
        String owner = standIn.accounts().steamId;
        // This sign-in overload takes the steam id and account name and returns an object whose
        // expected field holds the session.
        SteamSessionStore.Snapshot session = StandInLogin.signIn(app, owner, standIn.accounts().accountName).expected;
        // Other tests in this JVM may have played games, so the stand-in's current drops are expected.
        CommunityPart community = standIn.part(CommunityPart.class);
        List<Integer> expected = new ArrayList<>();
        // Sums the drops left over the expected games; for example, games with 3 and 2 left give
        // 5.
        int drops = 0;
        for (int appId : new int[] {2400010, 2400020, 2400030, 2400040}) {
            if (community.dropsRemaining(appId) > 0) {
                expected.add(appId);
                drops += community.dropsRemaining(appId);
            }
        }
        // Each callback overwrites all three slots (page, found, granted), so after run() they
        // hold the final report.
        int[] last = new int[3];
        ManualCardDropScan scan = new ManualCardDropScan(app,
                session, (page, found, granted) -> {
                    last[0] = page;
                    last[1] = found;
                    last[2] = granted;
                });
        ManualCardDropScan.Outcome outcome;
        try {
            outcome = scan.run();
        } finally {
            // close() runs even when run() throws, so the scan is always closed.
            scan.close();
        }

        assertNull(outcome.error);
        assertTrue(outcome.result.completed);
        // The stand-in's six badge rows stand on two pages; the empty third ends the scan uncounted.
        assertEquals(2, outcome.result.pagesScanned);
        assertEquals(expected, outcome.result.targets);
        // The final report must give the pages scanned, the number of target games and the total
        // drops, in that order.
        assertEquals(List.of(outcome.result.pagesScanned, expected.size(), drops),
                List.of(last[0], last[1], last[2]));
        // The queue must hold the targets in the same order. The catalog must match the first
        // target's drops left, and the status store must keep the number of games found.
        assertEquals(expected, new FarmQueueStore(app, owner).appIds());
        assertEquals(community.dropsRemaining(expected.get(0)),
                new FarmCatalogStore(app, owner).dropsRemaining(expected.get(0)));
        assertEquals(expected.size(), new FarmStatusStore(app, owner).lastDiscoveredCount());
    }
}
