package com.talnotia.skazkanexus;

import static com.talnotia.skazkanexus.NexusHomeActivityTest.text;
import static org.junit.Assert.assertEquals;

import com.talnotia.skazkanexus.farm.FarmControlStore;
import com.talnotia.skazkanexus.farm.FarmMode;
import com.talnotia.skazkanexus.farm.FarmQueueStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;
import standin.CommunityPart;
import standin.StandIn;

/** The cards screen with the farming service behind it, as the home screen's sign-in leaves them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void endProcess() throws Exception {
        Start.stopServices();
        NexusHomeActivityTest.endFreeDlcController();
    }

    @Test
    public void findCardDropsWithFarmingStoppedFillsTheQueueAndTheScreenFollows() throws Exception {
        StandIn standIn = StandIn.start();
        Accounts account = standIn.accounts();
        NexusHomeActivity home = Robolectric.buildActivity(NexusHomeActivity.class).setup().get();
        Start.signIn(home, account.accountName, account.password, account.guardCode);
        MainActivity cards = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.until(() -> text(cards).contains(cards.getString(R.string.step_session_done)));
        String owner = account.steamId;
        assertEquals(FarmMode.STOPPED, new FarmControlStore(cards, owner).mode());

        cards.findViewById(R.id.stepDiscovery).performClick();
        // The screen takes the service's state at its next refresh, a few seconds on.
        Start.until(() -> text(cards).contains(cards.getString(R.string.step_discovery_done)));
        // Other tests in this JVM may have farmed drops: the queue holds the games with drops left.
        List<Integer> withDrops = new ArrayList<>();
        for (int appId : new int[] {2400010, 2400020, 2400030, 2400040}) {
            if (standIn.part(CommunityPart.class).dropsRemaining(appId) > 0) withDrops.add(appId);
        }
        assertEquals(withDrops, new FarmQueueStore(cards, owner).appIds());
        assertEquals(FarmMode.STOPPED, new FarmControlStore(cards, owner).mode());
    }
}
