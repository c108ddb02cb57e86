/*
 * Stand-in for the store's community site (steamcommunity.com), not any real service: a plain
 * stand-in for a game's server that serves the stand-in account's pages from stubs/data/web/ in
 * the shapes SteamCommunityClient's callers parse: the games and achievements XML, the items
 * inventory JSON, the trade offers page, the badges pages (four rows a page) and each game's
 * cards page. The owner's view needs the steamLoginSecure cookie "<SteamID>||<access token>"
 * with a web token that the sign-in stand-in issued (Accounts); without it the badges and cards
 * pages leave out the card drops, the trade offers page is the signed-out page and the inventory
 * answers 403. Card drops and card copies are state: dropCard takes one drop and adds the dropped
 * card to the account. While the CM stand-in (SteamCm) has the account playing a game, each time
 * the owner looks at that game's cards page one card has dropped.
 */
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommunityPart implements StandIn.Part {
    private static final String HOST = "steamcommunity.com";
    private static final Pattern PROFILE = Pattern.compile("/profiles/(\\d+)/(.*)");
    private static final Pattern STATS = Pattern.compile("stats/([^/]+)/achievements/?");
    private static final Pattern CARDS = Pattern.compile("gamecards/(\\d+)/?");
    private static final int ROWS_PER_PAGE = 4;

    private SteamData data;
    private Accounts accounts;
    private StandIn standIn;
    /** Card drops left per app and copies owned per "app:place"; guarded by this part. */
    private final Map<Integer, Integer> drops = new HashMap<>();
    private final Map<String, Integer> copies = new HashMap<>();

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        data = standIn.steamData();
        accounts = standIn.accounts();
        this.standIn = standIn;
        for (SteamData.Game game : data.games.values()) drops.put(game.appId(), game.drops());
        for (SteamData.Card card : data.cards) copies.put(card.appId() + ":" + card.place(), card.owned());
        routes.on(HOST, "/profiles/", this::profile);
        routes.on(HOST, "/inventory/", this::inventory);
    }

    /**
     * One card drops for the app while it is played: the drops left go down by one and the set's
     * card with the fewest copies gains one. Returns the drops left after it, 0 when none were
     * left, -1 when the app has no cards.
     */
    public synchronized int dropCard(int appId) {
        int left = drops.getOrDefault(appId, -1);
        if (left <= 0) return left;
        drops.put(appId, left - 1);
        String fewest = null;
        for (SteamData.Card card : data.cards) {
            String key = card.appId() + ":" + card.place();
            if (card.appId() == appId && (fewest == null || copies.get(key) < copies.get(fewest))) fewest = key;
        }
        if (fewest != null) copies.merge(fewest, 1, Integer::sum);
        return left - 1;
    }

    /** The card drops left for the app, -1 when it has no cards. */
    public synchronized int dropsRemaining(int appId) {
        return drops.getOrDefault(appId, -1);
    }

    /** The copies the account owns of the app's card at the place in its set. */
    public synchronized int copies(int appId, int place) {
        return copies.getOrDefault(appId + ":" + place, 0);
    }

    /** True when the request carries the login cookie of the profile's own account. */
    private boolean owner(Request request, String steamId) {
        String cookie = request.cookies().getOrDefault("steamLoginSecure", "");
        int split = cookie.indexOf("||");
        if (split < 0 || !cookie.substring(0, split).equals(steamId)) return false;
        String token = cookie.substring(split + 2);
        return steamId.equals(accounts.steamIdOf(token)) && accounts.hasAudience(token, "web");
    }

    private Response profile(Request request) {
        Matcher path = PROFILE.matcher(request.path());
        if (!path.matches() || !path.group(1).equals(accounts.steamId)) {
            return Response.status(404, "The specified profile could not be found.");
        }
        String rest = path.group(2);
        boolean owner = owner(request, accounts.steamId);
        Matcher stats = STATS.matcher(rest);
        Matcher cards = CARDS.matcher(rest);
        if (rest.equals("games")) return Response.text("text/xml; charset=utf-8", gamesXml());
        if (stats.matches()) return Response.text("text/xml; charset=utf-8", achievementsXml(stats.group(1)));
        if (rest.equals("tradeoffers/")) return Response.text("text/html; charset=utf-8", owner ? offers() : signedOut());
        if (rest.equals("badges/")) {
            return Response.text("text/html; charset=utf-8", badges(Integer.parseInt(request.param("p", "1")), owner));
        }
        if (cards.matches() && data.games.containsKey(Integer.parseInt(cards.group(1)))) {
            return Response.text("text/html; charset=utf-8", cards(Integer.parseInt(cards.group(1)),
                    "1".equals(request.param("border", "0")), owner));
        }
        return Response.status(404, "Not found");
    }

    private String gamesXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                + "<gamesList><steamID64>" + accounts.steamId + "</steamID64><steamID>"
                + SteamData.escape(accounts.personaName) + "</steamID><games>\n");
        for (SteamData.Game game : data.games.values()) {
            xml.append("<game><appID>").append(game.appId()).append("</appID><name>")
                    .append(SteamData.escape(game.name())).append("</name><hoursOnRecord>")
                    .append(String.format(Locale.US, "%,.1f", game.minutes() / 60.0)).append("</hoursOnRecord>");
            if (!game.statsKey().isEmpty()) {
                xml.append("<statsLink>https://steamcommunity.com/profiles/").append(accounts.steamId)
                        .append("/stats/").append(game.statsKey()).append("</statsLink>");
            }
            xml.append("</game>\n");
        }
        return xml.append("</games></gamesList>\n").toString();
    }

    private String achievementsXml(String statsKey) {
        SteamData.Game game = null;
        for (SteamData.Game candidate : data.games.values()) {
            if (candidate.statsKey().equals(statsKey) && !statsKey.isEmpty()) game = candidate;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                + "<playerstats>");
        if (game == null) return xml.append("<error>The specified game has no stats.</error></playerstats>\n").toString();
        xml.append("<game><gameName>").append(SteamData.escape(game.name())).append("</gameName></game><achievements>\n");
        for (SteamData.Achievement a : data.achievements) {
            if (a.appId() != game.appId()) continue;
            xml.append("<achievement closed=\"").append(a.unlocked() > 0 ? 1 : 0).append("\"><iconClosed>")
                    .append(a.icon(false)).append("</iconClosed><iconOpen>").append(a.icon(true))
                    .append("</iconOpen><name>").append(SteamData.escape(a.name())).append("</name><apiname>")
                    .append(SteamData.escape(a.apiName())).append("</apiname><description>")
                    .append(SteamData.escape(a.description())).append("</description>");
            if (a.unlocked() > 0) xml.append("<unlockTimestamp>").append(a.unlocked()).append("</unlockTimestamp>");
            xml.append("</achievement>\n");
        }
        return xml.append("</achievements></playerstats>\n").toString();
    }

    private synchronized Response inventory(Request request) {
        if (!request.path().equals("/inventory/" + accounts.steamId + "/753/6")) return Response.status(404, "null");
        if (!owner(request, accounts.steamId)) return Response.of(403, "application/json", Routes.utf8("null"));
        StringJoiner assets = new StringJoiner(",");
        StringJoiner descriptions = new StringJoiner(",");
        // Asset ids are numbered again from this start on each request. If a card early in
        // data.cards gains a copy, every later id shifts by one, so an id can name a different
        // item after a drop. On Steam an item keeps its asset id while the account holds it.
        long assetId = 10_000_000_001L;
        int total = 0;
        for (SteamData.Card card : data.cards) {
            String classId = "3" + card.appId() + card.place();
            String game = data.games.get(card.appId()).name();
            descriptions.add(description(classId, card.name(), card.appId() + "-" + card.name(),
                    game + " Trading Card", card.appId(), true, true));
            for (int i = copies.get(card.appId() + ":" + card.place()); i > 0; i--, total++) {
                assets.add(asset(assetId++, classId));
            }
        }
        for (SteamData.Item item : data.items) {
            descriptions.add(description(item.classId(), item.name(), item.feeApp() + "-" + item.name(), item.type(),
                    item.feeApp(), item.tradable(), item.marketable()));
            for (int i = item.copies(); i > 0; i--, total++) assets.add(asset(assetId++, item.classId()));
        }
        return Response.json("{\"assets\":[" + assets + "],\"descriptions\":[" + descriptions
                + "],\"total_inventory_count\":" + total + ",\"success\":1,\"rwgrsn\":-2}");
    }

    private static String asset(long assetId, String classId) {
        return "{\"appid\":753,\"contextid\":\"6\",\"assetid\":\"" + assetId + "\",\"classid\":\"" + classId
                + "\",\"instanceid\":\"0\",\"amount\":\"1\"}";
    }

    private static String description(String classId, String name, String hashName, String type, int feeApp,
            boolean tradable, boolean marketable) {
        return "{\"appid\":753,\"classid\":\"" + classId + "\",\"instanceid\":\"0\",\"icon_url\":\"item-" + classId
                + "\",\"name\":" + Json.str(name) + ",\"market_hash_name\":" + Json.str(hashName)
                + ",\"type\":" + Json.str(type) + ",\"market_fee_app\":\"" + feeApp + "\",\"tradable\":"
                + (tradable ? 1 : 0) + ",\"marketable\":" + (marketable ? 1 : 0) + "}";
    }

    private String offers() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Trade Offers</title></head><body>\n"
                + "<script>g_steamID = \"" + accounts.steamId + "\";</script>\n<div class=\"profile_leftcol\">\n");
        for (SteamData.Offer offer : data.offers) {
            html.append("<div class=\"tradeoffer tradeoffer_").append(offer.direction()).append("\" id=\"tradeofferid_")
                    .append(offer.id()).append("\">\n<div class=\"tradeoffer_partner\"><a href=\"#\">")
                    .append(SteamData.escape(offer.partner())).append("</a></div>\n")
                    .append("<div class=\"tradeoffer_items primary\"><div class=\"trade_item\"></div></div>\n</div>\n");
        }
        if (data.offers.isEmpty()) html.append("<div class=\"tradeoffer_no_offers\">No trade offers.</div>\n");
        return html.append("</div>\n</body></html>\n").toString();
    }

    private static String signedOut() {
        return "<!DOCTYPE html>\n<html><head><title>Sign In</title></head><body>\n<script>g_steamID = false;</script>\n"
                + "<div class=\"login_box\"><form id=\"login_form\" action=\"/login/dologin/\"></form></div>\n"
                + "</body></html>\n";
    }

    /** Game rows first (drops stated only to the owner), then foil badges, then community badges. */
    private synchronized String badges(int page, boolean owner) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        String base = "https://steamcommunity.com/profiles/" + accounts.steamId;
        for (SteamData.Game game : data.games.values()) {
            if (game.drops() < 0) continue;
            int left = drops.get(game.appId());
            String stats = "<div class=\"badge_title_stats_playtime\">&nbsp;"
                    + String.format(Locale.US, "%,.1f", game.minutes() / 60.0) + " hrs on record</div>\n"
                    + (owner ? "<div class=\"badge_title_stats_drops\"><span class=\"progress_info_bold\">"
                    + (left > 0 ? left + " card drops remaining" : "No card drops remaining") + "</span></div>\n" : "");
            rows.add(row(base + "/gamecards/" + game.appId() + "/", game.name(), stats, badge(game.appId(), false)));
        }
        for (SteamData.Badge b : data.badges) {
            if (b.appId() > 0 && b.border() > 0) {
                rows.add(row(base + "/gamecards/" + b.appId() + "/?border=1", data.games.get(b.appId()).name()
                        + " (Foil)", "", b));
            } else if (b.appId() == 0) {
                rows.add(row(base + "/badges/" + b.badgeId(), b.title(), "", b));
            }
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Badges</title></head><body>\n"
                + "<div class=\"badges_sheet\">\n");
        for (int i = (page - 1) * ROWS_PER_PAGE; i >= 0 && i < Math.min(rows.size(), page * ROWS_PER_PAGE); i++) {
            html.append(rows.get(i));
        }
        html.append("</div>\n<div class=\"pageLinks\">");
        for (int p = 1; p <= (rows.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE; p++) {
            html.append("<a class=\"pagelink\" href=\"?p=").append(p).append("\">").append(p).append("</a> ");
        }
        return html.append("</div>\n</body></html>\n").toString();
    }

    private static String row(String link, String name, String stats, SteamData.Badge badge) {
        return "<div class=\"badge_row is_link\">\n<a class=\"badge_row_overlay\" href=\"" + link + "\"></a>\n"
                + "<div class=\"badge_row_inner\">\n<div class=\"badge_title_row\">\n<div class=\"badge_title_stats\">\n"
                + stats + "</div>\n<div class=\"badge_title\">" + SteamData.escape(name)
                + "&nbsp;<div class=\"badge_view_details\">View details</div></div>\n</div>\n"
                + info(badge) + "</div>\n</div>\n";
    }

    private static String info(SteamData.Badge badge) {
        if (badge == null) return "<div class=\"badge_current\"><div class=\"badge_empty\"></div></div>\n";
        return "<div class=\"badge_current\"><div class=\"badge_info\">\n<div class=\"badge_info_image\"><img src=\""
                + badge.image() + "\" class=\"badge_icon\"></div>\n<div class=\"badge_info_description\">"
                + "<div class=\"badge_info_title\">" + SteamData.escape(badge.title()) + "</div>\n<div>Level "
                + badge.level() + ", " + badge.xp() + " XP</div></div>\n</div></div>\n";
    }

    private SteamData.Badge badge(int appId, boolean foil) {
        for (SteamData.Badge b : data.badges) {
            if (b.appId() == appId && (b.border() > 0) == foil) return b;
        }
        return null;
    }

    private synchronized String cards(int appId, boolean foil, boolean owner) {
        SteamData.Game game = data.games.get(appId);
        if (owner && !foil && standIn.part(SteamCm.class).gamesPlayed(accounts.steamId).contains(appId)) dropCard(appId);
        int left = drops.get(appId);
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Cards</title></head><body>\n"
                + "<div class=\"badge_gamecard_page\">\n<div class=\"badge_title_row\">\n");
        if (owner && !foil && left >= 0) {
            html.append("<div class=\"badge_title_stats_drops\"><span class=\"progress_info_bold\">")
                    .append(left > 0 ? left + " card drops remaining" : "No card drops remaining").append("</span></div>\n");
        }
        html.append("<div class=\"badge_title\">").append(SteamData.escape(game.name())).append(foil ? " Foil" : "")
                .append(" Badge</div>\n</div>\n").append(info(badge(appId, foil)));
        int total = 0;
        for (SteamData.Card card : data.cards) total += card.appId() == appId ? 1 : 0;
        if (total > 0) html.append("<div class=\"badge_card_set_cards\">\n");
        for (SteamData.Card card : data.cards) {
            if (card.appId() != appId) continue;
            int owned = foil ? 0 : copies.get(appId + ":" + card.place());
            html.append("<div class=\"badge_card_set_card ").append(owned > 0 ? "owned" : "unowned").append("\">\n")
                    .append("<div class=\"game_card_ctn\"><img class=\"gamecard\" src=\"https://community.akamai.steamstatic.com/economy/image/card-")
                    .append(appId).append('-').append(card.place()).append(foil ? "-foil" : "").append("/96fx96f\"></div>\n")
                    .append("<div class=\"badge_card_set_text ellipsis\">")
                    .append(owned > 0 ? "<div class=\"badge_card_set_text_qty\">(" + owned + ")</div>" : "")
                    .append(SteamData.escape(card.name())).append("</div>\n")
                    .append("<div class=\"badge_card_set_text badge_card_set_text_cardnum\">").append(card.place())
                    .append(" of ").append(total).append("</div>\n</div>\n");
        }
        if (total > 0) html.append("</div>\n");
        return html.append("</div>\n</body></html>\n").toString();
    }
}
