/*
 * Reads one page of an account's community badges. The page must hold the badges sheet, else it
 * is some other page (a login page, an error) and parse throws. Each badge row counts in
 * rowCount. A row links to /gamecards/<app>/ (with border=1 for the foil badge) or, for a
 * community badge, to /badges/<id>; its badge title and https image become a BadgeArtwork. A
 * game's normal row that states "N card drops remaining" or "No card drops remaining" also gives
 * the game with that count and its hours on record; only the owner's view states drops.
 */
package com.talnotia.skazkanexus.farm;

import com.talnotia.skazkanexus.library.LibraryXmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BadgePageParser {
    private static final Pattern ROW = Pattern.compile(
            "<div\\s+class\\s*=\\s*\"badge_row(?:\\s[^\"]*)?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern GAME_LINK = Pattern.compile(
            "href\\s*=\\s*\"[^\"]*/gamecards/(\\d{1,9})/?([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern BADGE_LINK = Pattern.compile(
            "href\\s*=\\s*\"[^\"]*/badges/(\\d{1,9})/?[^\"]*\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern GAME_TITLE = Pattern.compile(
            "class\\s*=\\s*\"badge_title\"[^>]*>(.*?)(?:<div|</div)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern INFO_TITLE = Pattern.compile(
            "class\\s*=\\s*\"badge_info_title\"[^>]*>([^<]*)<", Pattern.CASE_INSENSITIVE);
    static final Pattern IMAGE = Pattern.compile(
            "<img\\b[^>]*?\\bsrc\\s*=\\s*\"(https://[^\"]+)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern DROPS = Pattern.compile(
            "\\b(\\d{1,9}|no)\\s+card\\s+drops?\\s+remaining", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAYTIME = Pattern.compile(
            "([\\d,]{1,12}(?:\\.\\d+)?)\\s*hrs\\s+on\\s+record", Pattern.CASE_INSENSITIVE);

    private BadgePageParser() {
    }

    public static BadgePage parse(String html) throws IOException {
        if (html == null || !html.contains("badges_sheet")) throw new IOException("Steam badges page not recognised");
        ArrayList<Integer> starts = new ArrayList<>();
        Matcher rows = ROW.matcher(html);
        while (rows.find()) starts.add(rows.start());
        ArrayList<BadgeArtwork> artworks = new ArrayList<>();
        ArrayList<BadgePage.GameDrops> games = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            String row = html.substring(starts.get(i), i + 1 < starts.size() ? starts.get(i + 1) : html.length());
            int appId = 0;
            int badgeId = 0;
            boolean foil = false;
            Matcher game = GAME_LINK.matcher(row);
            Matcher badge = BADGE_LINK.matcher(row);
            if (game.find()) {
                appId = Integer.parseInt(game.group(1));
                foil = game.group(2).contains("border=1");
            } else if (badge.find()) {
                badgeId = Integer.parseInt(badge.group(1));
            }
            String name = first(GAME_TITLE, row);
            String title = infoTitle(row);
            String image = image(row);
            if (!image.isEmpty() && (appId > 0 || badgeId > 0)) {
                artworks.add(new BadgeArtwork(badgeId, appId, foil, title.isEmpty() ? name : title, image));
            }
            int drops = drops(row);
            if (appId > 0 && !foil && drops >= 0) {
                games.add(new BadgePage.GameDrops(appId, name, drops, playtimeMinutes(row)));
            }
        }
        return new BadgePage(artworks, starts.size(), games);
    }

    /** The badge's own title from its info block, or "". */
    static String infoTitle(String html) {
        return first(INFO_TITLE, html);
    }

    /** The first https image after the badge info image marker, or "". */
    static String image(String html) {
        int at = html.indexOf("badge_info_image");
        if (at < 0) return "";
        Matcher image = IMAGE.matcher(html);
        return image.find(at) ? text(image.group(1)) : "";
    }

    /** The stated card drops remaining: 0 for "No card drops remaining", -1 when not stated. */
    public static int drops(String html) {
        Matcher drops = DROPS.matcher(html);
        if (!drops.find()) return -1;
        return "no".equalsIgnoreCase(drops.group(1)) ? 0 : Integer.parseInt(drops.group(1));
    }

    /** Markup turned to plain text: tags dropped, the common entities decoded, spaces collapsed. */
    static String text(String html) {
        return html.replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
                .replaceAll("[\\s\\u00a0]+", " ")
                .strip();
    }

    static String first(Pattern pattern, String html) {
        Matcher matcher = pattern.matcher(html);
        return matcher.find() ? text(matcher.group(1)) : "";
    }

    /** "1,234.5 hrs on record" is 74070 minutes; none stated is 0. */
    private static int playtimeMinutes(String row) {
        Matcher playtime = PLAYTIME.matcher(row);
        return playtime.find() ? LibraryXmlParser.parseHours(playtime.group(1)) : 0;
    }
}
