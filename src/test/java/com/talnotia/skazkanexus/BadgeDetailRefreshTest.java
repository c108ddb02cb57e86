/*
 * Runs ScreenDetailRefresh.badge for app 2400010 with the signed-in session, then reads what it
 * stored from BadgeDetailStore and BadgeArtworkStore. The drops count is compared with the value
 * CommunityPart reports, not with a fixed number. The title, card list, market link and artwork
 * are checked against the cards page the community part serves.
 */
package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.badges.BadgeArtworkStore;
import com.talnotia.skazkanexus.badges.BadgeDetailStore;
import com.talnotia.skazkanexus.farm.BadgeCardDetail;
import com.talnotia.skazkanexus.farm.BadgeDetailData;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.steam.webapi.SteamBadge;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CommunityPart;
import standin.StandIn;

/** The badge screen's detail refresh, through the community stand-in's cards page. */
@RunWith(RobolectricTestRunner.class)
public class BadgeDetailRefreshTest {
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    @Test
    public void badgeRefreshStoresCardsDropsAndCardSet() throws Exception {
        SteamSessionStore.Snapshot session = StandInLogin.signIn(app, standIn.accounts());
        String owner = session.tokens.steamId;

        // The same app id and false flag go to BadgeDetailStore.data below, so the read finds what
        // this refresh wrote.
        ScreenDetailRefresh.Result result = ScreenDetailRefresh.badge(
                new ScreenNetworkRequest(app, session), 2400010, 1, false);

        assertEquals(R.string.badge_detail_updated, result.status);
        BadgeDetailData detail = new BadgeDetailStore(app).data(owner, 2400010, false);
        assertEquals("Lantern Bearer", detail.badgeTitle);
        assertEquals(1, detail.level);
        // Taken from the community part itself, so the check holds whatever count it serves.
        assertEquals(standIn.part(CommunityPart.class).dropsRemaining(2400010), detail.dropsRemaining);
        assertTrue(detail.hasCardSet());
        assertEquals(5, detail.cards.size());
        BadgeCardDetail first = detail.cards.get(0);
        assertEquals("Lantern Keeper", first.name);
        assertTrue(first.owned);
        // The market link is built from the app id and the card name, with the space encoded as
        // %20.
        assertEquals("https://steamcommunity.com/market/listings/753/2400010-Lantern%20Keeper", first.marketUrl);
        // The badge's title and image are kept as its artwork.
        SteamBadge badge = new SteamBadge(1, 1, 0L, 100, 0, 2400010, 0L, 0);
        assertEquals("Lantern Bearer", new BadgeArtworkStore(app).title(badge));
        assertEquals(detail.badgeImageUrl, new BadgeArtworkStore(app).imageUrl(badge));
    }
}
