/*
 * Stand-in for the store's Web API (api.steampowered.com) and its store app details, not any real
 * service: a plain stand-in for a game's server that answers the calls SteamWebApiClient makes
 * for the stand-in account from stubs/data/web/ (achievements and their schema, player summary,
 * level, recent games, badges, players online, store categories), its owned games (the games among
 * StoreSitePart's owned apps, with their playtime from games.txt), and the store site's app and
 * package details from the catalog of StorePart. Calls carry no key and are accepted
 * as they come; an unknown account gets the empty answers a private profile gets. Tests can take it
 * down with outage(true), and every call then answers 503.
 */
package standin;

import java.io.IOException;
import java.util.List;
import java.util.StringJoiner;

public final class WebApiPart implements StandIn.Part {
    private static final String HOST = "api.steampowered.com";
    private SteamData data;
    private Accounts accounts;
    private StandIn standIn;
    private volatile boolean outage;

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        data = standIn.steamData();
        accounts = standIn.accounts();
        this.standIn = standIn;
        routes.on(HOST, "/IPlayerService/GetOwnedGames/v1/", up(this::ownedGames));
        routes.on(HOST, "/ISteamUserStats/GetPlayerAchievements/v1/", up(this::playerAchievements));
        routes.on(HOST, "/ISteamUserStats/GetSchemaForGame/v2/", up(this::schema));
        routes.on(HOST, "/ISteamUser/GetPlayerSummaries/v2/", up(this::summaries));
        routes.on(HOST, "/IPlayerService/GetSteamLevel/v1/", up(request -> Response.json("{\"response\":{"
                + (mine(request) ? "\"player_level\":" + data.profileInt("level") : "") + "}}")));
        routes.on(HOST, "/IPlayerService/GetRecentlyPlayedGames/v1/", up(this::recent));
        routes.on(HOST, "/IPlayerService/GetBadges/v1/", up(this::badges));
        routes.on(HOST, "/ISteamUserStats/GetNumberOfCurrentPlayers/v1/", up(this::players));
        routes.on("store.steampowered.com", "/api/appdetails", up(this::appDetails));
        routes.on("store.steampowered.com", "/api/packagedetails", up(this::packageDetails));
    }

    /** While down, every call answers 503, as the Web API does when it is unavailable. */
    public void outage(boolean down) {
        outage = down;
    }

    private Routes.Handler up(Routes.Handler handler) {
        return request -> outage ? Response.status(503, "Service Unavailable") : handler.handle(request);
    }

    private boolean mine(Request request) {
        return accounts.steamId.equals(request.param("steamid", ""));
    }

    private SteamData.Game game(Request request) {
        try {
            return data.games.get(Integer.parseInt(request.param("appid", "")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Response ownedGames(Request request) {
        if (!mine(request)) return Response.json("{\"response\":{}}");
        StringJoiner games = new StringJoiner(",");
        int count = 0;
        for (int appId : standIn.part(StoreSitePart.class).owned()) {
            // An app a key or free licence added is a catalog game not played yet; DLC is no game.
            StorePart.Product product = standIn.part(StorePart.class).product(appId);
            SteamData.Game game = data.games.containsKey(appId) ? data.games.get(appId)
                    : product != null && product.type().equals("game")
                    ? new SteamData.Game(appId, product.name(), 0, 0, "", "", -1, 0, List.of()) : null;
            if (game == null) continue;
            count++;
            // Name and icon are always sent here, whereas the Steam Web API includes them in
            // GetOwnedGames only when include_appinfo=1 is passed.
            games.add("{\"appid\":" + game.appId() + ",\"name\":" + Json.str(game.name())
                    + ",\"playtime_forever\":" + game.minutes() + ",\"playtime_2weeks\":" + game.twoWeeks()
                    + ",\"img_icon_url\":\"" + game.icon() + "\",\"has_community_visible_stats\":"
                    + !game.statsKey().isEmpty() + "}");
        }
        return Response.json("{\"response\":{\"game_count\":" + count + ",\"games\":[" + games + "]}}");
    }

    private Response playerAchievements(Request request) {
        SteamData.Game game = game(request);
        if (!mine(request) || game == null || game.statsKey().isEmpty()) {
            return Response.of(400, "application/json",
                    Routes.utf8("{\"playerstats\":{\"error\":\"Requested app has no stats\",\"success\":false}}"));
        }
        StringJoiner items = new StringJoiner(",");
        for (SteamData.Achievement a : data.achievements) {
            if (a.appId() == game.appId()) {
                // Name and description are always included here, while the Steam Web API's
                // GetPlayerAchievements adds them only when a language is asked for with the l
                // parameter.
                items.add("{\"apiname\":" + Json.str(a.apiName()) + ",\"achieved\":" + (a.unlocked() > 0 ? 1 : 0)
                        + ",\"unlocktime\":" + a.unlocked() + ",\"name\":" + Json.str(a.name())
                        + ",\"description\":" + Json.str(a.description()) + "}");
            }
        }
        return Response.json("{\"playerstats\":{\"steamID\":\"" + accounts.steamId + "\",\"gameName\":"
                + Json.str(game.name()) + ",\"achievements\":[" + items + "],\"success\":true}}");
    }

    private Response schema(Request request) {
        SteamData.Game game = game(request);
        if (game == null || game.statsKey().isEmpty()) return Response.json("{\"game\":{}}");
        StringJoiner items = new StringJoiner(",");
        for (SteamData.Achievement a : data.achievements) {
            if (a.appId() == game.appId()) {
                items.add("{\"name\":" + Json.str(a.apiName()) + ",\"displayName\":" + Json.str(a.name())
                        + ",\"description\":" + Json.str(a.description()) + ",\"hidden\":" + (a.hidden() ? 1 : 0)
                        + ",\"icon\":\"" + a.icon(false) + "\",\"icongray\":\"" + a.icon(true) + "\"}");
            }
        }
        // The schema carries only achievements here, without the stats list and game version that
        // the Steam Web API's GetSchemaForGame also returns.
        return Response.json("{\"game\":{\"gameName\":" + Json.str(game.name())
                + ",\"availableGameStats\":{\"achievements\":[" + items + "]}}}");
    }

    private Response summaries(Request request) {
        if (!List.of(request.param("steamids", "").split(",")).contains(accounts.steamId)) {
            return Response.json("{\"response\":{\"players\":[]}}");
        }
        String avatar = "https://cdn.akamai.steamstatic.com/steamcommunity/public/images/avatars/"
                + data.profile.getProperty("avatarHash");
        // The player record has no avatarfull field, which the Steam Web API's GetPlayerSummaries
        // includes along with other profile fields.
        return Response.json("{\"response\":{\"players\":[{\"steamid\":\"" + accounts.steamId
                + "\",\"communityvisibilitystate\":" + data.profileInt("visibility")
                + ",\"personaname\":" + Json.str(accounts.personaName)
                + ",\"profileurl\":\"https://steamcommunity.com/profiles/" + accounts.steamId + "/\""
                + ",\"avatar\":\"" + avatar + ".jpg\",\"avatarmedium\":\"" + avatar + "_medium.jpg\""
                + ",\"personastate\":" + data.profileInt("personaState") + "}]}}");
    }

    private Response recent(Request request) {
        if (!mine(request)) return Response.json("{\"response\":{}}");
        int count = Integer.parseInt(request.param("count", "0"));
        StringJoiner games = new StringJoiner(",");
        int total = 0;
        for (SteamData.Game game : data.games.values()) {
            if (game.twoWeeks() <= 0) continue;
            if (count <= 0 || total < count) {
                games.add("{\"appid\":" + game.appId() + ",\"name\":" + Json.str(game.name())
                        + ",\"playtime_2weeks\":" + game.twoWeeks() + ",\"playtime_forever\":" + game.minutes()
                        + ",\"img_icon_url\":\"" + game.icon() + "\"}");
            }
            total++;
        }
        return Response.json("{\"response\":{\"total_count\":" + total + ",\"games\":[" + games + "]}}");
    }

    private Response badges(Request request) {
        if (!mine(request)) return Response.json("{\"response\":{}}");
        StringJoiner badges = new StringJoiner(",");
        for (SteamData.Badge b : data.badges) {
            badges.add("{\"badgeid\":" + b.badgeId() + ",\"level\":" + b.level() + ",\"completion_time\":"
                    + b.completed() + ",\"xp\":" + b.xp() + ",\"scarcity\":" + b.scarcity()
                    + (b.appId() > 0 ? ",\"appid\":" + b.appId() + ",\"communityitemid\":\"" + b.itemId()
                    + "\",\"border_color\":" + b.border() : "") + "}");
        }
        return Response.json("{\"response\":{\"badges\":[" + badges + "],\"player_xp\":" + data.profileInt("xp")
                + ",\"player_level\":" + data.profileInt("level") + ",\"player_xp_needed_to_level_up\":"
                + data.profileInt("xpNeededToLevelUp") + ",\"player_xp_needed_current_level\":"
                + data.profileInt("xpNeededCurrentLevel") + "}}");
    }

    private Response players(Request request) {
        SteamData.Game game = game(request);
        return Response.json(game == null ? "{\"response\":{\"result\":42}}"
                : "{\"response\":{\"player_count\":" + game.players() + ",\"result\":1}}");
    }

    private static String country(Request request) {
        return request.param("cc", "US").toUpperCase(java.util.Locale.ROOT);
    }

    /** A catalog app's record with, for an owned game, its store categories. */
    private Response appDetails(Request request) {
        String id = request.param("appids", "");
        if (!id.matches("\\d{1,9}")) return Response.json("null");
        SteamData.Game game = data.games.get(Integer.parseInt(id));
        String record = standIn.part(StorePart.class).appRecord(Integer.parseInt(id), country(request));
        if (game == null && record == null) return Response.json("{" + Json.str(id) + ":{\"success\":false}}");
        StringJoiner facts = new StringJoiner(",");
        if (record != null) facts.add(record);
        if (game != null) {
            StringJoiner categories = new StringJoiner(",");
            for (int category : game.categories()) categories.add("{\"id\":" + category + "}");
            facts.add("\"categories\":[" + categories + "]");
        }
        return Response.json("{\"" + id + "\":{\"success\":true,\"data\":{" + facts + "}}}");
    }

    /** A catalog package's apps and, where they are priced in the country, its price. */
    private Response packageDetails(Request request) {
        String id = request.param("packageids", "");
        String record = id.matches("\\d{1,9}")
                ? standIn.part(StorePart.class).packageRecord(Integer.parseInt(id), country(request)) : null;
        return Response.json("{" + Json.str(id) + (record == null ? ":{\"success\":false}}"
                : ":{\"success\":true,\"data\":{" + record + "}}}"));
    }
}
