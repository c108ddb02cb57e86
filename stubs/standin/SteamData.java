/*
 * Stand-in data, not any real service: the stand-in account's games, profile, badges, card sets,
 * achievements, community items and trade offers, read from stubs/data/web/ for the Web API and
 * community stand-in parts. It is read-only; CommunityPart keeps the drops and card copies that
 * change while the account plays.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class SteamData {
    record Game(int appId, String name, int minutes, int twoWeeks, String icon, String statsKey, int drops,
            int players, List<Integer> categories) {
    }

    record Badge(int badgeId, int appId, int level, int xp, long completed, int border, int scarcity, long itemId,
            String title) {
        String image() {
            return appId > 0
                    ? "https://cdn.akamai.steamstatic.com/steamcommunity/public/images/items/" + appId + "/badge_"
                    + level + (border > 0 ? "_foil" : "") + ".png"
                    : "https://community.akamai.steamstatic.com/public/images/badges/" + badgeId + "/" + level + ".png";
        }
    }

    record Card(int appId, int place, String name, int owned) {
    }

    record Achievement(int appId, String apiName, String name, String description, long unlocked, boolean hidden) {
        /**
         * Icon URLs are built here from the app id and the lowercased API name. Steam's game stats
         * schema instead gives each achievement separate icon and gray icon URLs, and those URLs
         * use hashed file names.
         */
        String icon(boolean gray) {
            return "https://cdn.akamai.steamstatic.com/steamcommunity/public/images/apps/" + appId + "/"
                    + apiName.toLowerCase() + (gray ? "_gray" : "") + ".jpg";
        }
    }

    record Item(String classId, String name, String type, int feeApp, boolean tradable, boolean marketable,
            int copies) {
    }

    record Offer(String id, String partner, String direction) {
    }

    final Map<Integer, Game> games = new LinkedHashMap<>();
    final Properties profile = new Properties();
    final List<Badge> badges = new ArrayList<>();
    final List<Card> cards = new ArrayList<>();
    final List<Achievement> achievements = new ArrayList<>();
    final List<Item> items = new ArrayList<>();
    final List<Offer> offers = new ArrayList<>();

    SteamData(Path dir) throws IOException {
        for (String[] f : PricesPart.rows(dir.resolve("games.txt"))) {
            List<Integer> categories = new ArrayList<>();
            for (String id : f[8].split(",")) categories.add(Integer.parseInt(id.strip()));
            games.put(Integer.parseInt(f[0]), new Game(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]),
                    Integer.parseInt(f[3]), f[4], f[5], Integer.parseInt(f[6]), Integer.parseInt(f[7]), categories));
        }
        try (InputStream in = Files.newInputStream(dir.resolve("profile.properties"))) {
            profile.load(in);
        }
        for (String[] f : PricesPart.rows(dir.resolve("badges.txt"))) {
            badges.add(new Badge(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    Integer.parseInt(f[3]), Long.parseLong(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]),
                    Long.parseLong(f[7]), f[8]));
        }
        for (String[] f : PricesPart.rows(dir.resolve("cards.txt"))) {
            cards.add(new Card(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3])));
        }
        for (String[] f : PricesPart.rows(dir.resolve("achievements.txt"))) {
            achievements.add(new Achievement(Integer.parseInt(f[0]), f[1], f[2], f[3], Long.parseLong(f[4]),
                    "1".equals(f[5])));
        }
        for (String[] f : PricesPart.rows(dir.resolve("items.txt"))) {
            items.add(new Item(f[0], f[1], f[2], Integer.parseInt(f[3]), "1".equals(f[4]), "1".equals(f[5]),
                    Integer.parseInt(f[6])));
        }
        for (String[] f : PricesPart.rows(dir.resolve("tradeoffers.txt"))) {
            offers.add(new Offer(f[0], f[1], f[2]));
        }
    }

    int profileInt(String key) {
        return Integer.parseInt(profile.getProperty(key, "0").strip());
    }

    /** Text escaped for HTML and XML. */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
