/*
 * Calls ScreenDataRefresh.inventory and ScreenDataRefresh.trades directly, each with a
 * ScreenNetworkRequest built from a freshly signed-in session. It then reads back what
 * InventoryStore and TradeStore keep under the session's steam id. The first test checks the
 * stored rows against the refresh's count and the expected items and offers. The second test
 * revokes the access token between two rounds of refreshes and checks that the failed round leaves
 * the stored rows as they were.
 */
package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.inventory.InventoryItem;
import com.talnotia.skazkanexus.inventory.InventoryStore;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.trades.TradeOfferItem;
import com.talnotia.skazkanexus.trades.TradeStore;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The inventory and trade offers screens' refreshes, through the community stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTradesRefreshTest {
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    @Test
    public void inventoryAndTradeOffersRefreshStoreTheItemsAndOffers() throws Exception {
        // The session's tokens carry the steam id that both stores use as their key.
        SteamSessionStore.Snapshot session = StandInLogin.signIn(app, standIn.accounts());
        String owner = session.tokens.steamId;

        // Each refresh returns its Result, so the stores can be read at once afterwards.
        ScreenDataRefresh.Result inventory = ScreenDataRefresh.inventory(new ScreenNetworkRequest(app, session));
        ScreenDataRefresh.Result trades = ScreenDataRefresh.trades(new ScreenNetworkRequest(app, session));

        assertEquals(R.string.common_sync_success, inventory.status);
        List<InventoryItem> items = new InventoryStore(app).items(owner);
        // The count the refresh reports must equal the rows stored, and complete(owner) must be
        // true after a successful inventory refresh.
        assertEquals(inventory.count, items.size());
        assertTrue(new InventoryStore(app).complete(owner));
        // orElseThrow fails the test here if no row has that name, rather than failing later on a
        // null.
        InventoryItem emoticon = items.stream().filter(item -> item.name.equals(":lantern:")).findFirst().orElseThrow();
        assertEquals(2, emoticon.amount);
        assertEquals(2400010, emoticon.marketFeeAppId);
        assertEquals(R.string.common_sync_success, trades.status);
        List<TradeOfferItem> offers = new TradeStore(app).items(owner);
        // Offer ids are compared as an exact list, so the stored order is checked too; the first
        // offer is received and the third is sent.
        assertEquals(List.of("5550001", "5550002", "5550003"), offers.stream().map(offer -> offer.offerId).toList());
        assertEquals("Mira Hollow", offers.get(0).partner);
        assertEquals("received", offers.get(0).direction);
        assertEquals("sent", offers.get(2).direction);
    }

    @Test
    public void aSignedOutAnswerIsRefusedAndTheStoredDataStays() throws Exception {
        SteamSessionStore.Snapshot session = StandInLogin.signIn(app, standIn.accounts());
        String owner = session.tokens.steamId;
        // This first round fills both stores, so the later failure has stored data that it must
        // leave alone.
        ScreenDataRefresh.trades(new ScreenNetworkRequest(app, session));
        ScreenDataRefresh.inventory(new ScreenNetworkRequest(app, session));
        int stored = new InventoryStore(app).items(owner).size();
        // The store's side ends the web session: its pages are now the signed-out ones.
        standIn.accounts().revoke(session.tokens.accessToken);

        // The same session is reused after the token has been revoked, so both refreshes now meet
        // signed-out pages.
        ScreenDataRefresh.Result trades = ScreenDataRefresh.trades(new ScreenNetworkRequest(app, session));
        ScreenDataRefresh.Result inventory = ScreenDataRefresh.inventory(new ScreenNetworkRequest(app, session));

        // Each screen reports its own failure string. The three offers and the earlier inventory
        // count from the first round are still stored.
        assertEquals(R.string.trades_sync_failed, trades.status);
        assertEquals(3, new TradeStore(app).items(owner).size());
        assertEquals(R.string.inventory_sync_failed, inventory.status);
        assertEquals(stored, new InventoryStore(app).items(owner).size());
    }
}
