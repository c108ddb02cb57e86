/*
 * Feeds BadgeDetailParser hand-built card-page HTML and checks the BadgeDetailData it returns. The
 * checked fields are the badge title and image, level, XP, drops left, and each card's ownership,
 * count, image and foil market link. A last part checks how BadgeCardSetPolicy settles a card set
 * the page left undecided, using lists of store category ids.
 */
package com.talnotia.skazkanexus.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class BadgeDetailParserTest {
    /**
     * The image file is named after the first character of place, so imageUrl shows which position
     * a card came from. A null quantity leaves out the count element entirely.
     */
    private static String card(String state, String quantity, String name, String place) {
        return "<div class=\"badge_card_set_card " + state + "\"><div class=\"game_card_ctn\">"
                + "<img class=\"gamecard\" src=\"https://cdn.example.test/" + place.charAt(0) + ".png\"></div>"
                + "<div class=\"badge_card_set_text ellipsis\">"
                + (quantity == null ? "" : "<div class=\"badge_card_set_text_qty\">(" + quantity + ")</div>")
                + name + "</div><div class=\"badge_card_set_text\">" + place + "</div></div>";
    }

    @Test
    public void cardsPageGivesBadgeDropsAndTheCardSet() {
        String html = "<html><body><div class=\"badge_title_stats_drops\"><span>2 card drops remaining</span></div>"
                + "<div class=\"badge_info\"><div class=\"badge_info_image\"><img src=\"https://cdn.example.test/b.png\">"
                + "</div><div class=\"badge_info_title\">Lantern Bearer</div><div>Level 3, 1,100 XP</div></div>"
                + "<div class=\"badge_card_set_cards\">"
                + card("owned", "2", "Night Market", "2 of 3")
                + card("unowned", null, "Old Road", "1 of 3")
                + card("owned", null, "Salt + Pepper", "3 of 3")
                + "</div></body></html>";

        // The third argument is true, which is why foil is set and the market URLs end in (Foil).
        BadgeDetailData data = BadgeDetailParser.parse(html, 440, true);

        assertEquals(440, data.appId);
        assertTrue(data.foil);
        assertEquals("Lantern Bearer", data.badgeTitle);
        assertEquals("https://cdn.example.test/b.png", data.badgeImageUrl);
        assertEquals(3, data.level);
        // 1,100 XP is read with its thousands comma dropped.
        assertEquals(1100, data.xp);
        assertEquals(2, data.dropsRemaining);
        assertTrue(data.hasCardSet());
        assertEquals(3, data.cards.size());
        BadgeCardDetail first = data.cards.get(0);
        // index comes from the "2 of 3" text, while the list keeps page order, so the first card
        // has index 2.
        assertEquals(2, first.index);
        assertEquals("Night Market", first.name);
        assertEquals(2, first.quantity);
        assertTrue(first.owned && first.ownershipKnown);
        assertEquals("https://cdn.example.test/2.png", first.imageUrl);
        // The unowned card without a count is zero copies.
        assertEquals(0, data.cards.get(1).quantity);
        assertFalse(data.cards.get(1).owned);
        // An owned card without a count is one copy.
        assertEquals(1, data.cards.get(2).quantity);
        // The foil market hash name, with spaces as %20 and a plus sign as %2B.
        assertEquals("https://steamcommunity.com/market/listings/753/440-Night%20Market%20%28Foil%29",
                first.marketUrl);
        assertEquals("https://steamcommunity.com/market/listings/753/440-Salt%20%2B%20Pepper%20%28Foil%29",
                data.cards.get(2).marketUrl);
    }

    @Test
    public void aPageWithoutCardsOrDropsLeavesThemUnknown() {
        // "No card drops remaining" reads as 0, and with no card-set markup cardSetState stays 0.
        BadgeDetailData none = BadgeDetailParser.parse(
                "<html><body><span>No card drops remaining</span></body></html>", 550, false);
        assertEquals(0, none.dropsRemaining);
        assertEquals(0, none.cardSetState);
        // A page with no drops text at all gives -1, so unknown is kept apart from zero.
        assertEquals(-1, BadgeDetailParser.parse("<html><body>Sign in</body></html>", 550, false).dropsRemaining);
    }

    @Test
    public void storeCategoriesDecideAnUndecidedCardSet() {
        // One card and a drops count of 1, with the set state still undecided, as the
        // empty-evidence case at the end shows.
        BadgeDetailData undecided = new BadgeDetailData(550, false, "t", "", 0, 0, 1, 0,
                List.of(new BadgeCardDetail(1, "Card", "", 1, true, "")));
        // List.of(2, 29) sets the state to 1. List.of(2, 22) marks the set absent, clearing the
        // cards but keeping the drops count of 1. An empty list leaves the state at 0.
        assertEquals(1, BadgeCardSetPolicy.applyStoreEvidence(undecided, List.of(2, 29)).cardSetState);
        BadgeDetailData absent = BadgeCardSetPolicy.applyStoreEvidence(undecided, List.of(2, 22));
        assertTrue(absent.hasNoCardSet());
        assertTrue(absent.cards.isEmpty());
        assertEquals(1, absent.dropsRemaining);
        assertEquals(0, BadgeCardSetPolicy.applyStoreEvidence(undecided, List.of()).cardSetState);
    }
}
