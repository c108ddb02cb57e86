/*
 * Checks the trades screen against StandIn: a refresh lists the account's three offers, and once
 * the web token is revoked a second refresh fails. After the failure, both the offers stored in
 * TradeStore and the rows on screen stay as the first refresh left them. The account comes from a
 * StandIn started once for the class, and rows reads the first TextView of each list row.
 */
package com.talnotia.skazkanexus;

import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static com.talnotia.skazkanexus.BadgesActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnotia.skazkanexus.trades.TradeOfferItem;
import com.talnotia.skazkanexus.trades.TradeStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Accounts;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TradesActivityTest {
    /**
     * Static so the test can revoke the token it signs in with.
     */
    private static Accounts account;

    @BeforeClass
    public static void startStandIn() throws Exception {
        account = StandIn.start().accounts();
    }

    @Test
    public void refreshListsTheOffersAndASignedOutPageFailsLeavingThemStored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The access token is kept so it can be revoked later.
        String web = StandInLogin.signIn(app, account).tokens.accessToken;
        TradesActivity screen = Robolectric.buildActivity(TradesActivity.class).setup().get();
        // Before any refresh the status reads never synced.
        until(() -> text(screen, R.id.dataStatus).equals(app.getString(R.string.common_never_synced)));

        screen.findViewById(R.id.dataRefresh).performClick();
        // Waits for all three rows, since the refresh runs in the background.
        until(() -> rows(screen).size() == 3);
        List<String> offers = List.of(
                "Mira Hollow\n" + app.getString(R.string.trades_offer_meta, "Received", "5550001"),
                "Tomas Reed\n" + app.getString(R.string.trades_offer_meta, "Received", "5550002"),
                "Ada Finch\n" + app.getString(R.string.trades_offer_meta, "Sent", "5550003"));
        assertEquals(offers, rows(screen));

        // The stand-in no longer accepts the web token, so it answers with its signed-out page.
        account.revoke(web);
        // With the token revoked this refresh has to fail, not clear the list.
        screen.findViewById(R.id.dataRefresh).performClick();
        until(() -> text(screen, R.id.dataStatus).equals(app.getString(R.string.trades_sync_failed)));
        List<String> stored = new ArrayList<>();
        // Read straight from TradeStore, to prove the failed refresh kept the earlier result.
        for (TradeOfferItem offer : new TradeStore(app).items(account.steamId)) {
            stored.add(offer.offerId + ":" + offer.partner + ":" + offer.direction);
        }
        assertEquals(List.of("5550001:Mira Hollow:received", "5550002:Tomas Reed:received",
                "5550003:Ada Finch:sent"), stored);
        assertEquals(offers, rows(screen));
    }

    /** The text of each offer row in the list. */
    private static List<String> rows(TradesActivity screen) {
        List<String> found = new ArrayList<>();
        ViewGroup list = screen.findViewById(R.id.dataList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Only ViewGroup rows whose first child is a TextView are counted; other children of
            // the list are skipped.
            if (child instanceof ViewGroup row && row.getChildAt(0) instanceof TextView text) {
                found.add(text.getText().toString());
            }
        }
        return found;
    }
}
