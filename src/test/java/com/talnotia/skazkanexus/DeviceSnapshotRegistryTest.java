package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.stats.CardRegistryClient;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Accounts;
import standin.CommunityPart;
import standin.DeviceSnapshotPart;
import standin.StandIn;

/**
 * The device snapshot and the card registry: an inventory refresh posts the account's snapshot to
 * the device API stand-in, which keeps it, and the card registry then counts the cards that
 * inventory holds.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSnapshotRegistryTest {
    private static StandIn standIn;

    @BeforeClass
    public static void standIn() throws Exception {
        standIn = StandIn.start();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void inventoryRefreshPostsTheSnapshotAndTheRegistryCountsItsCards() throws Exception {
        Accounts account = standIn.accounts();
        SteamSessionStore.Snapshot session = StandInLogin.signIn(app, account);

        ScreenDataRefresh.Result inventory = ScreenDataRefresh.inventory(new ScreenNetworkRequest(app, session));
        assertEquals(R.string.common_sync_success, inventory.status);
        JSONObject kept = new JSONObject(standIn.part(DeviceSnapshotPart.class).snapshot(account.steamId));
        assertEquals(inventory.count, kept.getJSONObject("inventory").getJSONArray("items").length());
        assertEquals("STOPPED", kept.getJSONObject("farm").getString("mode"));

        ScreenDetailRefresh.Result result = ScreenDetailRefresh.registry(new ScreenNetworkRequest(app, session), 2400010);
        JSONObject registry = result.registry;
        assertEquals(2400010, registry.getInt("appId"));
        JSONObject keeper = CardRegistryClient.card(registry, false,
                "https://steamcommunity.com/market/listings/753/2400010-Lantern%20Keeper", "");
        // Card drops in other tests add copies, so the counts come from the community stand-in.
        CommunityPart community = standIn.part(CommunityPart.class);
        assertEquals(community.copies(2400010, 1), keeper.getInt("owned"));
        assertTrue(CardRegistryClient.ownershipFresh(keeper));
        // As many sets can be crafted as the scarcest of the five cards has copies (none at first).
        int craftable = Integer.MAX_VALUE;
        for (int place = 1; place <= 5; place++) craftable = Math.min(craftable, community.copies(2400010, place));
        assertEquals(craftable, CardRegistryClient.visibleSet(registry, false).getInt("craftableSets"));
        assertEquals(registry.toString(), new CardRegistryClient(app).cached(2400010).toString());
    }
}
