/*
 * Reads a game's cards page into BadgeDetailData: the badge's title and image, "Level N, X XP",
 * the card drops remaining (-1 when the page does not state them, as in the public view) and the
 * card set. Each card block gives its name, image, copies owned ("(N)"), whether it is owned and
 * its place ("N of M"); its market URL is the listing of the card's market hash name,
 * "<app>-<name>" with " (Foil)" for foil cards. Cards found make the set state 1 (present);
 * otherwise it stays 0 (unknown) for the store's categories to decide.
 */
package com.talnotia.skazkanexus.farm;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BadgeDetailParser {
    private static final Pattern LEVEL = Pattern.compile(
            "\\bLevel\\s+(\\d{1,9}),\\s*([\\d,]{1,13})\\s*XP", Pattern.CASE_INSENSITIVE);
    private static final Pattern CARD = Pattern.compile(
            "<div\\s+class\\s*=\\s*\"badge_card_set_card\\b([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile(
            "class\\s*=\\s*\"badge_card_set_text\\s+ellipsis\"[^>]*>(?:\\s*<div[^>]*>[^<]*</div>)?([^<]*)<",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern QUANTITY = Pattern.compile(
            "class\\s*=\\s*\"badge_card_set_text_qty\"[^>]*>\\s*\\((\\d{1,9})\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLACE = Pattern.compile("\\b(\\d{1,9})\\s+of\\s+\\d{1,9}\\b");

    private BadgeDetailParser() {
    }

    public static BadgeDetailData parse(String html, int appId, boolean foil) {
        String page = html == null ? "" : html;
        int level = 0;
        int xp = 0;
        Matcher levelXp = LEVEL.matcher(page);
        if (levelXp.find()) {
            level = Integer.parseInt(levelXp.group(1));
            xp = (int) Math.min(Integer.MAX_VALUE, Long.parseLong("0" + levelXp.group(2).replace(",", "")));
        }
        ArrayList<Integer> starts = new ArrayList<>();
        ArrayList<String> classes = new ArrayList<>();
        Matcher blocks = CARD.matcher(page);
        while (blocks.find()) {
            starts.add(blocks.start());
            classes.add(blocks.group(1));
        }
        ArrayList<BadgeCardDetail> cards = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            String block = page.substring(starts.get(i), i + 1 < starts.size() ? starts.get(i + 1) : page.length());
            boolean owned = (" " + classes.get(i) + " ").contains(" owned ");
            String name = BadgePageParser.first(NAME, block);
            if (name.isEmpty()) continue;
            String quantity = BadgePageParser.first(QUANTITY, block);
            String place = BadgePageParser.first(PLACE, block);
            cards.add(new BadgeCardDetail(place.isEmpty() ? cards.size() + 1 : Integer.parseInt(place), name,
                    BadgePageParser.first(BadgePageParser.IMAGE, block),
                    quantity.isEmpty() ? (owned ? 1 : 0) : Integer.parseInt(quantity), owned, marketUrl(appId, name, foil)));
        }
        return new BadgeDetailData(appId, foil, BadgePageParser.infoTitle(page), BadgePageParser.image(page),
                level, xp, BadgePageParser.drops(page), cards.isEmpty() ? 0 : 1, cards);
    }

    /** Spaces are encoded as %20, since a '+' in the path reads back as a plus sign. */
    private static String marketUrl(int appId, String name, boolean foil) {
        return "https://steamcommunity.com/market/listings/753/" + URLEncoder.encode(
                appId + "-" + name + (foil ? " (Foil)" : ""), StandardCharsets.UTF_8).replace("+", "%20");
    }
}
