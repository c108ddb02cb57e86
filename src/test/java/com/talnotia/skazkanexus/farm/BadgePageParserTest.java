/*
 * Checks BadgePageParser on a badges listing built from the row and page helpers. A row gives
 * artwork when it has a usable image, and gives a game entry with drops and playtime when its
 * stats state drops. rowCount counts every row the sheet holds, and an empty sheet gives 0. A page
 * without the badges sheet, or null input, is refused with IOException.
 */
package com.talnotia.skazkanexus.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class BadgePageParserTest {
    /**
     * A null image leaves out the whole badge_info block, so that row yields no artwork.
     */
    private static String row(String link, String name, String stats, String image, String title) {
        return "<div class=\"badge_row is_link\"><a class=\"badge_row_overlay\" href=\"" + link + "\"></a>"
                + "<div class=\"badge_row_inner\"><div class=\"badge_title_row\"><div class=\"badge_title_stats\">"
                + stats + "</div><div class=\"badge_title\">" + name
                + "&nbsp;<div class=\"badge_view_details\">View details</div></div></div>"
                + (image == null ? "" : "<div class=\"badge_info\"><div class=\"badge_info_image\"><img src=\""
                + image + "\" class=\"badge_icon\"></div><div class=\"badge_info_title\">" + title + "</div></div>")
                + "</div></div>";
    }

    private static String page(String... rows) {
        // Every page links to page 2, so the end of paging is shown by rowCount rather than by the
        // links.
        return "<html><body><div class=\"badges_sheet\">" + String.join("\n", rows)
                + "</div><div class=\"pageLinks\"><a href=\"?p=2\">2</a></div></body></html>";
    }

    private static final String BASE = "https://steamcommunity.com/profiles/76561198000000042";

    @Test
    public void rowsGiveArtworkAndTheGamesWithStatedDrops() throws IOException {
        // The rows cover a game with drops, one with none stated as zero, a foil badge via
        // ?border=1, a non-game badge under /badges/, and an image served over plain http.
        BadgePage page = BadgePageParser.parse(page(
                row(BASE + "/gamecards/440/", "Lantern &amp; Road",
                        "<div>&nbsp;1,234.5 hrs on record</div><span>3 card drops remaining</span>",
                        "https://cdn.example.test/440.png", "Lantern Bearer"),
                row(BASE + "/gamecards/550/", "Copper Tide", "<div>0.8 hrs on record</div><span>No card drops remaining</span>",
                        null, null),
                row(BASE + "/gamecards/440/?border=1", "Lantern Road (Foil)", "", "https://cdn.example.test/440f.png",
                        "Lantern Bearer"),
                row(BASE + "/badges/13", "Game Collector", "", "https://cdn.example.test/13.png", ""),
                row(BASE + "/gamecards/660/", "Plain Link", "", "http://cdn.example.test/660.png", "Insecure")));

        assertEquals(5, page.rowCount);
        // 74070 is 1,234.5 hours times 60 and 48 is 0.8 hours times 60, so playtime is in minutes.
        // The &amp; in the name is decoded, and rows without drop text give no entry.
        assertEquals(List.of(new BadgePage.GameDrops(440, "Lantern & Road", 3, 74070),
                new BadgePage.GameDrops(550, "Copper Tide", 0, 48)), page.games);
        // Three artworks from five rows: Copper Tide has no image, and the 660 row, whose image
        // uses http, is not kept.
        assertEquals(3, page.artworks.size());
        BadgeArtwork normal = page.artworks.get(0);
        assertEquals(440, normal.appId);
        assertFalse(normal.foil);
        assertEquals("Lantern Bearer", normal.title);
        assertEquals("https://cdn.example.test/440.png", normal.imageUrl);
        assertTrue(page.artworks.get(1).foil);
        // A /badges/13 link gives badgeId 13 and appId 0.
        assertEquals(13, page.artworks.get(2).badgeId);
        assertEquals(0, page.artworks.get(2).appId);
        // A blank badge title falls back to the row's name.
        assertEquals("Game Collector", page.artworks.get(2).title);
    }

    @Test
    public void publicViewStatesNoDropsAndAnEmptySheetEndsPaging() throws IOException {
        // Playtime with no drops text still counts as a row but gives no game entry.
        BadgePage open = BadgePageParser.parse(page(row(BASE + "/gamecards/440/", "Lantern Road",
                "<div>2 hrs on record</div>", "https://cdn.example.test/440.png", "Lantern Bearer")));
        assertEquals(1, open.rowCount);
        assertTrue(open.games.isEmpty());

        BadgePage past = BadgePageParser.parse(page());
        assertEquals(0, past.rowCount);
        assertTrue(past.artworks.isEmpty());
    }

    @Test
    public void aPageWithoutTheBadgesSheetIsRefused() {
        assertThrows(IOException.class, () -> BadgePageParser.parse(
                "<html><body><form id=\"login_form\"></form></body></html>"));
        // Null input gives the same IOException as a page without the sheet.
        assertThrows(IOException.class, () -> BadgePageParser.parse(null));
    }
}
